// Stand-in for the loader's well-known paths; the launcher points them at its run folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;
    private static volatile Path gameDir = Path.of("run");

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() { return gameDir.resolve(relative); }

    public static void setGameDir(Path dir) { gameDir = dir; }
}
