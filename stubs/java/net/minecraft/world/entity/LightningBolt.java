// Stand-in for the host game's LightningBolt: on its first tick it damages and ignites living entities within 3 blocks, then vanishes.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly, struck;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** A visual-only bolt hurts nobody. */
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }

    @Override
    public void tick() {
        super.tick();
        if (!struck && !level().isClientSide) {
            struck = true;
            if (!visualOnly) {
                for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0, 6.0, 3.0), LivingEntity::isAlive)) {
                    if (e.hurt(level().damageSources().lightningBolt(), 5.0F)) e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 160));
                }
            }
        }
        if (--life < 0) discard();
    }
}
