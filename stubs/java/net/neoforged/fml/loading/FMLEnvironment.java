// Stand-in for the loader's environment info: which side (client or dedicated server) is running.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    /** Set by the launcher before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}

    public enum Dist {
        CLIENT, DEDICATED_SERVER;

        public boolean isClient() { return this == CLIENT; }
    }
}
