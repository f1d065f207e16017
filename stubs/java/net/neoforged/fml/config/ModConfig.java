// Stand-in for the loader's ModConfig: one config file of a mod.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON, SERVER, CLIENT }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }
}
