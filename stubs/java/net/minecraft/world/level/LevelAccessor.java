// Stand-in for the host game's LevelAccessor (only the members the mod calls).
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    long getGameTime();
}
