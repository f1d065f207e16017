// Stand-in for the host game's Player: profile, inventory, item pickup, dropping items and the game-mode checks.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private int experience;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    /**
     * Both always false in this stub; in the game the player's subclasses answer from the game
     * mode.
     */
    public boolean isSpectator() { return false; }
    public boolean isCreative() { return false; }

    @Override
    public boolean canBeSeenAsEnemy() { return super.canBeSeenAsEnemy() && !isSpectator() && !isCreative(); }

    /** A spectator may not touch blocks; in adventure mode blocks may not be broken or placed either. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Ignores the level, position and held item here, so every adventure player is restricted,
        // while the game lets one act with a suitable tool or when allowed to build.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }

    /** Chat to this player; only a server player has a connection to send it over. */
    public void sendSystemMessage(Component message) {}

    /**
     * Keeps only a running total here; the game also tracks level and progress.
     */
    public void giveExperiencePoints(int amount) { experience = Math.max(0, experience + amount); }
    public int getExperience() { return experience; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack == null ? ItemStack.EMPTY : stack);
        else super.setItemSlot(slot, stack);
    }

    /** Throws the stack from the eyes, forward; it can be picked up again after 2 seconds. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || level().isClientSide) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        Vec3 look = getLookAngle();
        if (throwRandomly) {
            double a = random.nextDouble() * Math.PI * 2, s = random.nextDouble() * 0.5;
            item.setDeltaMovement(Math.cos(a) * s, 0.2, Math.sin(a) * s);
        } else {
            item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        level().addFreshEntity(item);
        return item;
    }

    /** Picks up touching items into the inventory. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || !isAlive() || isSpectator() || level().isClientSide) return;
        for (ItemEntity ie : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                e -> e.isAlive() && !e.hasPickUpDelay() && !e.getItem().isEmpty())) {
            ItemStack stack = ie.getItem();
            inventory.add(stack);
            if (stack.isEmpty()) ie.discard();
        }
    }

    /** A dead player drops everything and stands up again in place with full health. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // No keepInventory game rule check in this stub, unlike the game.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) drop(s, true);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.MAINHAND) continue;
            ItemStack s = getItemBySlot(slot);
            if (!s.isEmpty()) {
                drop(s, true);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void onDeathAnimationDone() {
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
        clearFire();
        resetFallDistance();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(registryAccess()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpTotal", experience);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND), registryAccess());
        inventory.selected = Math.max(0, Math.min(8, tag.getInt("SelectedItemSlot")));
        experience = tag.getInt("XpTotal");
    }
}
