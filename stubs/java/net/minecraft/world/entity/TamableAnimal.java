// Stand-in for the host game's TamableAnimal: an animal a player can tame; it then has an owner and its allies.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    @Nullable private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(Player player) {
        setTame(true);
        setOwnerUUID(player.getUUID());
    }

    public boolean isTame() { return tame; }
    public void setTame(boolean tame) { this.tame = tame; }

    @Override
    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(@Nullable UUID uuid) { this.ownerUUID = uuid; }

    /** The owner when it is an entity in this level. */
    @Nullable
    public LivingEntity getOwner() {
        return ownerUUID != null && level() instanceof ServerLevel sl && sl.getEntity(ownerUUID) instanceof LivingEntity le ? le : null;
    }

    public boolean isOwnedBy(LivingEntity entity) { return ownerUUID != null && ownerUUID.equals(entity.getUUID()); }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isTame() && ownerUUID != null) {
            if (ownerUUID.equals(other.getUUID())) return true;
            if (other instanceof OwnableEntity o && ownerUUID.equals(o.getOwnerUUID())) return true;
        }
        return super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // The real check refuses the owner as a target whether or not the animal is tame.
        return !(isTame() && isOwnedBy(target)) && super.canAttack(target);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        // The real game writes no Tame key; on load it treats the animal as tame whenever an owner
        // UUID was saved.
        tag.putBoolean("Tame", tame);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        tame = tag.getBoolean("Tame");
    }
}
