// Stand-in for the host game's MoveControl: walks a mob straight toward a wanted position, jumping up steps.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** The wanted position holds for the next tick only; callers set it every tick they want to move. */
    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    public boolean hasWanted() { return hasWanted; }
    public double getSpeedModifier() { return speedModifier; }

    public void tick() {
        if (!hasWanted) {
            mob.setZza(0);
            return;
        }
        hasWanted = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0E-3) {
            mob.setZza(0);
            return;
        }
        mob.setYRot(LookControl.rotlerp(mob.getYRot(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, 90.0F));
        double speed = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * LivingEntity.WALK_SCALE;
        mob.setZza((float) Math.min(speed, h));
        boolean stepTooHigh = dy > mob.maxUpStep() && h < Math.max(1.0F, mob.getBbWidth());
        boolean bumped = mob.horizontalCollision() && mob.onGround() && dy > -0.5 && mob.maxUpStep() < 1.0F;
        if (stepTooHigh || bumped) mob.getJumpControl().jump();
    }
}
