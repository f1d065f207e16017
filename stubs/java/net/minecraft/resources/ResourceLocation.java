// Stand-in for the host game's ResourceLocation (only the members the mod calls).
package net.minecraft.resources;

import javax.annotation.Nullable;

public final class ResourceLocation {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Bad input throws IllegalArgumentException here; the game throws
        // ResourceLocationException.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path" or "path" (default namespace); null when either part has a character outside its set. */
    @Nullable
    public static ResourceLocation tryParse(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String ns = colon > 0 ? text.substring(0, colon) : DEFAULT_NAMESPACE;
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        return validNamespace(ns) && validPath(path) ? new ResourceLocation(ns, path) : null;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    private static boolean validNamespace(String s) {
        return valid(s, "_.-");
    }

    private static boolean validPath(String s) {
        return valid(s, "_./-");
    }

    private static boolean valid(String s, String extra) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
