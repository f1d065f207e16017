// Stand-in for the host game's LevelReader (only the members the mod calls).
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    int getMinBuildHeight();

    int getMaxBuildHeight();
}
