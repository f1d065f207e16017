package pl.weltetec.aicompanion.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import pl.weltetec.aicompanion.config.AiCompanionConfig;

/**
 * Predykaty bloków z configu (ID, #tagi) i reguły przebijania bloków.
 */
public final class BlockRules {

    private BlockRules() {
    }

    /** Predykaty z list wpisów "ID" lub "ID=..." (część po '=' ignorowana – tylko typ). */
    public static Predicate<BlockState> predicate(List<? extends String> entries) {
        List<TagKey<Block>> tags = new ArrayList<>();
        List<Block> blocks = new ArrayList<>();
        for (String e : entries) {
            // Only the part before the first '=' counts. "a:b=5" and "a:b" select the same block.
            String s = e.contains("=") ? e.substring(0, e.indexOf('=')).trim() : e.trim();
            if (s.startsWith("#")) {
                ResourceLocation rl = ResourceLocation.tryParse(s.substring(1));
                // Tag contents are not checked here; st.is(tag) resolves them on every test.
                if (rl != null) tags.add(TagKey.create(Registries.BLOCK, rl));
            } else {
                ResourceLocation rl = ResourceLocation.tryParse(s);
                // Unparseable IDs and IDs missing from the registry are dropped silently;
                // unknownEntries reports them.
                if (rl != null) BuiltInRegistries.BLOCK.getOptional(rl).ifPresent(blocks::add);
            }
        }
        // An empty or fully invalid list yields a predicate that never matches.
        return st -> {
            for (Block b : blocks) if (st.is(b)) return true;
            for (TagKey<Block> t : tags) if (st.is(t)) return true;
            return false;
        };
    }

    public static Predicate<BlockState> resourcePredicate(String key) {
        return predicate(List.of(key));
    }

    /** Wpis (ID albo #tag) realnie istnieje w rejestrze bloków. */
    public static boolean existsInWorld(String key) {
        if (key.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(key.substring(1));
            if (rl == null) return false;
            // A tag counts as existing only if it is bound and holds at least one block. An empty
            // tag is reported as unknown.
            return BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, rl))
                    .map(h -> h.size() > 0).orElse(false);
        }
        ResourceLocation rl = ResourceLocation.tryParse(key);
        return rl != null && BuiltInRegistries.BLOCK.containsKey(rl);
    }

    /** Wpisy z listy, których nie ma w rejestrze bloków (literówki, mody niezainstalowane). */
    public static List<String> unknownEntries(List<? extends String> entries) {
        List<String> out = new ArrayList<>();
        for (String e : entries) {
            String s = e.contains("=") ? e.substring(0, e.indexOf('=')).trim() : e.trim();
            if (!existsInWorld(s)) out.add(s);
        }
        return out;
    }

    // ---- reguły przebijania – predykaty cache'owane, dopóki instancja listy z configu się nie zmieni ----
    private static Predicate<BlockState> forbiddenCache;
    private static List<? extends String> forbiddenSource;
    private static Predicate<BlockState> digCache;
    private static List<? extends String> digSource;

    /** Nie do przebijania: forbidden z configu, twardość<0 (bedrock itd.) lub blok z BlockEntity. */
    public static boolean isForbidden(ServerLevel level, BlockPos pos, BlockState st) {
        // Any block with a block entity, and anything unbreakable, is forbidden regardless of the
        // config list.
        return forbidden().test(st) || st.getDestroySpeed(level, pos) < 0 || st.hasBlockEntity();
    }

    /**
     * This shares the class lock with isDigThrough. Java locks are reentrant, so isDigThrough can
     * call isForbidden while holding it.
     */
    private static synchronized Predicate<BlockState> forbidden() {
        var cur = AiCompanionConfig.FORBIDDEN_BLOCKS.get();
        // The cache is keyed on list identity. A reload that returns a new list rebuilds it, but
        // edits made in place to the same list are not seen.
        if (forbiddenCache == null || forbiddenSource != cur) {
            forbiddenCache = predicate(cur);
            forbiddenSource = cur;
        }
        return forbiddenCache;
    }

    /** Blok z listy dig-through z configu, który nie jest zabroniony. */
    public static synchronized boolean isDigThrough(ServerLevel level, BlockPos pos, BlockState st) {
        var cur = AiCompanionConfig.DIG_THROUGH.get();
        if (digCache == null || digSource != cur) {
            digCache = predicate(cur);
            digSource = cur;
        }
        return digCache.test(st) && !isForbidden(level, pos, st);
    }

    /**
     * Czy właściciel sam mógłby zniszczyć ten blok (ochrona terenu, tryb gry, BreakEvent).
     * @return true = wolno kopać.
     */
    public static boolean ownerMayBreak(ServerLevel level, BlockPos pos,
                                        BlockState st, ServerPlayer owner) {
        // With no owner, digging is always denied.
        if (owner == null) return false;
        if (owner.level() != level) return false; // właściciel w innym wymiarze
        // 1) ochrona terenu
        if (!level.mayInteract(owner, pos)) return false;
        // 2) ograniczenia trybu gry
        if (owner.blockActionRestricted(level, pos, owner.gameMode.getGameModeForPlayer())) return false;
        // Spectators are rejected explicitly, on top of the game-mode restriction check.
        if (owner.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) return false;
        // 3) inne mody mogą anulować BreakEvent
        BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, pos, st, owner);
        NeoForge.EVENT_BUS.post(ev);
        return !ev.isCanceled();
    }
}
