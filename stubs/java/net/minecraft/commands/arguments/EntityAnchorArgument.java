// Stand-in for the host's entity anchor (which point of an entity looks at a target).
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {}

    public enum Anchor { FEET, EYES }
}
