// Stand-in for the host game's ItemEntity: a dropped stack that falls, can be picked up after a delay, and despawns.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay, age;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360.0F);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }
    public void setThrower(Entity entity) { this.thrower = entity.getUUID(); }

    /** Who threw the item, when that entity is in this level. */
    @Nullable
    public Entity getOwner() {
        return thrower != null && level() instanceof ServerLevel sl ? sl.getEntity(thrower) : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        applyGravityAndMove(0.04);
        // Items at age -32768 still age and despawn here; the host game keeps them forever.
        if (!level().isClientSide && ++age >= LIFETIME) discard();
    }

    /** Fire and lava burn the item away. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only fire counts, and it removes the stack at once; in the host game any damage the item
        // can take wears down its health first.
        if (isRemoved() || isInvulnerable() || !source.isFire()) return false;
        discard();
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
        tag.putInt("PickupDelay", pickupDelay);
        tag.putInt("Age", age);
        if (thrower != null) tag.putUUID("Thrower", thrower);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        pickupDelay = tag.getInt("PickupDelay");
        age = tag.getInt("Age");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
    }
}
