// Stand-in for the host game's Level (only the members the mod calls).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A dimension: a flat world made lazily per 16x16 chunk (bedrock at the bottom, ground up to y 63 with
 * ores from a fixed seed, air from y 64), its entities, time and weather.
 */
public class Level implements LevelAccessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(Level.class);
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final int GROUND_TOP = 63;
    private static final long SEED = 0x5EEDL * 1_000_003L;
    /** Loaded-chunk reach around each player, in chunks. */
    private static final int VIEW = 8;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int maxY;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    protected final Set<Long> forcedChunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<BlockPos> fallingChecks = new LinkedHashSet<>();
    private final WorldBorder border = new WorldBorder();
    private final Holder<Biome> biome;
    private final Random weatherRandom;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int weatherTimer;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        this.minY = dimension == OVERWORLD ? -64 : 0;
        this.maxY = dimension == OVERWORLD ? 320 : 256;
        ResourceKey<Biome> b = dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS;
        this.biome = Holder.of(b, new Biome());
        this.weatherRandom = new Random(SEED ^ dimension.location().hashCode());
        this.weatherTimer = 12000 + weatherRandom.nextInt(168000);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /** Sets the clocks read back from the save: the host keeps game and day time across restarts. */
    protected void restoreTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return raining && thundering; }

    /**
     * Every position in a dimension gets that dimension's one biome here, unlike the game, where
     * biomes vary by position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public WorldBorder getWorldBorder() { return border; }

    @Override public int getMinBuildHeight() { return minY; }

    @Override public int getMaxBuildHeight() { return maxY; }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(this);
        return damageSources;
    }

    /** Claims and spawn protection are absent here: a player may act anywhere inside the world border. */
    public boolean mayInteract(Player player, BlockPos pos) { return border.isWithinBounds(pos); }

    /** Sounds reach only clients, and this host has none. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Crack overlays are drawn only by clients, and this host has none. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    // ---- chunks and blocks ----

    private boolean outside(int y) { return y < minY || y >= maxY; }

    /** The chunk at chunk coordinates, generated on first use (loaded or not). */
    public LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> generate(new LevelChunk(this, new ChunkPos(cx, cz))));
    }

    /** A chunk counts as loaded while a player of this level is within 8 chunks of it, or while it is forced. */
    public boolean hasChunk(int cx, int cz) {
        if (forcedChunks.contains(ChunkPos.asLong(cx, cz))) return true;
        for (Entity e : entities) {
            if (e instanceof Player && !e.isRemoved()
                    && Math.abs(((int) Math.floor(e.getX()) >> 4) - cx) <= VIEW
                    && Math.abs(((int) Math.floor(e.getZ()) >> 4) - cz) <= VIEW) return true;
        }
        return false;
    }

    public boolean isLoaded(BlockPos pos) {
        return !outside(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Plain air outside the height range here, where the game gives void air.
        if (outside(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Sets the block; false when nothing changed. Flags (update/notify bits) make no difference here. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (outside(pos.getY())) return false;
        BlockPos p = pos.immutable();
        BlockState old = getChunk(p.getX() >> 4, p.getZ() >> 4).setBlockState(p, state);
        if (old == state) return false;
        // Every block entity here is a plain BlockEntity, not one made by the block as in the
        // game, and no onPlace, onRemove or neighbour updates run.
        if (state.hasBlockEntity()) blockEntities.put(p, new BlockEntity());
        else blockEntities.remove(p);
        fallingChecks.add(p);
        fallingChecks.add(p.above());
        return true;
    }

    /** Removes the block (a fluid stays), dropping its loot as item entities when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        // A state that holds a fluid is written back unchanged, so nothing changes and false comes
        // back; the game instead leaves the fluid's own block in its place.
        return setBlock(pos, state.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState() : state, 3);
    }

    /** Walks the blocks on the segment from..to and returns the first one that stops the ray. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        double t = 0;
        for (int steps = 0; steps < 4096 && t <= 1; steps++) {
            BlockPos p = new BlockPos(x, y, z);
            if (stopsRay(ctx, p)) {
                // The hit point is where the ray enters the block's cube, not where it meets the
                // block's shape as in the game.
                return new BlockHitResult(HitResult.Type.BLOCK, new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), p);
            }
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { x += sx; t = tx; tx += tdx; }
            else if (ty <= tz) { y += sy; t = ty; ty += tdy; }
            else { z += sz; t = tz; tz += tdz; }
        }
        return new BlockHitResult(HitResult.Type.MISS, to, BlockPos.containing(to));
    }

    private boolean stopsRay(ClipContext ctx, BlockPos p) {
        BlockState s = getBlockState(p);
        boolean fluid = !s.getFluidState().isEmpty();
        // Any fluid stops the ray unless fluids are off, so SOURCE_ONLY acts like ANY, and with
        // NONE a block that holds a fluid never stops it; the game checks the block's shape apart
        // from its fluid.
        if (fluid) return ctx.fluid() != ClipContext.Fluid.NONE;
        return ctx.block() == ClipContext.Block.COLLIDER ? !s.getCollisionShape(this, p).isEmpty() : !s.isAir();
    }

    // ---- world generation ----

    private LevelChunk generate(LevelChunk chunk) {
        BlockState ground = (dimension == NETHER ? Blocks.NETHERRACK : dimension == END ? Blocks.END_STONE : Blocks.STONE)
                .defaultBlockState();
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        int bx = chunk.getPos().x << 4, bz = chunk.getPos().z << 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= GROUND_TOP; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) chunk.setBlockState(p.set(bx + x, y, bz + z), y == minY ? bedrock : ground);
        Random r = new Random(SEED ^ dimension.location().hashCode() ^ chunk.getPos().x * 341873128712L ^ chunk.getPos().z * 132897987541L);
        if (dimension == OVERWORLD) {
            vein(chunk, r, ground, Blocks.COAL_ORE, 20, 8, 0);
            vein(chunk, r, ground, Blocks.IRON_ORE, 12, 6, -63);
            vein(chunk, r, ground, Blocks.COPPER_ORE, 8, 7, -16);
            vein(chunk, r, ground, Blocks.GOLD_ORE, 4, 6, -63, 32);
            vein(chunk, r, ground, Blocks.REDSTONE_ORE, 6, 5, -63, 15);
            vein(chunk, r, ground, Blocks.LAPIS_ORE, 3, 5, -63, 32);
            vein(chunk, r, ground, Blocks.DIAMOND_ORE, 2, 4, -63, 16);
        } else if (dimension == NETHER) {
            vein(chunk, r, ground, Blocks.NETHER_QUARTZ_ORE, 16, 6, 1);
            vein(chunk, r, ground, Blocks.NETHER_GOLD_ORE, 10, 5, 1);
        }
        return chunk;
    }

    private void vein(LevelChunk c, Random r, BlockState ground, Block ore, int count, int size, int low) {
        vein(c, r, ground, ore, count, size, low, GROUND_TOP);
    }

    /** count veins of up to size blocks, each a random walk that stays inside the chunk and the y range. */
    private void vein(LevelChunk c, Random r, BlockState ground, Block ore, int count, int size, int low, int high) {
        int bx = c.getPos().x << 4, bz = c.getPos().z << 4;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < count; i++) {
            int x = r.nextInt(16), y = low + r.nextInt(high - low + 1), z = r.nextInt(16);
            for (int j = 0; j < size; j++) {
                p.set(bx + x, y, bz + z);
                if (c.getBlockState(p) == ground) c.setBlockState(p, ore.defaultBlockState());
                switch (r.nextInt(3)) {
                    case 0 -> x = Math.clamp(x + (r.nextBoolean() ? 1 : -1), 0, 15);
                    case 1 -> y = Math.clamp(y + (r.nextBoolean() ? 1 : -1), low, high);
                    default -> z = Math.clamp(z + (r.nextBoolean() ? 1 : -1), 0, 15);
                }
            }
        }
    }

    // ---- entities ----

    public void addEntityNoEvent(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntityNoEvent(Entity entity) { entities.remove(entity); }

    public List<Entity> getAllEntities() { return new ArrayList<>(entities); }

    /** Adds a new entity unless one with its UUID is already here or an EntityJoinLevelEvent listener cancels. */
    public boolean addFreshEntity(Entity entity) {
        for (Entity e : entities) if (!e.isRemoved() && e.getUUID().equals(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        addEntityNoEvent(entity);
        entity.onAddedToLevel();
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    // ---- ticking ----

    /** One game tick: time, weather, falling blocks, then every entity; removed entities leave the list. */
    public void tick() {
        gameTime++;
        // Day time advances every tick here; the game stops it when the daylight cycle game rule
        // is off.
        dayTime++;
        if (dimension == OVERWORLD && --weatherTimer <= 0) {
            raining = !raining;
            // Thunder is drawn once, 1 in 3, when rain starts and ends with the rain; the game
            // keeps a separate thunder timer.
            thundering = raining && weatherRandom.nextInt(3) == 0;
            weatherTimer = raining ? 12000 + weatherRandom.nextInt(12000) : 12000 + weatherRandom.nextInt(168000);
        }
        tickFallingBlocks();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            try {
                e.tick();
            } catch (RuntimeException ex) {
                // The game stops with a crash report when an entity fails to tick; here the error
                // is logged and the other entities still tick.
                LOGGER.error("Ticking entity {} failed", e, ex);
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Sand and gravel over a block without collision move down one block per tick. */
    private void tickFallingBlocks() {
        if (fallingChecks.isEmpty()) return;
        List<BlockPos> todo = new ArrayList<>(fallingChecks);
        fallingChecks.clear();
        for (BlockPos p : todo) {
            BlockState s = getBlockState(p);
            if (!(s.getBlock() instanceof FallingBlock) || p.getY() <= minY) continue;
            BlockPos below = p.below();
            BlockState under = getBlockState(below);
            if (under.getCollisionShape(this, below).isEmpty() && (under.isAir() || under.canBeReplaced())) {
                // The block moves down directly, without the falling block entity the game spawns.
                setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                setBlock(below, s, 3);
            }
        }
    }
}
