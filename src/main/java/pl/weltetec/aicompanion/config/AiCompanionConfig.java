/*
 * Declares every server-side setting of the companion mod as one NeoForge ModConfigSpec, built in
 * a static initializer that defines each entry inside a named section with a default and, for
 * numbers, an allowed range. Each entry's handle is kept in a public static final field that other
 * code reads with get() at the moment it needs the value. Two helpers, llmConfig() and
 * planLimits(), read a group of handles at call time and pack the current values into one
 * LlmConfig or PlanLimits object. Because values are read on each call, a snapshot reflects the
 * config as loaded when it is taken, not when the class was initialised.
 */
package pl.weltetec.aicompanion.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import pl.weltetec.aicompanion.llm.LlmConfig;
import pl.weltetec.aicompanion.plan.PlanLimits;
import pl.weltetec.aicompanion.plan.RiskPolicy;

/**
 * All server-side tunables. The LLM controls plans and dialogue only.
 */
@SuppressWarnings("deprecation")
public final class AiCompanionConfig {

    /**
     * Assigned last in the static block, after every entry below has been defined, so the built
     * spec covers all of them.
     */
    public static final ModConfigSpec SPEC;

    // LLM backend -------------------------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<String> PROVIDER;
    public static final ModConfigSpec.ConfigValue<String> BASE_URL;
    public static final ModConfigSpec.ConfigValue<String> MODEL;
    public static final ModConfigSpec.ConfigValue<String> API_KEY_ENV;
    /**
     * Stays within 1000 to 180000 ms, so the timeout handed to LlmConfig lies between one second
     * and three minutes.
     */
    public static final ModConfigSpec.IntValue TIMEOUT_MS;
    public static final ModConfigSpec.IntValue MAX_OUTPUT_TOKENS;
    public static final ModConfigSpec.DoubleValue TEMPERATURE;
    public static final ModConfigSpec.ConfigValue<String> THINKING_LEVEL;
    public static final ModConfigSpec.IntValue MAX_RETRIES;
    public static final ModConfigSpec.IntValue MAX_REQUESTS_PER_MINUTE;
    public static final ModConfigSpec.IntValue MAX_CONCURRENT;
    public static final ModConfigSpec.IntValue CIRCUIT_FAILURES;
    /**
     * Kept in seconds here; llmConfig() converts it to milliseconds before LlmConfig sees it.
     */
    public static final ModConfigSpec.IntValue CIRCUIT_OPEN_SECONDS;
    public static final ModConfigSpec.IntValue MAX_PROMPT_CHARS;
    public static final ModConfigSpec.IntValue MAX_RESPONSE_CHARS;
    public static final ModConfigSpec.BooleanValue JSON_MODE;
    public static final ModConfigSpec.BooleanValue DIAGNOSTIC_LOGGING;
    /**
     * This value and the two below it are not part of llmConfig(); code that needs them reads
     * these handles directly.
     */
    public static final ModConfigSpec.IntValue PLAN_COOLDOWN_MS;
    public static final ModConfigSpec.IntValue MAX_INSPECT_ROUNDS;
    public static final ModConfigSpec.IntValue MAX_REPLANS;

    // Companion behavior ------------------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_PERSONALITY;
    public static final ModConfigSpec.ConfigValue<String> CHAT_PREFIX;
    public static final ModConfigSpec.BooleanValue ALLOW_SHARED_COMMANDS;
    public static final ModConfigSpec.DoubleValue FOLLOW_START_DISTANCE;
    public static final ModConfigSpec.DoubleValue FOLLOW_STOP_DISTANCE;
    public static final ModConfigSpec.IntValue TELEPORT_DISTANCE;
    public static final ModConfigSpec.IntValue TELEPORT_COOLDOWN_SECONDS;
    public static final ModConfigSpec.BooleanValue RECALL_ACROSS_DIMENSIONS;
    public static final ModConfigSpec.IntValue SUMMON_COOLDOWN_SECONDS;

    // Safety bounds -----------------------------------------------------------------------
    public static final ModConfigSpec.IntValue MAX_STEPS;
    public static final ModConfigSpec.IntValue MAX_QUANTITY;
    public static final ModConfigSpec.IntValue DEFAULT_QUANTITY;
    public static final ModConfigSpec.IntValue MAX_RADIUS;
    public static final ModConfigSpec.IntValue DEFAULT_RADIUS;
    public static final ModConfigSpec.IntValue MAX_TASK_SECONDS;
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_RISK;

