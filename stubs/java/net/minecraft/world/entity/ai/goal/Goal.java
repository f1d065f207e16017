// Stand-in for the host game's Goal: one behaviour a mob may run, with the controls (flags) it claims.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() {}

    public void stop() {}

    public void tick() {}

    /** Stand-in selectors tick every running goal every tick; kept for goals that declare it. */
    public boolean requiresUpdateEveryTick() { return false; }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    @Override
    public String toString() { return getClass().getSimpleName(); }
}
