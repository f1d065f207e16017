/*
 * Each constant binds one kind of companion utterance to seven fixed settings, which are kept in
 * public final fields that the dialogue pipeline reads directly. DialogueGate reads priority,
 * cooldownSeconds and silentAllowed to decide whether a line may be spoken now. DialogueService
 * reads llmRendered and priority to choose between LLM and template rendering. It also passes
 * emotion and emotionStrength on every emitted event. The nested Priority enum is compared by
 * ordinal, so its declaration order carries meaning.
 */
package pl.weltetec.aicompanion.dialogue;

import pl.weltetec.aicompanion.personality.EmotionState;
import pl.weltetec.aicompanion.personality.PersonalityProfile;

/**
 * Every kind of thing the companion can say. Each type carries its priority
 * (arbitration), default cooldown (spam control), whether it may be spoken
 * even when the personality is SILENT, whether it may be LLM-rendered, which
 * emotion it stimulates and which template category to use.
 */
public enum DialogueEventType {

    // summon, dismissal and greetings
    SUMMONED(Priority.IMPORTANT, 30, true, true, PersonalityProfile.LineCategory.GREETING, EmotionState.Emotion.SATISFIED, 0.4),
    DISMISSED(Priority.IMPORTANT, 30, true, false, PersonalityProfile.LineCategory.FAREWELL, EmotionState.Emotion.CALM, 0.0),
    /**
     * DIRECT types skip duplicate suppression, and their rate cap is maxLinesPerMinute plus
     * criticalReserve, which is 9 lines a minute with the defaults.
     */
    PLAYER_GREETING(Priority.DIRECT, 10, true, true, PersonalityProfile.LineCategory.GREETING, EmotionState.Emotion.SATISFIED, 0.2),

    // instructions and task start
    INSTRUCTION_RECEIVED(Priority.DIRECT, 0, true, false, PersonalityProfile.LineCategory.ACKNOWLEDGE, EmotionState.Emotion.CALM, 0.0),
    INSTRUCTION_UNDERSTOOD(Priority.DIRECT, 0, true, false, PersonalityProfile.LineCategory.ACKNOWLEDGE, EmotionState.Emotion.CALM, 0.0),
    CLARIFICATION_REQUIRED(Priority.DIRECT, 0, true, false, PersonalityProfile.LineCategory.ACKNOWLEDGE, EmotionState.Emotion.CURIOUS, 0.3),
    /**
     * ROUTINE and IDLE types must first pass a random initiative roll against the personality's
     * routine chance, before the cooldown and the rate limit are checked.
     */
    TASK_STARTED(Priority.ROUTINE, 10, false, false, PersonalityProfile.LineCategory.ACKNOWLEDGE, EmotionState.Emotion.CALM, 0.0),

    // discoveries & progress — cooldown-gated so they don't become mining chatter
    RESOURCE_DISCOVERED(Priority.ROUTINE, 45, false, true, PersonalityProfile.LineCategory.DISCOVERY, EmotionState.Emotion.EXCITED, 0.5),
    RESOURCE_COLLECTED(Priority.ROUTINE, 30, false, false, PersonalityProfile.LineCategory.MINING, EmotionState.Emotion.SATISFIED, 0.3),
    INVENTORY_NEARLY_FULL(Priority.IMPORTANT, 120, true, false, PersonalityProfile.LineCategory.FAILURE, EmotionState.Emotion.CONCERNED, 0.3),

    // tool problems
    TOOL_DAMAGED(Priority.IMPORTANT, 120, true, false, PersonalityProfile.LineCategory.FAILURE, EmotionState.Emotion.CONCERNED, 0.4),
    TOOL_MISSING(Priority.IMPORTANT, 60, true, false, PersonalityProfile.LineCategory.FAILURE, EmotionState.Emotion.FRUSTRATED, 0.4),

    // danger & combat
    DANGEROUS_TERRAIN(Priority.CRITICAL, 30, true, false, PersonalityProfile.LineCategory.COMBAT, EmotionState.Emotion.CONCERNED, 0.6),
    HOSTILE_DETECTED(Priority.ROUTINE, 25, false, false, PersonalityProfile.LineCategory.COMBAT, EmotionState.Emotion.CONCERNED, 0.5),
    /**
     * CRITICAL types are never LLM-rendered and skip duplicate suppression. With the default
     * limits they may still speak while up to 8 lines were said in the last minute, since the cap
     * is 6 plus 3.
     */
    OWNER_ATTACKED(Priority.CRITICAL, 15, true, false, PersonalityProfile.LineCategory.COMBAT, EmotionState.Emotion.CONCERNED, 0.8),
    COMPANION_DAMAGED(Priority.IMPORTANT, 20, false, false, PersonalityProfile.LineCategory.COMBAT, EmotionState.Emotion.CONCERNED, 0.5),
    LOW_HEALTH_RETREAT(Priority.CRITICAL, 30, true, false, PersonalityProfile.LineCategory.COMBAT, EmotionState.Emotion.CONCERNED, 0.9),
    SKILL_USED(Priority.ROUTINE, 20, false, false, PersonalityProfile.LineCategory.COMBAT, EmotionState.Emotion.CALM, 0.0),
    SKILL_UNAVAILABLE(Priority.IMPORTANT, 20, true, false, PersonalityProfile.LineCategory.FAILURE, EmotionState.Emotion.FRUSTRATED, 0.3),

