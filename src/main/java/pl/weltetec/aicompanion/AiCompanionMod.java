/*
 * Entry point that wires the companion into NeoForge and holds the state shared across the mod.
 * The constructor registers the common config, registries, config listeners, the client renderer
 * (on clients only), the game-bus listeners and the built-in skills. Config loading and reloading
 * both funnel into rebuildFromConfig, which swaps the LLM service and reparses the resource
 * whitelist. Server start and stop toggle serverRunning, rebuild a closed service, attach the
 * world check to the whitelist, reload personalities and start or stop the web bridge. Other code
 * reads the shared static fields through the static accessors.
 */
package pl.weltetec.aicompanion;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

import pl.weltetec.aicompanion.command.ChatBridge;
import pl.weltetec.aicompanion.command.CompanionCommands;
import pl.weltetec.aicompanion.compat.IronsSpellsCompat;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.dialogue.DialogueTemplates;
import pl.weltetec.aicompanion.llm.LlmConfig;
import pl.weltetec.aicompanion.llm.LlmService;
import pl.weltetec.aicompanion.personality.PersonalityLoader;
import pl.weltetec.aicompanion.personality.PersonalityRegistry;
import pl.weltetec.aicompanion.plan.ResourceCatalog;
import pl.weltetec.aicompanion.registry.ModRegistries;
import pl.weltetec.aicompanion.skill.BuiltinSkills;
import pl.weltetec.aicompanion.skill.SkillRegistry;
import pl.weltetec.aicompanion.world.BlockRules;

@Mod(AiCompanionMod.MOD_ID)
public final class AiCompanionMod {
    public static final String MOD_ID = "ai_companion";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null when the provider is NONE or after a server stop, so callers of llm() must handle null;
     * volatile so other threads see the swapped instance.
     */
    private static volatile LlmService llm;
    /**
     * Starts from an empty map so resourceCatalog() returns a catalog even before the first config
     * load.
     */
    private static volatile ResourceCatalog resources = new ResourceCatalog(java.util.Map.of());
    private static final PersonalityRegistry PERSONALITIES = new PersonalityRegistry("sage");
    private static final SkillRegistry SKILLS = new SkillRegistry();
    /**
     * Loaded lazily and guarded only by the class lock taken in dialogueTemplates().
     */
    private static DialogueTemplates templates;
    /** Set between server start and stop, when the resource whitelist gets the world check. */
    private static volatile boolean serverRunning;