    // Mining ------------------------------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_RESOURCES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FORBIDDEN_BLOCKS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIG_THROUGH;
    public static final ModConfigSpec.IntValue SCAN_BLOCKS_PER_TICK;
    public static final ModConfigSpec.IntValue MAX_DIG_BLOCKS;
    public static final ModConfigSpec.IntValue TOOL_MIN_DURABILITY;
    public static final ModConfigSpec.BooleanValue REQUIRE_OWNER_ONLINE_TO_MINE;

    // Combat ------------------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue AUTO_DEFEND;
    public static final ModConfigSpec.IntValue HOSTILE_SCAN_RADIUS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NEVER_ATTACK;

    // Skills ------------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue MANA_MAX;
    public static final ModConfigSpec.DoubleValue MANA_REGEN;
    public static final ModConfigSpec.IntValue MAX_CASTS_PER_MINUTE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_SKILLS;
    public static final ModConfigSpec.ConfigValue<String> SUMMON_ENTITY;
    public static final ModConfigSpec.IntValue SUMMON_LIFETIME_SECONDS;
    public static final ModConfigSpec.BooleanValue LIGHTNING_VISUAL_ONLY;
    public static final ModConfigSpec.BooleanValue IRONS_SPELLS_INTEGRATION;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> IRONS_SPELL_MAP;
    public static final ModConfigSpec.IntValue IRONS_SPELL_LEVEL;

    // Dialogue ----------------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue LLM_DIALOGUE;
    public static final ModConfigSpec.IntValue MAX_LINES_PER_MINUTE;
    public static final ModConfigSpec.BooleanValue IDLE_CHATTER;
    public static final ModConfigSpec.IntValue IDLE_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue SPEECH_RADIUS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_WORDS;

    // Web bridge --------------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue WEB_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> WEB_URL;
    public static final ModConfigSpec.ConfigValue<String> WEB_SECRET_ENV;
    public static final ModConfigSpec.ConfigValue<String> WEB_SECRET_FILE;
    public static final ModConfigSpec.IntValue WEB_POLL_SECONDS;

