// Stand-in for the host game's Component (only the members the mod calls).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: translatable keys resolved through the class path's assets/<ns>/lang/en_us.json files. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }
}
