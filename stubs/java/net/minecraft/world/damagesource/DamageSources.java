// Stand-in for the host game's DamageSources: makes the damage sources the stand-in world deals.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Builds each damage source with fixed armor and fire flags and a new object per call, unlike the
 * game, which reads those from damage type tags and reuses one instance for each sourceless type.
 */
public class DamageSources {
    /** The sources do not depend on the level in the stand-in; the level is taken for the host's signature. */
    public DamageSources(Level level) {}

    public DamageSource generic() { return new DamageSource("generic", null, null, false, false); }
    public DamageSource fall() { return new DamageSource("fall", null, null, true, false); }
    public DamageSource lava() { return new DamageSource("lava", null, null, false, true); }
    public DamageSource inFire() { return new DamageSource("inFire", null, null, false, true); }
    public DamageSource onFire() { return new DamageSource("onFire", null, null, true, true); }
    public DamageSource hotFloor() { return new DamageSource("hotFloor", null, null, false, true); }
    public DamageSource cactus() { return new DamageSource("cactus", null, null, false, false); }
    public DamageSource sweetBerryBush() { return new DamageSource("sweetBerryBush", null, null, false, false); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld", null, null, true, false); }
    public DamageSource lightningBolt() { return new DamageSource("lightningBolt", null, null, false, true); }
    public DamageSource magic() { return new DamageSource("magic", null, null, true, false); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob, false, false); }
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player, false, false); }

    public DamageSource indirectMagic(Entity source, @Nullable Entity indirect) {
        return new DamageSource("indirectMagic", source, indirect, true, false);
    }
}