    static {
        // One builder collects every entry; each push opens a section and its matching pop closes
        // it, so keys end up nested, for example provider becomes llm.provider, and a missing pop
        // would nest every later section inside the previous one.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // A comment called right before push attaches to the section itself, not to the first
        // entry inside it.
        b.comment("LLM backend. The model plans and talks; it never executes code or commands.")
                .push("llm");
        // Stored as free text with no validator; llmConfig() passes it untrimmed to
        // ProviderType.parse, so the name is interpreted there rather than checked here.
        PROVIDER = b.comment("NONE, OLLAMA, OPENAI_COMPATIBLE or GEMINI. NONE = rule-based fallback only.")
                .define("provider", "OLLAMA");
        // Only the string is stored; llmConfig() trims surrounding whitespace before handing it
        // on.
        BASE_URL = b.comment("OLLAMA: http://host:11434 | OPENAI_COMPATIBLE: http://host:port/v1 | "
                        + "GEMINI: https://generativelanguage.googleapis.com/v1beta "
                        + "(or a trusted proxy exposing the same API)")
                .define("base_url", "http://localhost:11434");
        MODEL = b.comment("Model id, e.g. qwen2.5:7b-instruct (Ollama) or gemini-3.8-flash (Gemini API).")
                .define("model", "qwen2.5:7b-instruct");
        // llmConfig() trims this name before passing it on, so spaces around it in the file do not
        // reach LlmConfig.
        API_KEY_ENV = b.comment("NAME of the environment variable holding the API key (e.g. GEMINI_API_KEY). "
                        + "Never put the key itself here. Empty = no key.")
                .define("api_key_env", "");
        TIMEOUT_MS = b.defineInRange("timeout_ms", 30000, 1000, 180000);
        MAX_OUTPUT_TOKENS = b.defineInRange("max_output_tokens", 1024, 64, 8192);
        TEMPERATURE = b.defineInRange("temperature", 0.4, 0.0, 2.0);
        // Trimmed in llmConfig(), so a value made only of spaces reaches LlmConfig as the empty
        // string.
        THINKING_LEVEL = b.comment("Gemini 3 thinking level: low, medium, high (gemini-3.8-flash rejects minimal). "
                        + "Empty = backend default.")
                .define("thinking_level", "low");
        // Zero is inside the range; the value goes into LlmConfig unchanged.
        MAX_RETRIES = b.defineInRange("max_retries", 1, 0, 5);
        MAX_REQUESTS_PER_MINUTE = b.comment("Server-wide cap on backend calls per minute.")
                .defineInRange("max_requests_per_minute", 30, 1, 600);
        // The key in the file is max_concurrent_requests, not the field name, so search the config
        // by key when editing.
        MAX_CONCURRENT = b.defineInRange("max_concurrent_requests", 2, 1, 8);
        // Stored under the key circuit_failure_threshold; the range of 1 to 50 means at least one
        // failure is always needed before the circuit opens.
        CIRCUIT_FAILURES = b.comment("Consecutive backend failures before the circuit opens (LLM paused, rule-based mode).")
                .defineInRange("circuit_failure_threshold", 3, 1, 50);
        // Read in seconds and multiplied by 1000 in llmConfig(): the default 60 becomes 60000 ms,
        // and the top of the range, 3600, becomes 3600000, well inside int range.
        CIRCUIT_OPEN_SECONDS = b.defineInRange("circuit_open_seconds", 60, 5, 3600);
        // The prompt cap ranges from 2000 to 200000 characters and the response cap on the next
        // line from 500 to 100000; both go into LlmConfig as they are.
        MAX_PROMPT_CHARS = b.defineInRange("max_prompt_chars", 16000, 2000, 200000);
        MAX_RESPONSE_CHARS = b.defineInRange("max_response_chars", 8000, 500, 100000);
        JSON_MODE = b.comment("Ask the backend for JSON output where supported (responses are validated regardless).")
                .define("json_mode", true);
        DIAGNOSTIC_LOGGING = b.comment("Log latency/token counts per call (never prompts, never keys).")
                .define("diagnostic_logging", false);
        // Zero is allowed here, so the range also permits planning calls with no enforced gap.
        PLAN_COOLDOWN_MS = b.comment("Minimum time between planning calls for one companion.")
                .defineInRange("plan_cooldown_ms", 1500, 0, 60000);
        MAX_INSPECT_ROUNDS = b.comment("Max read-only tool rounds before the model must decide.")
                .defineInRange("max_inspect_rounds", 2, 0, 5);
        MAX_REPLANS = b.comment("Max automatic re-plans after a failed task (per instruction).")
                .defineInRange("max_replans", 1, 0, 3);
        // Closes the llm section; entries defined after this line no longer carry the llm prefix.
        b.pop();

        // The companion section gets no section comment, only per-entry ones.
        b.push("companion");
        DEFAULT_PERSONALITY = b.define("default_personality", "sage");
        CHAT_PREFIX = b.comment("Chat messages starting with this prefix (or with the companion's name) are sent to your companion. "
                        + "Empty disables chat capture.")
                .define("chat_prefix", "@");
        ALLOW_SHARED_COMMANDS = b.comment("If false, only the owner can talk to / command a companion. "
                        + "If true, players added with /companion share can too.")
                .define("allow_shared_commands", true);
        // The start and stop ranges are checked separately; with the defaults the stop distance of
        // 3.0 sits below the start distance of 6.0, a three-block gap.
        FOLLOW_START_DISTANCE = b.defineInRange("follow_start_distance", 6.0, 2.0, 32.0);
        FOLLOW_STOP_DISTANCE = b.defineInRange("follow_stop_distance", 3.0, 1.0, 16.0);
        TELEPORT_DISTANCE = b.comment("Emergency teleport to the owner when farther than this (same dimension, safe spot only). "
                        + "0 disables.")
                .defineInRange("teleport_distance", 40, 0, 256);
        // The minimum here is 1 second, while the summon cooldown below allows 0.
        TELEPORT_COOLDOWN_SECONDS = b.defineInRange("teleport_cooldown_seconds", 15, 1, 600);
        RECALL_ACROSS_DIMENSIONS = b.comment("Allow /companion summon to recall a companion from another dimension "
                        + "(it is re-created next to you; never walks through portals).")
                .define("recall_across_dimensions", true);
        SUMMON_COOLDOWN_SECONDS = b.defineInRange("summon_cooldown_seconds", 10, 0, 3600);
        b.pop();

        // Every entry in limits is also read by planLimits(), which builds the PlanLimits snapshot
        // from them.
        b.comment("Hard bounds on every plan, whatever the model asks for.").push("limits");
        MAX_STEPS = b.defineInRange("max_steps", 4, 1, 8);
        MAX_QUANTITY = b.defineInRange("max_quantity", 64, 1, 256);
        // The range goes up to 64 regardless of max_quantity, so a lowered max_quantity can fall
        // below this default; planLimits() handles that with Math.min.
        DEFAULT_QUANTITY = b.defineInRange("default_quantity", 8, 1, 64);
        MAX_RADIUS = b.defineInRange("max_radius", 48, 8, 96);
        // Both radius entries share the range 8 to 96, so the default can exceed the maximum;
        // planLimits() clamps it the same way.
        DEFAULT_RADIUS = b.defineInRange("default_radius", 24, 8, 96);
        MAX_TASK_SECONDS = b.defineInRange("max_task_seconds", 600, 30, 3600);
        // Plain text with no validator; planLimits() hands it to RiskPolicy.parse together with
        // RiskPolicy.CAUTIOUS.
        DEFAULT_RISK = b.comment("CAUTIOUS, NORMAL or BOLD").define("default_risk", "CAUTIOUS");
        b.pop();

        b.push("mining");
        // The validator only requires each element to be a non-blank String, so the
        // 'id=alias|alias' layout is not checked here; the () -> "" supplier gives the value used
        // for a newly added element.
        ALLOWED_RESOURCES = b.comment("Resources the companion may be asked to mine: '<block id or #tag>=alias|alias'. "
                        + "Modded ores work through tags like #c:ores/osmium. Only loaded chunks are scanned.")
                .defineListAllowEmpty("allowed_resources", List.of(
                        "#c:ores/coal=coal|wegiel|węgiel|wegl|węgl",
                        "#c:ores/iron=iron|zelazo|żelazo|zelaz|żelaz",
                        "#c:ores/copper=copper|miedz|miedź",
                        "#c:ores/gold=gold|zloto|złoto|zlot|złot",
                        "#c:ores/redstone=redstone|czerwony kamien",
                        "#c:ores/lapis=lapis|lazuryt",
                        "#c:ores/diamond=diamond|diamonds|diament",
                        "#c:ores/emerald=emerald|szmaragd",
                        "#c:ores/quartz=quartz|kwarc",
                        "#c:ores/tin=tin|cyna|cyn",
                        "#c:ores/osmium=osmium|osm",
                        "#c:ores/lead=lead|olow|ołów",
                        "#c:ores/uranium=uranium|uran",
                        "#c:ores/zinc=zinc|cynk",
                        "#c:ores/silver=silver|srebro|srebr",
                        "#c:ores/nickel=nickel|nikiel|nikl",
                        "#minecraft:logs=wood|logs|drewno|drewn|kłody|klody|kłod|klod"
                ), () -> "", o -> o instanceof String s && !s.isBlank());
        // Entries mix plain block ids with '#' tags; the same non-blank String check applies as
        // for allowed_resources.
        FORBIDDEN_BLOCKS = b.comment("Never broken, even if they match an allowed resource or dig-through entry.")
                .defineListAllowEmpty("forbidden_blocks", List.of(
                        "minecraft:spawner", "minecraft:trial_spawner", "minecraft:vault",
                        "minecraft:bedrock", "minecraft:budding_amethyst", "minecraft:reinforced_deepslate",
                        "minecraft:end_portal_frame",
                        "#c:chests", "#c:barrels", "#minecraft:beds", "#minecraft:doors"
                ), () -> "", o -> o instanceof String s && !s.isBlank());
        // Accepts ids and '#' tags under the same non-blank check; an empty list is allowed by
        // defineListAllowEmpty.
        DIG_THROUGH = b.comment("Blocks the companion may tunnel through to reach an ore.")
                .defineListAllowEmpty("dig_through", List.of(
                        "#minecraft:base_stone_overworld", "#minecraft:base_stone_nether", "#c:stones",
                        "#c:cobblestones", "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:gravel",
                        "minecraft:clay", "minecraft:calcite", "minecraft:smooth_basalt", "minecraft:dripstone_block"
                ), () -> "", o -> o instanceof String s && !s.isBlank());
        // Bounded from 256 to 65536 blocks per tick per companion.
        SCAN_BLOCKS_PER_TICK = b.comment("Block scan budget per tick per companion (spreads scans over ticks).")
                .defineInRange("scan_blocks_per_tick", 4096, 256, 65536);
        // Zero is inside the range.
        MAX_DIG_BLOCKS = b.comment("Max non-ore blocks dug per mining task.").defineInRange("max_dig_blocks", 96, 0, 1024);
        // The range is 0 to 100 durability points.
        TOOL_MIN_DURABILITY = b.comment("Stop using a tool when it has this little durability left (never breaks your tools).")
                .defineInRange("tool_min_durability", 5, 0, 100);
        REQUIRE_OWNER_ONLINE_TO_MINE = b.comment("Mining checks claims/protection as the owner; requires the owner online.")
                .define("require_owner_online_to_mine", true);
        b.pop();

        b.push("combat");
        // Stored under the key auto_defend_owner, not auto_defend.
        AUTO_DEFEND = b.define("auto_defend_owner", true);
        HOSTILE_SCAN_RADIUS = b.defineInRange("hostile_scan_radius", 12, 4, 32);
        // Validated like the mining lists: any non-blank String passes, whether an id or a '#'
        // tag.
        NEVER_ATTACK = b.comment("Entity ids or #tags never targeted, in addition to players, tamed animals and other companions.")
                .defineListAllowEmpty("never_attack", List.of(
                        "minecraft:villager", "minecraft:iron_golem", "minecraft:snow_golem",
                        "minecraft:wandering_trader", "minecraft:allay"
                ), () -> "", o -> o instanceof String s && !s.isBlank());
        b.pop();

        b.push("skills");
        MANA_MAX = b.defineInRange("mana_max", 100.0, 1.0, 10000.0);
        // Zero is inside the range.
        MANA_REGEN = b.comment("Mana per second.").defineInRange("mana_regen", 1.0, 0.0, 100.0);
        MAX_CASTS_PER_MINUTE = b.defineInRange("max_casts_per_minute", 6, 1, 120);
        // This validator accepts any String, including a blank one, unlike the mining and combat
        // lists, which reject blank elements.
        DISABLED_SKILLS = b.comment("Skill ids to disable, e.g. [\"lightning_strike\"].")
                .defineListAllowEmpty("disabled_skills", List.of(), () -> "", o -> o instanceof String);
        // A plain String with no validator; the id text is not checked against any registry here.
        SUMMON_ENTITY = b.comment("Entity summoned by summon_creature (must be a non-boss mob).")
                .define("summon_entity", "minecraft:wolf");
        SUMMON_LIFETIME_SECONDS = b.defineInRange("summon_lifetime_seconds", 60, 5, 600);
        LIGHTNING_VISUAL_ONLY = b.comment("If true the bolt is visual only (no fire, no block damage) and damage is applied to the target directly.")
                .define("lightning_visual_only", true);
        IRONS_SPELLS_INTEGRATION = b.comment("Use Iron's Spells 'n Spellbooks spells when that mod is installed "
                        + "(see docs/COMPATIBILITY.md).")
                .define("irons_spells_integration", true);
        // The validator only checks that an element is a String containing '=' somewhere; elements
        // without it fail validation, and the text on either side is not checked.
        IRONS_SPELL_MAP = b.comment("companion_skill=irons_spell_id. Only INSTANT spells are bridged; others are "
                        + "ignored with a log line. Avoid area spells (they can hit players).")
                .defineListAllowEmpty("irons_spell_map", List.of("arcane_bolt=irons_spellbooks:magic_missile"),
                        () -> "", o -> o instanceof String s && s.contains("="));
        // Bounded from 1 to 10.
        IRONS_SPELL_LEVEL = b.defineInRange("irons_spell_level", 3, 1, 10);
        b.pop();

        b.push("dialogue");
        LLM_DIALOGUE = b.comment("Let the model phrase event reactions (templates are always the fallback).")
                .define("llm_dialogue", true);
        MAX_LINES_PER_MINUTE = b.defineInRange("max_lines_per_minute", 6, 1, 60);
        IDLE_CHATTER = b.define("idle_chatter", true);
        IDLE_INTERVAL_SECONDS = b.defineInRange("idle_interval_seconds", 900, 60, 86400);
        // Zero is the lowest value in the range and the default.
        SPEECH_RADIUS = b.comment("Players within this radius (besides the owner) also see the companion's chat. 0 = owner only.")
                .defineInRange("speech_radius", 0, 0, 128);
        // Like disabled_skills, any String passes, blank included.
        BLOCKED_WORDS = b.comment("Lines containing these words are discarded (template used instead).")
                .defineListAllowEmpty("blocked_words", List.of(), () -> "", o -> o instanceof String);
        b.pop();

        // Entries here nest under web, so the key enabled is stored as web.enabled.
        b.comment("Optional bridge to a web configuration panel (webpanel.example). Disabled by default.").push("web");
        WEB_ENABLED = b.define("enabled", false);
        WEB_URL = b.define("url", "https://webpanel.example");
        // Stores only the variable name; the default is a fixed name, so the bridge looks at that
        // variable unless this is changed.
        WEB_SECRET_ENV = b.comment("NAME of the environment variable holding the bridge secret.")
                .define("secret_env", "AI_COMPANION_WEB_SECRET");
        // Empty by default.
        WEB_SECRET_FILE = b.comment("Alternative: path to a file containing only the secret (server-local, never committed).")
                .define("secret_file", "");
        // Bounded from 5 to 600 seconds.
        WEB_POLL_SECONDS = b.defineInRange("poll_seconds", 15, 5, 600);
        b.pop();

        // Must come after the final pop so the spec includes every section; assigning it here also
        // completes the set of static final fields.
        SPEC = b.build();
    }

