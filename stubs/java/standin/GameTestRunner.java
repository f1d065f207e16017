// Stand-in for the host's game test runner: each test on its own cleared 16x16 patch, ticked until it passes or times out.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GameTestRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger("GameTest");
    /** Patches lie in a row along x, chunk-aligned, away from the spawn. */
    private static final int BASE_X = 10_000, BASE_Y = 61, BASE_Z = 10_000, SPACING = 48, HEIGHT = 20;

    private GameTestRunner() {}

    /** Runs every @GameTest method of every @GameTestHolder class at most tps ticks a second; prints PASS/FAIL lines and the totals; returns the failures. */
    static int runAll(Launcher launcher, int tps) {
        List<Method> tests = new ArrayList<>();
        for (Class<?> holder : Launcher.findAnnotated(GameTestHolder.class)) {
            for (Method m : holder.getDeclaredMethods()) {
                // Only static methods are picked; the game's own registry also runs instance
                // methods on a new object of the class.
                if (m.isAnnotationPresent(GameTest.class) && Modifier.isStatic(m.getModifiers())) tests.add(m);
            }
        }
        tests.sort(Comparator.comparing((Method m) -> m.getDeclaringClass().getName()).thenComparing(Method::getName));
        int passed = 0, failed = 0;
        ServerLevel level = launcher.server().overworld();
        for (int i = 0; i < tests.size(); i++) {
            Method m = tests.get(i);
            String name = m.getDeclaringClass().getSimpleName() + "." + m.getName();
            BlockPos origin = new BlockPos(BASE_X + i * SPACING, BASE_Y, BASE_Z);
            int[] ticks = {0};
            // Tests run one at a time, each on a cleared stone-and-air patch; the game's runner
            // instead builds each test's structure template and runs tests in batches side by
            // side.
            String error = run(launcher, level, origin, m, tps, ticks);
            if (error == null) {
                passed++;
                System.out.println("PASS " + name + " (" + ticks[0] + " ticks)");
            } else {
                failed++;
                System.out.println("FAIL " + name + ": " + error);
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    private static String run(Launcher launcher, ServerLevel level, BlockPos origin, Method test, int tps, int[] ticks) {
        prepare(level, origin);
        GameTestHelper helper = new GameTestHelper(level, origin);
        int timeout = test.getAnnotation(GameTest.class).timeoutTicks();
        try {
            test.setAccessible(true);
            test.invoke(null, helper);
            String last = null;
            for (; ; ticks[0]++) {
                if (helper.hasSucceeded()) return null;
                if (helper.getSuccessCondition() != null) {
                    try {
                        helper.getSuccessCondition().run();
                        return null;
                    } catch (GameTestAssertException e) {
                        last = e.getMessage();
                    }
                }
                if (ticks[0] >= timeout) return "timed out after " + timeout + " ticks" + (last == null ? "" : ": " + last);
                launcher.tick(1);
                launcher.pace(tps);
            }
        } catch (InvocationTargetException e) {
            return describe(e.getCause());
        } catch (RuntimeException | ReflectiveOperationException e) {
            return describe(e);
        } finally {
            cleanUp(level, origin, helper);
        }
    }

    private static String describe(Throwable t) {
        if (t instanceof GameTestAssertException) return t.getMessage();
        LOGGER.error("Game test threw", t);
        return t.toString();
    }

    /**
     * Forces the 3x3 chunks around the patch and makes them plain: stone from 16 below up to relative y 2 (no ores
     * that a test did not place), air above.
     */
    private static void prepare(ServerLevel level, BlockPos origin) {
        forceChunks(level, origin, true);
        BlockState stone = Blocks.STONE.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        for (int x = -16; x < 32; x++) {
            for (int z = -16; z < 32; z++) {
                for (int y = -16; y < HEIGHT; y++) {
                    BlockPos p = origin.offset(x, y, z);
                    BlockState want = y <= 2 ? stone : air;
                    if (level.getBlockState(p) != want) level.setBlock(p, want, 3);
                }
            }
        }
        removeEntities(level, origin);
    }

    private static void cleanUp(ServerLevel level, BlockPos origin, GameTestHelper helper) {
        for (ServerPlayer p : helper.getMockPlayers()) {
            level.getServer().getPlayerList().remove(p);
            p.discard();
        }
        removeEntities(level, origin);
        forceChunks(level, origin, false);
    }

    private static void removeEntities(ServerLevel level, BlockPos origin) {
        AABB area = new AABB(origin.getX() - 16, origin.getY() - 8, origin.getZ() - 16,
                origin.getX() + 32, origin.getY() + 40, origin.getZ() + 32);
        for (Entity e : level.getEntitiesOfClass(Entity.class, area, e -> true)) {
            if (!(e instanceof ServerPlayer p) || level.getServer().getPlayerList().getPlayer(p.getUUID()) == null) e.discard();
        }
    }

    private static void forceChunks(ServerLevel level, BlockPos origin, boolean force) {
        int cx = origin.getX() >> 4, cz = origin.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) level.setChunkForced(cx + dx, cz + dz, force);
    }
}
