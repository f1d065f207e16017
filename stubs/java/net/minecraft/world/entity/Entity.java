// Stand-in for the host game's Entity: position, box, block collision, fire/lava/fall hazards, save/load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    private double x, y, z, dx, dy, dz;
    private float yRot, xRot;
    protected boolean onGround, horizontalCollision, wasInWater, wasInLava;
    protected float fallDistance;
    private int remainingFireTicks;
    private boolean shiftKeyDown, invulnerable, customNameVisible;
    @Nullable private Component customName;
    @Nullable private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ------------------------------------------------------------ identity and level

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    /**
     * The game returns the level's registry access here; this stub always returns
     * RegistryAccess.EMPTY, whatever level the entity is in.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Called by the level right after the entity joined it. */
    public void onAddedToLevel() {}

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    /**
     * Always false in this stub, whereas the game compares the scoreboard teams of the two
     * entities, so teammates count as allied there.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    /** Right-click by a player; plain entities do not react. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Plain entities ignore damage; living entities and items override this. */
    public boolean hurt(DamageSource source, float amount) { return false; }

    // ------------------------------------------------------------ position and rotation

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    /**
     * This stub clamps every pitch write to -90..90, whereas the game's setter stores the value as
     * given and clamps only in moveTo.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90, Math.min(90, xRot)); }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /** Unit vector of where the head looks (yaw 0 = +z, yaw -90 = +x). */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(getYHeadRot()), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double fromY = anchor == EntityAnchorArgument.Anchor.EYES ? getEyeY() : y;
        double ddx = target.x - x, ddy = target.y - fromY, ddz = target.z - z;
        setYRot(yawTowards(ddx, ddz));
        setXRot((float) -Math.toDegrees(Math.atan2(ddy, Math.sqrt(ddx * ddx + ddz * ddz))));
        setYHeadRot(yRot);
    }

    protected static float yawTowards(double ddx, double ddz) {
        return (float) Math.toDegrees(Math.atan2(ddz, ddx)) - 90.0F;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setYHeadRot(yRot);
        // Unlike the game's moveTo, which leaves onGround as it was, this stub recomputes it: the
        // entity counts as on the ground when a block collision box lies within 0.05 below its
        // box.
        onGround = collideAxis(getBoundingBox(), collisionBoxes(getBoundingBox().inflate(0, 0.1, 0)), 1, -0.05) > -0.05;
    }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public double distanceToSqr(Entity other) {
        double a = x - other.x, b = y - other.y, c = z - other.z;
        return a * a + b * b + c * c;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public Vec3 getDeltaMovement() { return new Vec3(dx, dy, dz); }

    public boolean onGround() { return onGround; }
    public boolean horizontalCollision() { return horizontalCollision; }
    public boolean isInWater() { return wasInWater; }
    public boolean isInLava() { return wasInLava; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public void resetFallDistance() { fallDistance = 0; }

    // ------------------------------------------------------------ ticking

    public void tick() {
        tickCount++;
        baseTick();
    }

    /** Fluid state, contact with hazardous blocks, burning and the void. */
    protected void baseTick() {
        updateFluidState();
        if (level.isClientSide) return;
        if (wasInLava) {
            remainingFireTicks = Math.max(remainingFireTicks, 300);
            hurt(level.damageSources().lava(), 4);
            fallDistance *= 0.5F;
        }
        forEachBlockIn(getBoundingBox().inflate(-0.001), (pos, st) -> {
            if (st.is(Blocks.FIRE) || st.is(Blocks.SOUL_FIRE)) {
                if (!wasInWater) remainingFireTicks = Math.max(remainingFireTicks, 160);
                hurt(level.damageSources().inFire(), 1);
            } else if (st.is(Blocks.CACTUS)) {
                hurt(level.damageSources().cactus(), 1);
            } else if (st.is(Blocks.SWEET_BERRY_BUSH)) {
                hurt(level.damageSources().sweetBerryBush(), 1);
            }
        });
        if (onGround && !shiftKeyDown) {
            BlockState below = level.getBlockState(BlockPos.containing(new Vec3(x, y - 0.2, z)));
            if (below.is(Blocks.MAGMA_BLOCK) || below.is(Blocks.CAMPFIRE) || below.is(Blocks.SOUL_CAMPFIRE)) {
                hurt(level.damageSources().hotFloor(), 1);
            }
        }
        if (remainingFireTicks > 0) {
            if (wasInWater) remainingFireTicks = 0;
            else {
                if (remainingFireTicks % 20 == 0 && !wasInLava) hurt(level.damageSources().onFire(), 1);
                remainingFireTicks--;
            }
        }
        if (y < level.getMinBuildHeight() - 64) hurt(level.damageSources().fellOutOfWorld(), 4);
    }

    private void updateFluidState() {
        boolean water = false, lava = false;
        AABB box = getBoundingBox().inflate(-0.001);
        for (int bx = floor(box.minX); bx <= floor(box.maxX); bx++)
            for (int by = floor(box.minY); by <= floor(box.maxY); by++)
                for (int bz = floor(box.minZ); bz <= floor(box.maxZ); bz++) {
                    FluidState f = level.getFluidState(new BlockPos(bx, by, bz));
                    if (f.isEmpty()) continue;
                    // Any fluid in a block cell the box overlaps counts, whatever its surface
                    // height, and every fluid that is not lava counts as water; the game compares
                    // the fluid's height with the box instead.
                    if (f.is(FluidTags.LAVA)) lava = true;
                    else water = true;
                }
        if (water) fallDistance = 0;
        wasInWater = water;
        wasInLava = lava;
    }

    /** Applies gravity and drag to the current motion and moves with it (items, bolts and the like). */
    protected void applyGravityAndMove(double gravity) {
        if (wasInWater || wasInLava) {
            dy = dy * 0.8 - gravity / 4;
            dx *= 0.8;
            dz *= 0.8;
        } else {
            dy = (dy - gravity) * 0.98;
        }
        move(dx, dy, dz);
        double friction = onGround ? 0.6 * 0.98 : 0.98;
        dx *= friction;
        dz *= friction;
    }

    /** Largest step the entity climbs without jumping. */
    public float maxUpStep() { return 0.0F; }

    /** Moves by the given amount, stopped by block collision shapes; may step up; tracks ground and fall. */
    public void move(double mx, double my, double mz) {
        AABB box = getBoundingBox();
        double step = maxUpStep();
        AABB area = new AABB(box.minX + Math.min(0, mx), box.minY + Math.min(0, my) - 1, box.minZ + Math.min(0, mz),
                box.maxX + Math.max(0, mx), box.maxY + Math.max(0, my) + step + 1, box.maxZ + Math.max(0, mz));
        List<AABB> obstacles = collisionBoxes(area);
        double[] r = collide(box, obstacles, mx, my, mz);
        boolean blockedH = r[0] != mx || r[2] != mz;
        if (step > 0 && blockedH && (onGround || (my < 0 && r[1] != my))) {
            double up = collideAxis(box, obstacles, 1, step);
            AABB b = box.move(0, up, 0);
            double sx = collideAxis(b, obstacles, 0, mx);
            b = b.move(sx, 0, 0);
            double sz = collideAxis(b, obstacles, 2, mz);
            b = b.move(0, 0, sz);
            double down = collideAxis(b, obstacles, 1, -up + Math.min(0, my));
            if (sx * sx + sz * sz > r[0] * r[0] + r[2] * r[2] + 1.0E-7) r = new double[] {sx, up + down, sz};
        }
        setPos(x + r[0], y + r[1], z + r[2]);
        horizontalCollision = r[0] != mx || r[2] != mz;
        boolean verticalCollision = r[1] != my;
        onGround = verticalCollision && my < 0;
        if (r[0] != mx) dx = 0;
        if (r[2] != mz) dz = 0;
        if (verticalCollision) dy = 0;
        if (onGround) {
            if (fallDistance > 0) causeFallDamage(fallDistance);
            fallDistance = 0;
        } else if (r[1] < 0 && !wasInWater) {
            fallDistance -= (float) r[1];
        }
    }

    /** Landing after a fall; living entities take damage. */
    protected void causeFallDamage(float distance) {}

    private static double[] collide(AABB box, List<AABB> obstacles, double mx, double my, double mz) {
        double ry = collideAxis(box, obstacles, 1, my);
        box = box.move(0, ry, 0);
        double rx = collideAxis(box, obstacles, 0, mx);
        box = box.move(rx, 0, 0);
        double rz = collideAxis(box, obstacles, 2, mz);
        return new double[] {rx, ry, rz};
    }

    /** How far the box may move along one axis (0 x, 1 y, 2 z) before touching an obstacle. */
    private static double collideAxis(AABB box, List<AABB> obstacles, int axis, double d) {
        if (d == 0) return 0;
        for (AABB o : obstacles) {
            if (!overlaps(box, o, (axis + 1) % 3) || !overlaps(box, o, (axis + 2) % 3)) continue;
            if (d > 0 && max(box, axis) <= min(o, axis) + 1.0E-7) d = Math.min(d, min(o, axis) - max(box, axis));
            else if (d < 0 && min(box, axis) >= max(o, axis) - 1.0E-7) d = Math.max(d, max(o, axis) - min(box, axis));
        }
        return d;
    }

    private static boolean overlaps(AABB a, AABB b, int axis) {
        return min(a, axis) < max(b, axis) - 1.0E-7 && max(a, axis) > min(b, axis) + 1.0E-7;
    }

    private static double min(AABB b, int axis) { return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ; }
    private static double max(AABB b, int axis) { return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ; }
    private static int floor(double v) { return (int) Math.floor(v); }

    /** World-space collision boxes of the blocks in an area. */
    protected List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        forEachBlockIn(area, (pos, st) -> {
            VoxelShape shape = st.getCollisionShape(level, pos);
            // Each block collides as the single bounding box of its whole shape, so stairs or a
            // hopper block like a full cube here; the game collides with each box of the shape and
            // also with the world border and with other entities' shapes.
            if (!shape.isEmpty()) out.add(shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()));
        });
        return out;
    }

    protected void forEachBlockIn(AABB box, BiConsumer<BlockPos, BlockState> action) {
        for (int bx = floor(box.minX); bx <= floor(box.maxX); bx++)
            for (int by = floor(box.minY); by <= floor(box.maxY); by++)
                for (int bz = floor(box.minZ); bz <= floor(box.maxZ); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    action.accept(p, level.getBlockState(p));
                }
    }

    // ------------------------------------------------------------ items and sounds

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + 0.1, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // This stub always uses the NEUTRAL sound source at the block position and plays even for
        // silent entities; the game uses the entity's own sound source at its exact position and
        // skips silent entities.
        level.playSound((Player) null, blockPosition(), sound, SoundSource.NEUTRAL, volume, pitch);
    }

    // ------------------------------------------------------------ save and load

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position, motion and rotation go under separate keys here, whereas the game writes them
        // as the Pos, Motion and Rotation lists, so a tag written by the game loads in this stub
        // with position and motion all zero.
        tag.putDouble("PosX", x);
        tag.putDouble("PosY", y);
        tag.putDouble("PosZ", z);
        tag.putDouble("MotionX", dx);
        tag.putDouble("MotionY", dy);
        tag.putDouble("MotionZ", dz);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is saved as its plain text and read back with Component.literal, so styling and
        // translation keys are lost; the game stores the full component.
        if (customName != null) tag.putString("CustomName", customName.getString());
        tag.putBoolean("CustomNameVisible", customNameVisible);
        if (persistentData != null) tag.put("PersistentData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        setYHeadRot(yRot);
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        persistentData = tag.contains("PersistentData") ? tag.getCompound("PersistentData").copy() : null;
        readAdditionalSaveData(tag);
    }

    public void addAdditionalSaveData(CompoundTag tag) {}

    public void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + level.dimension().location()
                + ", x=" + String.format("%.2f", x) + ", y=" + String.format("%.2f", y) + ", z=" + String.format("%.2f", z) + "]";
    }
}
