// Stand-in for the host game's Enemy: marker of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