    public AiCompanionMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, AiCompanionConfig.SPEC);

        ModRegistries.register(modBus);
        modBus.addListener(AiCompanionMod::onConfigLoad);
        modBus.addListener(AiCompanionMod::onConfigReload);
        // The client classes are only reached on a client, so a dedicated server never loads them.
        if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
            modBus.addListener(pl.weltetec.aicompanion.client.CompanionRenderer::register);
        }

        NeoForge.EVENT_BUS.addListener(AiCompanionMod::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(AiCompanionMod::onServerStarting);
        NeoForge.EVENT_BUS.addListener(AiCompanionMod::onServerStopping);
        NeoForge.EVENT_BUS.addListener(ServerChatEvent.class, ChatBridge::onChat);
        NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent.class,
                AiCompanionMod::onEntityJoin);

        // Built-in skills are registered once here; the Iron's Spells adapter is added later, at
        // server start.
        BuiltinSkills.all().forEach(SKILLS::register);
        pl.weltetec.aicompanion.selftest.SelfTest.registerIfEnabled();
        LOGGER.info("AI Companion loaded");
    }

    public static LlmService llm() {
        return llm;
    }

    public static PersonalityRegistry personalities() {
        return PERSONALITIES;
    }

    public static SkillRegistry skills() {
        return SKILLS;
    }

    /** Current resource whitelist; world-existence applied once the server is up. */
    public static ResourceCatalog resourceCatalog() {
        return resources;
    }

    /**
     * Synchronized so that concurrent first calls load the built-in templates only once.
     */
    public static synchronized DialogueTemplates dialogueTemplates() {
        if (templates == null) templates = DialogueTemplates.loadBuiltin();
        return templates;
    }

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve(MOD_ID);
    }

    public static Path personalityDir() {
        return configDir().resolve("personalities");
    }

    private static void onConfigLoad(ModConfigEvent.Loading e) {
        // Compares the spec by identity, so loading events for other configs are ignored.
        if (e.getConfig().getSpec() == AiCompanionConfig.SPEC) rebuildFromConfig();
    }

    private static void onConfigReload(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == AiCompanionConfig.SPEC) rebuildFromConfig();
    }

    /**
     * Synchronized so a config reload and a rebuild at server start cannot interleave the swap of
     * the service and the catalog.
     */
    public static synchronized void rebuildFromConfig() {
        var cfg = AiCompanionConfig.llmConfig();
        var old = llm;
        llm = cfg.provider() == LlmConfig.ProviderType.NONE
                ? null
                : new LlmService(cfg, LlmService.createProvider(cfg));
        // The new service is published before the old one is closed, so llm() stops handing out
        // the old instance before it shuts down.
        if (old != null) old.close();
        LOGGER.info("AI Companion LLM backend: {}", cfg.provider() == LlmConfig.ProviderType.NONE
                ? "disabled (rule-based only)" : cfg.describe());

        List<String> errors = new java.util.ArrayList<>();
        // Bad entries are collected in errors instead of being thrown; they are logged as warnings
        // after the catalog is replaced.
        resources = ResourceCatalog.parse(AiCompanionConfig.ALLOWED_RESOURCES.get(), errors);
        // Reparsing yields a catalog without the world check, so it is reattached while a server
        // runs; before start, onServerStarting adds it.
        if (serverRunning) resources = resources.withWorldCheck(BlockRules::existsInWorld);
        errors.forEach(err -> LOGGER.warn("allowed_resources: {}", err));
    }

    private static void onServerStarting(ServerStartingEvent e) {
        // The service is closed when a server stops, so a later start in the same session builds
        // it again.
        if (llm == null && AiCompanionConfig.llmConfig().provider() != LlmConfig.ProviderType.NONE) rebuildFromConfig();
        // Set before the catalog is wrapped, so any config reload from here on also reattaches the
        // world check.
        serverRunning = true;
        resources = resources.withWorldCheck(BlockRules::existsInWorld);
        // Unknown entries are only logged at info level; the server still starts.
        var missing = BlockRules.unknownEntries(AiCompanionConfig.ALLOWED_RESOURCES.get());
        if (!missing.isEmpty()) LOGGER.info("Allowed resources not present in this instance (ignored): {}", missing);
        reloadPersonalities();
        // Checked on every start, so the adapter is registered only when the mod is present and
        // the integration option is on.
        if (net.neoforged.fml.ModList.get().isLoaded("irons_spellbooks")
                && AiCompanionConfig.IRONS_SPELLS_INTEGRATION.get()) {
            SKILLS.registerAdapter(IronsSpellsCompat.adapter());
        }
        pl.weltetec.aicompanion.web.WebBridge.start(e.getServer());
    }

    public static PersonalityRegistry.Report reloadPersonalities() {
        // Example files are rewritten into the examples subfolder on every reload, before the
        // registry rereads the personality folder.
        PersonalityLoader.writeExamples(personalityDir().resolve("examples"));
        var report = PERSONALITIES.reload(personalityDir());
        LOGGER.info("Personalities: {}", report.summary());
        report.errors().forEach(err -> LOGGER.warn("Personality {}: {}", err.source(), err.message()));
        report.notes().forEach(n -> LOGGER.info("Personality {}", n));
        // The report is returned so the caller can present it as well as the log.
        return report;
    }

    private static void onServerStopping(ServerStoppingEvent e) {
        pl.weltetec.aicompanion.web.WebBridge.stop();
        serverRunning = false;
        var s = llm;
        if (s != null) s.close();
        // Clearing the field after close lets onServerStarting see null and build a fresh service
        // on the next start.
        llm = null;
    }

    private static void onRegisterCommands(RegisterCommandsEvent e) {
        CompanionCommands.register(e.getDispatcher());
    }

    /** Keeps summoned entities whose expiry has passed from joining the level again. */
    private static void onEntityJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Only the server decides; client-side joins are left alone.
        if (e.getLevel().isClientSide()) return;
        var data = e.getEntity().getPersistentData();
        // A summon is refused once the game time is past its stored expiry, e.g. expiry 1000 is
        // refused at 1001 but allowed at 1000; an entity without the flag reads false and always
        // joins.
        if (data.getBoolean("ai_companion_summon")
                && e.getLevel().getGameTime() > data.getLong("ai_companion_expiry")) {
            e.setCanceled(true);
        }
    }
}
