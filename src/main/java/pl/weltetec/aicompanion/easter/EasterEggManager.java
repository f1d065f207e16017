package pl.weltetec.aicompanion.easter;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;
import pl.weltetec.aicompanion.memory.CompanionMemory;

/**
 * "Personal goals" and easter eggs. Each one fires at most once per companion.
 *
 * <p>Secret handshake: while the owner is close and in sight, they sneak-toggle
 * four times within two seconds. The companion "unlocks" a hidden skill,
 * "starlight", which is recorded as a memory fact and surfaced in dialogue.
 */
public final class EasterEggManager {

    // --- state: bit set of reached milestones ---
    public static final int FLAG_DEEP_DARK = 1 << 0;
    /**
     * Any int passed to setFlags is read with these bit positions, so moving a bit changes what an
     * existing value means.
     */
    public static final int FLAG_NETHER = 1 << 1;
    public static final int FLAG_END = 1 << 2;
    public static final int FLAG_DIAMOND_HOE = 1 << 3;
    public static final int FLAG_ALL_DIMENSIONS = 1 << 4; // personal goal
    public static final int FLAG_STARLIGHT = 1 << 5;      // secret handshake
    public static final int FLAG_MUSHROOM = 1 << 6;

    public static final class State {
        private int flags;
        private int sneakToggles;
        private long firstToggleTick;
        private boolean wasSneaking;
        public int flags() { return flags; }
        public void setFlags(int f) { this.flags = f; }
        public boolean has(int f) { return (flags & f) != 0; }
        /**
         * Returns true only the first time a bit is set. Callers fire only on true, so each
         * milestone fires at most once.
         */
        boolean set(int f) { if (has(f)) return false; flags |= f; return true; }
    }

    private record Rule(String id, int flag, Predicate<CompanionBrain> condition, String fact) {}

    private static final List<Rule> ONCE = List.of(
            new Rule("deep_dark", FLAG_DEEP_DARK,
                    b -> b.level().getBiome(b.entity().blockPosition()).is(Biomes.DEEP_DARK),
                    "first time in the Deep Dark; the sculk is listening"),
            new Rule("nether", FLAG_NETHER,
                    b -> b.level().dimension() == Level.NETHER,
                    "first visit to the Nether"),
            new Rule("end", FLAG_END,
                    b -> b.level().dimension() == Level.END,
                    "first visit to the End"),
            new Rule("mushroom_fields", FLAG_MUSHROOM,
                    b -> b.level().getBiome(b.entity().blockPosition()).is(Biomes.MUSHROOM_FIELDS),
                    "found a mushroom island, where no hostile mob spawns"),
            new Rule("diamond_hoe", FLAG_DIAMOND_HOE,
                    b -> { ServerPlayer o = b.owner(); return o != null && o.distanceToSqr(b.entity()) < 64.0
                            && o.getMainHandItem().is(Items.DIAMOND_HOE); },
                    "the owner is holding a diamond hoe, a famously questionable use of diamonds")
    );

    private EasterEggManager() {}

    /** Slow tick: milestone checks + per-condition easter eggs. */
    public static void check(CompanionBrain brain, State state) {
        for (Rule r : ONCE) {
            // A reached flag skips its condition. Rules run in list order, so several can fire in
            // one slow tick.
            if (!state.has(r.flag()) && r.condition().test(brain) && state.set(r.flag())) fire(brain, r.id(), r.fact());
        }
        // Personal goal: Nether and End both visited, accumulated over the companion's life.
        if (state.has(FLAG_NETHER) && state.has(FLAG_END) && state.set(FLAG_ALL_DIMENSIONS))
            fire(brain, "personal_goal", "personal goal reached: visited the Overworld, the Nether and the End together");
    }

    /** Fast tick: the secret handshake — four sneak-toggles within two seconds,
     *  owner close and in line of sight. */
    public static void tickFast(CompanionBrain brain, State state) {
        ServerPlayer owner = brain.owner();
        if (owner == null || state.has(FLAG_STARLIGHT)) return;
        boolean sneaking = owner.isShiftKeyDown();
        // Only the moment sneaking starts counts, and only within 4 blocks (16.0 squared) and in
        // sight.
        if (sneaking && !state.wasSneaking
                && owner.distanceToSqr(brain.entity()) < 16.0
                && owner.hasLineOfSight(brain.entity())) {
            long now = brain.level().getGameTime();
            // 40 ticks is two seconds at 20 ticks per second. The window is anchored at the first
            // press and does not slide, so the fourth press must come within 40 ticks of the
            // first.
            if (now - state.firstToggleTick > 40) { state.firstToggleTick = now; state.sneakToggles = 0; }
            if (++state.sneakToggles >= 4 && state.set(FLAG_STARLIGHT))
                fire(brain, "secret_handshake", "the owner performed the secret handshake; hidden skill starlight unlocked");
        }
        // Updated every call, even out of range, so a sneak held while walking into range is not a
        // new press.
        state.wasSneaking = sneaking;
    }

    /**
     * Stores the fact with the current game time and emits an EASTER_EGG event carrying the egg id
     * and the fact.
     */
    private static void fire(CompanionBrain brain, String id, String fact) {
        brain.memory().addFact(CompanionMemory.Fact.Source.OBSERVED,
                fact, brain.level().getGameTime());
        brain.emit(DialogueEvent.of(DialogueEventType.EASTER_EGG).put("egg", id).put("fact", fact).build());
    }
}
