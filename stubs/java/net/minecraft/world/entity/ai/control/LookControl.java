// Stand-in for the host game's LookControl: turns a mob's head toward a wanted point, a few degrees per tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private float yMaxRotSpeed, xMaxRotAngle;
    private int lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot());
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }

    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > 1.0E-5) mob.setYHeadRot(rotlerp(mob.getYHeadRot(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, yMaxRotSpeed));
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, h));
            mob.setXRot(rotlerp(mob.getXRot(), Math.max(-xMaxRotAngle, Math.min(xMaxRotAngle, pitch)), xMaxRotAngle));
        } else {
            // Unlike the real game, the idle branch turns the head toward getYRot rather than the
            // body rotation, and this stub neither resets the pitch nor clamps the head to the
            // body.
            mob.setYHeadRot(rotlerp(mob.getYHeadRot(), mob.getYRot(), 10.0F));
        }
    }

    /** Moves an angle toward another by at most max degrees, the short way round. */
    public static float rotlerp(float from, float to, float max) {
        float diff = ((to - from) % 360 + 540) % 360 - 180;
        return from + Math.max(-max, Math.min(max, diff));
    }
}