    /**
     * Private and empty: the class holds only static handles and helpers, so no instance is
     * needed.
     */
    private AiCompanionConfig() {
    }

    /** Snapshot of the LLM settings. */
    public static LlmConfig llmConfig() {
        // Parsed on every call, so a provider change in the loaded config shows up in the next
        // snapshot.
        LlmConfig.ProviderType type = LlmConfig.ProviderType.parse(PROVIDER.get());
        // Arguments are positional and several share the int type, so their order must match the
        // LlmConfig constructor exactly; swapping two int settings would still compile.
        return new LlmConfig(
                type,
                BASE_URL.get().trim(),
                MODEL.get().trim(),
                API_KEY_ENV.get().trim(),
                TIMEOUT_MS.get(),
                MAX_OUTPUT_TOKENS.get(),
                TEMPERATURE.get(),
                THINKING_LEVEL.get().trim(),
                MAX_RETRIES.get(),
                MAX_REQUESTS_PER_MINUTE.get(),
                MAX_CONCURRENT.get(),
                CIRCUIT_FAILURES.get(),
                CIRCUIT_OPEN_SECONDS.get() * 1000,
                MAX_PROMPT_CHARS.get(),
                MAX_RESPONSE_CHARS.get(),
                JSON_MODE.get(),
                DIAGNOSTIC_LOGGING.get());
    }

    /** Snapshot of the plan bounds; defaults are clamped to their maximums. */
    public static PlanLimits planLimits() {
        // Positional like llmConfig(); the two Math.min calls keep each default within its
        // maximum, for example max_quantity 16 with default_quantity 32 yields a default of 16.
        // The literal 280 is fixed here and has no config entry.
        return new PlanLimits(
                MAX_STEPS.get(),
                MAX_QUANTITY.get(),
                Math.min(DEFAULT_QUANTITY.get(), MAX_QUANTITY.get()),
                MAX_RADIUS.get(),
                Math.min(DEFAULT_RADIUS.get(), MAX_RADIUS.get()),
                MAX_TASK_SECONDS.get(),
                280,
                RiskPolicy.parse(DEFAULT_RISK.get(), RiskPolicy.CAUTIOUS));
    }
}