    // completion & management
    TASK_MILESTONE(Priority.ROUTINE, 30, false, false, PersonalityProfile.LineCategory.MINING, EmotionState.Emotion.SATISFIED, 0.2),
    /**
     * A cooldown of 0 only blocks if the clock runs backwards. Because this type is IMPORTANT, a
     * stale LLM reply falls back to a template instead of being dropped.
     */
    TASK_COMPLETED(Priority.IMPORTANT, 0, true, true, PersonalityProfile.LineCategory.SUCCESS, EmotionState.Emotion.SATISFIED, 0.6),
    TASK_FAILED(Priority.IMPORTANT, 0, true, true, PersonalityProfile.LineCategory.FAILURE, EmotionState.Emotion.FRUSTRATED, 0.6),
    RETURNING_TO_OWNER(Priority.ROUTINE, 30, false, false, PersonalityProfile.LineCategory.ACKNOWLEDGE, EmotionState.Emotion.CALM, 0.0),
    RETURNED_TO_OWNER(Priority.ROUTINE, 30, false, false, PersonalityProfile.LineCategory.SUCCESS, EmotionState.Emotion.SATISFIED, 0.2),

    // rare finds and easter eggs
    RARE_DISCOVERY(Priority.IMPORTANT, 60, false, true, PersonalityProfile.LineCategory.DISCOVERY, EmotionState.Emotion.EXCITED, 0.9),
    EASTER_EGG(Priority.ROUTINE, 300, false, true, PersonalityProfile.LineCategory.EASTER_EGG, EmotionState.Emotion.CURIOUS, 0.6),

    // backend & reconnect
    BACKEND_UNAVAILABLE(Priority.IMPORTANT, 300, true, false, PersonalityProfile.LineCategory.FAILURE, EmotionState.Emotion.CALM, 0.0),
    /**
     * Its 600 seconds become a 600000 ms cooldown, and because silentAllowed is false, a SILENT
     * personality never says it.
     */
    OWNER_RECONNECTED(Priority.IMPORTANT, 600, false, true, PersonalityProfile.LineCategory.GREETING, EmotionState.Emotion.SATISFIED, 0.4),

    // idle small talk
    IDLE(Priority.IDLE, 300, false, true, PersonalityProfile.LineCategory.IDLE, EmotionState.Emotion.CALM, 0.0),

    // an answer to something the player typed
    REPLY(Priority.DIRECT, 0, true, false, PersonalityProfile.LineCategory.ACKNOWLEDGE, EmotionState.Emotion.CALM, 0.0);

    /** Ordered from most to least urgent: a lower ordinal may preempt a higher one. */
    public enum Priority { CRITICAL, DIRECT, IMPORTANT, ROUTINE, IDLE }

    /**
     * A lower ordinal is more urgent. A pending LLM turn is cancelled when a new event of equal or
     * greater urgency starts its own LLM turn.
     */
    public final Priority priority;
    /**
     * This is multiplied by 1000L and compared with the time since this type was last reserved or
     * recorded; for example, 45 blocks a repeat for 45000 ms.
     */
    public final int cooldownSeconds;
    /**
     * This is only consulted when the speech level is SILENT; IDLE lines are refused for SILENT
     * and RESERVED levels regardless of it.
     */
    public final boolean silentAllowed;
    /**
     * This only takes effect when LLM dialogue is enabled, a service is available and the priority
     * is not CRITICAL; otherwise the template renderer is used.
     */
    public final boolean llmRendered;
    public final PersonalityProfile.LineCategory category;
    public final EmotionState.Emotion emotion;
    /**
     * This is passed with emotion and the profile's expressiveness to the stimulate call, which
     * runs even when the gate then suppresses the line.
     */
    public final double emotionStrength;

    DialogueEventType(Priority priority, int cooldownSeconds, boolean silentAllowed, boolean llmRendered,
                      PersonalityProfile.LineCategory category, EmotionState.Emotion emotion, double emotionStrength) {
        this.priority = priority;
        this.cooldownSeconds = cooldownSeconds;
        this.silentAllowed = silentAllowed;
        this.llmRendered = llmRendered;
        this.category = category;
        this.emotion = emotion;
        this.emotionStrength = emotionStrength;
    }
}
