// Stand-in for the host's game test helper: a test's patch of the world, its players and its outcome.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<ServerPlayer> mockPlayers = new ArrayList<>();
    private boolean succeeded;
    private Runnable successCondition;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }
    /**
     * Only adds the offset to the origin; the game's helper also turns the position by the test
     * structure's rotation.
     */
    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }
    public List<ServerPlayer> getMockPlayers() { return mockPlayers; }
    public boolean hasSucceeded() { return succeeded; }
    public Runnable getSuccessCondition() { return successCondition; }

    /** A player standing on the patch, listed as online for the test's duration. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer p = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
        p.moveTo(origin.getX() + 0.5, origin.getY() + 3, origin.getZ() + 0.5, 0, 0);
        mockPlayers.add(p);
        level.getServer().getPlayerList().add(p);
        level.addFreshEntity(p);
        return p;
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E e = type.create(level);
        if (e == null) throw new GameTestAssertException("Cannot create " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
        BlockPos p = absolutePos(relative);
        e.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        if (!level.addFreshEntity(e)) throw new GameTestAssertException("Entity was refused by the level: " + e);
        return e;
    }

    public void setBlock(BlockPos relative, Block block) {
        level.setBlock(absolutePos(relative), block.defaultBlockState(), 3);
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        BlockState state = level.getBlockState(absolutePos(relative));
        if (!state.is(block)) {
            throw new GameTestAssertException("Expected " + BuiltInRegistries.BLOCK.getKey(block) + " at " + relative.toShortString()
                    + ", got " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        }
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Only sets the flag that hasSucceeded reads; in the game, succeed ends the test at once.
     */
    public void succeed() { succeeded = true; }

    /** The runner calls the condition every tick; the test passes once it runs without an assertion failure. */
    public void succeedWhen(Runnable condition) { successCondition = condition; }
}
