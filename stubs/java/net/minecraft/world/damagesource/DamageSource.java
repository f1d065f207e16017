// Stand-in for the host game's DamageSource: the kind of damage and who dealt it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String msgId;
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;
    private final boolean bypassesArmor, fire;

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity, boolean bypassesArmor, boolean fire) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesArmor = bypassesArmor;
        this.fire = fire;
    }

    /** The entity responsible (the caster for magic, the attacker for melee). */
    @Nullable public Entity getEntity() { return causingEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    public String getMsgId() { return msgId; }
    public boolean bypassesArmor() { return bypassesArmor; }
    public boolean isFire() { return fire; }

    /** "death.attack.<id>" with the victim's name, plus the killer's name when there is one. */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        Entity killer = causingEntity != null ? causingEntity : directEntity;
        if (killer == null) {
            LivingEntity credit = killed.getLastHurtByMob();
            return credit != null
                    ? Component.translatable("death.attack." + msgId + ".player", killed.getName(), credit.getName())
                    : Component.translatable("death.attack." + msgId, killed.getName());
        }
        return Component.translatable("death.attack." + msgId, killed.getName(), killer.getName());
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
