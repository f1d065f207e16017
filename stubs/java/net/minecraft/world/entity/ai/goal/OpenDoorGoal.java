// Stand-in for the host game's OpenDoorGoal: notices a door on the mob's path; stand-in blocks have no open state to switch.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.Block;

public class OpenDoorGoal extends Goal {
    private static final TagKey<Block> DOORS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("doors"));
    private final Mob mob;
    private final boolean closeDoor;
    private int ticksLeft;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        // The host game's goal also needs the mob to bump into something; here a door as the next
        // node suffices.
        if (!(mob.getNavigation() instanceof GroundPathNavigation nav) || !nav.canOpenDoors() || mob.getNavigation().isDone()) return false;
        BlockPos next = nav.getNextNodePos();
        return next != null && mob.level().getBlockState(next).is(DOORS);
    }

    @Override
    public boolean canContinueToUse() { return closeDoor && ticksLeft > 0; }

    @Override
    public void start() { ticksLeft = 20; }

    @Override
    public void tick() { ticksLeft--; }
}
