// Stand-in for the host game's PathType: the kind of a path node and its default cost (-1 = impassable).
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1), OPEN(0), WALKABLE(0), WATER(8), LAVA(-1), DAMAGE_FIRE(16), DANGER_FIRE(8),
    DAMAGE_OTHER(-1), DANGER_OTHER(8), POWDER_SNOW(-1);

    private final float malus;

    PathType(float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
