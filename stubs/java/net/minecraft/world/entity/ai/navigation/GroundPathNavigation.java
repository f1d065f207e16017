// Stand-in for the host game's GroundPathNavigation: navigation for walking mobs (doors and swimming as options).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors = true, canFloat;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /**
     * Door settings never reach the path finder; in the host game they shape paths.
     */
    @Override
    protected PathFinder createPathFinder() { return new PathFinder(mob, canFloat); }

    public void setCanOpenDoors(boolean b) { canOpenDoors = b; }
    public void setCanPassDoors(boolean b) { canPassDoors = b; }
    public void setCanFloat(boolean b) { canFloat = b; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public boolean canPassDoors() { return canPassDoors; }
    public boolean canFloat() { return canFloat; }
}
