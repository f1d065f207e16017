// Stand-in for the loader's launcher and the dedicated server's console: starts the mod on the stand-in server.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    static {
        // A dedicated server's console shows its log at INFO. Maven's -q sets this JVM-wide property to "error", and the
        // slf4j-simple on the class path reads it too; -Dstandin.logLevel=LEVEL picks another level.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("standin.logLevel", "info"));
    }
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern NAMED_LINE = Pattern.compile("([A-Za-z0-9_]{1,16}):(.*)");
    /** The mod is constructed and its registrations run once per JVM; later starts reuse them. */
    private static IEventBus modBus;
    private static final List<ModContainer> containers = new ArrayList<>();
    private static Map<EntityType<?>, EntityRenderer<?>> renderers;
    /** As in the game, the config is loaded once per game folder; a later start in the same folder keeps it. */
    private static Path configsLoadedFor;

    private final MinecraftServer server;
    private final boolean client;
    private final Map<Entity, ResourceLocation> shownTextures = new WeakHashMap<>();
    private ServerPlayer current;
    private Thread configWatcher;
    private boolean stopped;
    private long nextTick;

    private Launcher(MinecraftServer server, boolean client) {
        this.server = server;
        this.client = client;
    }

    /** Steps 1-3 of the start: mod, config, server and events, players (default one operator named Player). */
    public static Launcher start(Path runDir, List<String> playerNames, boolean client) {
        // A real dedicated server starts with nobody online; here an empty name list still logs in
        // one player, named Player.
        return boot(runDir, playerNames.isEmpty() ? List.of("Player") : playerNames, client);
    }

    public MinecraftServer server() { return server; }

    /** The renderer registered for the entity type in client mode, or null. */
    public static EntityRenderer<?> renderer(EntityType<?> type) { return renderers == null ? null : renderers.get(type); }

    /** Runs n server ticks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            if (client) logTextures();
        }
    }

    /** One console line: "/command", "NAME: ..." (switch player first) or chat. */
    public void handleLine(String line) {
        String text = line.strip();
        Matcher m = NAMED_LINE.matcher(text);
        if (m.matches() && server.getPlayerList().getPlayerByName(m.group(1)) != null) {
            current = server.getPlayerList().getPlayerByName(m.group(1));
            text = m.group(2).strip();
        }
        if (text.isEmpty()) return;
        if (current == null) {
            LOGGER.warn("No player is online to say: {}", text);
        } else if (text.startsWith("/")) {
            command(text.substring(1).strip());
        } else if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(current, text)).isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + current.getGameProfile().getName() + "> " + text));
        }
    }

    /** Posts ServerStoppingEvent, saves and stops watching the config; runs once. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        if (configWatcher != null) configWatcher.interrupt();
        server.stopServer();
    }

    public static void main(String[] args) throws Exception {
        boolean client = false, gametest = false;
        Path runDir = Path.of("run");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                case "--gametest" -> gametest = true;
                case "--run-dir" -> runDir = Path.of(args[++i]);
                default -> names.add(args[i]);
            }
        }
        if (gametest) System.exit(runGameTests(runDir, client, Integer.getInteger("standin.tps", 100)) > 0 ? 1 : 0);
        Launcher l = start(runDir, names, client);
        // A vanilla server ticks at a fixed 20 a second; here standin.tps sets the rate, and the
        // ai_companion.selftest property raises the default to 100.
        int tps = Integer.getInteger("standin.tps", Boolean.getBoolean("ai_companion.selftest") ? 100 : 20);
        Thread loop = new Thread(() -> l.runLoop(tps), "Server thread");
        loop.start();
        Thread console = new Thread(() -> l.readConsole(), "Console");
        console.setDaemon(true);
        console.start();
        loop.join();
        l.stop();
        System.exit(0);
    }

    /** The --gametest mode: starts with no player, runs every game test at most tps ticks a second, stops; returns the failures. */
    public static int runGameTests(Path runDir, boolean client, int tps) {
        Launcher l = boot(runDir, List.of(), client);
        try {
            return GameTestRunner.runAll(l, tps);
        } finally {
            l.stop();
        }
    }

    static synchronized Launcher boot(Path runDir, List<String> playerNames, boolean client) {
        FMLPaths.setGameDir(runDir);
        if (modBus == null) {
            FMLEnvironment.dist = client ? FMLEnvironment.Dist.CLIENT : FMLEnvironment.Dist.DEDICATED_SERVER;
            constructMods();
        }
        if (client && renderers == null) registerRenderers();
        if (!runDir.equals(configsLoadedFor)) {
            for (ModContainer c : containers) for (ModConfig cfg : c.getConfigs()) loadConfig(cfg, false);
            configsLoadedFor = runDir;
        }
        MinecraftServer server = new MinecraftServer(runDir);
        Launcher launcher = new Launcher(server, client);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // In the game, RegisterCommandsEvent fires while server resources load, before
        // ServerStartingEvent; here it is posted after it.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        for (int i = 0; i < playerNames.size(); i++) {
            // Only the first name gets true here, which per the start comment makes that player an
            // operator; a real dedicated server opens no joining player by default.
            ServerPlayer p = server.getPlayerList().placeNewPlayer(playerNames.get(i), i == 0);
            if (i == 0) launcher.current = p;
        }
        launcher.watchConfig();
        return launcher;
    }

    private static void constructMods() {
        // NeoForge gives each mod container its own mod event bus; here one bus is built and
        // shared by every mod.
        modBus = BusBuilder.builder().build();
        for (String modId : modIds()) {
            ModContainer container = new ModContainer(modId);
            Class<?> modClass = findAnnotated(Mod.class).stream()
                    .filter(c -> c.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class on the class path"));
            try {
                // FML accepts several constructor shapes, for instance with a Dist parameter or
                // none; here only the (IEventBus, ModContainer) constructor is used, and any other
                // shape fails to load.
                modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct " + modClass.getName(), e.getCause() != null ? e.getCause() : e);
            }
            containers.add(container);
            LOGGER.info("Constructed mod {} ({})", modId, modClass.getName());
        }
        // NeoForge posts a RegisterEvent for every registry; here only blocks, entity types and
        // items get one, in that order.
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new EntityAttributeCreationEvent());
        // The game posts this event for each creative tab as tabs are built; here only the
        // spawn-egg tab gets it, once, and its entries are only logged.
        BuildCreativeModeTabContentsEvent tab = modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.SPAWN_EGGS));
        LOGGER.info("Creative tab {}: {}", CreativeModeTabs.SPAWN_EGGS.location(),
                tab.getEntries().stream().map(BuiltInRegistries.ITEM::getKey).toList());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void registerRenderers() {
        EntityRenderersEvent.RegisterRenderers event = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers = new HashMap<>();
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(new ModelManager());
        event.getProviders().forEach((type, provider) -> {
            renderers.put(type, ((EntityRendererProvider) provider).create(ctx));
            LOGGER.info("[client] renderer for {}: {}", BuiltInRegistries.ENTITY_TYPE.getKey(type), renderers.get(type).getClass().getName());
        });
        if (renderers.isEmpty()) LOGGER.info("[client] no entity renderers were registered");
    }

    /** Prints the texture each entity with a registered renderer is drawn with, whenever it changes. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void logTextures() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                EntityRenderer r = renderers.get(e.getType());
                if (r == null) continue;
                ResourceLocation tex = r.getTextureLocation(e);
                if (!tex.equals(shownTextures.put(e, tex))) {
                    System.out.println("[client] " + e.getName().getString() + " is drawn with " + tex);
                }
            }
        }
    }

    private static void loadConfig(ModConfig cfg, boolean reload) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(cfg.getFileName());
        for (String problem : cfg.getSpec().load(file)) LOGGER.warn("Config {}: {}", cfg.getFileName(), problem);
        LOGGER.info("{} config {}", reload ? "Reloaded" : "Loaded", file);
        modBus.post(reload ? new ModConfigEvent.Reloading(cfg) : new ModConfigEvent.Loading(cfg));
    }

    /** Polls the config files; a changed file is reloaded on the server thread. */
    private void watchConfig() {
        Map<ModConfig, String> seen = new HashMap<>();
        List<ModConfig> configs = containers.stream().flatMap(c -> c.getConfigs().stream()).toList();
        configs.forEach(c -> seen.put(c, read(c)));
        configWatcher = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // NeoForge reacts to file-system change notices; here each file is reread
                    // every 500 ms and a reload is queued only when its text differs from the last
                    // read; an unreadable file gives null and is skipped.
                    Thread.sleep(500);
                    for (ModConfig c : configs) {
                        String now = read(c);
                        if (now != null && !now.equals(seen.put(c, now))) server.execute(() -> loadConfig(c, true));
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }, "Config watcher");
        configWatcher.setDaemon(true);
        configWatcher.start();
    }

    private static String read(ModConfig c) {
        try {
            return Files.readString(FMLPaths.CONFIGDIR.get().resolve(c.getFileName()));
        } catch (Exception e) {
            return null;
        }
    }

    /** The server thread of the start: ticks at most tps times a second until the server is halted. */
    public void runLoop(int tps) {
        while (server.isRunning()) {
            try {
                tick(1);
            } catch (RuntimeException e) {
                LOGGER.error("Server tick failed", e);
            }
            pace(tps);
        }
    }

    /** Sleeps so that ticks run at most tps times a second (0 = no limit); a lag over a second is not caught up. */
    void pace(int tps) {
        if (tps <= 0) return;
        nextTick += 1_000_000_000L / tps;
        long wait = nextTick - System.nanoTime();
        if (wait < -1_000_000_000L) nextTick = System.nanoTime();
        else if (wait > 0) LockSupport.parkNanos(wait);
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null && server.isRunning(); ) {
                String l = line;
                server.execute(() -> handleLine(l));
            }
        } catch (Exception e) {
            LOGGER.error("Console failed", e);
        }
        if (!Boolean.getBoolean("ai_companion.selftest.exit")) server.halt(false);
    }

    // ---------------------------------------------------------------- host commands

    private void command(String cmd) {
        String[] a = cmd.split("\\s+");
        try {
            switch (a[0]) {
                case "give" -> give(a);
                case "setblock" -> setBlock(a);
                case "summon" -> summon(a);
                case "tp" -> teleport(a);
                case "use" -> use();
                case "sneak" -> {
                    current.setShiftKeyDown(!current.isShiftKeyDown());
                    reply("Sneaking " + (current.isShiftKeyDown() ? "on" : "off"));
                }
                case "stop" -> {
                    reply("Stopping the server");
                    server.halt(false);
                }
                default -> server.runCommand(current, cmd);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            fail("Bad arguments for /" + a[0] + ": " + e.getMessage());
        }
    }

    private void give(String[] a) {
        // Unlike vanilla /give, which takes a target first, the arguments are item then count, and
        // the item always goes to the current player.
        Item item = BuiltInRegistries.ITEM.get(id(a[1]));
        if (item == null) {
            fail("Unknown item: " + a[1]);
            return;
        }
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.getHoverName();
        boolean all = current.getInventory().add(stack);
        // Vanilla /give drops what does not fit at the player's feet; here the leftover is kept
        // back and only the added count is reported: asking for 10 with room for 6 reports 6.
        reply("Gave " + (all ? count : count - stack.getCount()) + " [" + name.getString() + "] to " + current.getGameProfile().getName());
    }

    private void setBlock(String[] a) {
        Block block = BuiltInRegistries.BLOCK.get(id(a[4]));
        if (block == null) {
            fail("Unknown block: " + a[4]);
            return;
        }
        BlockPos pos = new BlockPos((int) Math.floor(coord(a[1], current.getX())), (int) Math.floor(coord(a[2], current.getY())),
                (int) Math.floor(coord(a[3], current.getZ())));
        current.level().setBlock(pos, block.defaultBlockState(), 3);
        reply("Changed the block at " + pos.toShortString() + " to " + BuiltInRegistries.BLOCK.getKey(block));
    }

    private void summon(String[] a) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(a[1]));
        Entity e = type == null ? null : type.create(current.level());
        if (e == null) {
            fail("Unknown entity: " + a[1]);
            return;
        }
        boolean at = a.length > 4;
        e.moveTo(at ? coord(a[2], current.getX()) : current.getX(), at ? coord(a[3], current.getY()) : current.getY(),
                at ? coord(a[4], current.getZ()) : current.getZ(), 0, 0);
        // Vanilla /summon runs finalizeSpawn on a mob summoned without NBT, which gives it spawn
        // equipment and data; here the entity is added as created.
        if (current.level().addFreshEntity(e)) reply("Summoned new " + e.getName().getString());
        else fail("Unable to summon " + a[1]);
    }

    private void teleport(String[] a) {
        ServerLevel target = (ServerLevel) current.level();
        // Vanilla /tp takes no dimension argument; here a fifth word names the target level, and
        // the pitch is reset to 0.
        if (a.length > 4) {
            target = null;
            for (ServerLevel l : server.getAllLevels()) if (l.dimension().location().equals(id(a[4]))) target = l;
            if (target == null) {
                fail("Unknown dimension: " + a[4]);
                return;
            }
        }
        double x = coord(a[1], current.getX()), y = coord(a[2], current.getY()), z = coord(a[3], current.getZ());
        current.teleportTo(target, x, y, z, current.getYRot(), 0);
        reply("Teleported " + current.getGameProfile().getName() + " to " + x + ", " + y + ", " + z + " in " + target.dimension().location());
    }

    private void use() {
        Entity target = current.level().getEntitiesOfClass(Entity.class, current.getBoundingBox().inflate(4),
                        e -> e != current && e.isAlive() && e.distanceToSqr(current) <= 16)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(current))).orElse(null);
        if (target == null) {
            fail("Nothing to use within 4 blocks");
            return;
        }
        reply("Used " + current.getItemInHand(InteractionHand.MAIN_HAND).getHoverName().getString() + " on "
                + target.getName().getString() + ": " + target.interact(current, InteractionHand.MAIN_HAND));
    }

    private static ResourceLocation id(String s) {
        ResourceLocation id = ResourceLocation.tryParse(s.contains(":") ? s : "minecraft:" + s);
        if (id == null) throw new NumberFormatException("bad id " + s);
        return id;
    }

    /** A coordinate: absolute, or "~" / "~n" relative to the player's. */
    private static double coord(String s, double base) {
        if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
        return Double.parseDouble(s);
    }

    private void reply(String text) { current.sendSystemMessage(Component.literal(text)); }

    private void fail(String text) { current.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.RED)); }

    // ---------------------------------------------------------------- class path discovery

    private static List<String> modIds() {
        List<String> ids = new ArrayList<>();
        for (URL url : modFiles()) {
            try (InputStream in = url.openStream()) {
                Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<Config> mods = toml.get("mods");
                if (mods != null) for (Config mod : mods) ids.add(mod.get("modId"));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + url, e);
            }
        }
        if (ids.isEmpty()) throw new IllegalStateException("No " + MODS_TOML + " on the class path");
        return ids;
    }

    private static List<URL> modFiles() {
        try {
            List<URL> urls = new ArrayList<>();
            for (Enumeration<URL> e = Launcher.class.getClassLoader().getResources(MODS_TOML); e.hasMoreElements(); ) urls.add(e.nextElement());
            return urls;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Classes carrying the annotation, searched in the class path roots (folders or jars) that hold a mods file. */
    static List<Class<?>> findAnnotated(Class<? extends Annotation> annotation) {
        byte[] marker = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.ISO_8859_1);
        List<Class<?>> found = new ArrayList<>();
        for (URL url : modFiles()) {
            try {
                Map<String, byte[]> classes = new HashMap<>();
                if (url.getProtocol().equals("jar")) {
                    String jar = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    try (JarFile jf = new JarFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                        for (JarEntry je : java.util.Collections.list(jf.entries())) {
                            if (je.getName().endsWith(".class")) classes.put(je.getName(), jf.getInputStream(je).readAllBytes());
                        }
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                            classes.put(root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                        }
                    }
                }
                for (Map.Entry<String, byte[]> c : classes.entrySet()) {
                    if (!contains(c.getValue(), marker)) continue;
                    String name = c.getKey().substring(0, c.getKey().length() - 6).replace('/', '.');
                    Class<?> cls = Class.forName(name, false, Launcher.class.getClassLoader());
                    if (cls.isAnnotationPresent(annotation)) found.add(cls);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot scan " + url, e);
            }
        }
        found.sort(Comparator.comparing(Class::getName));
        return found;
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }
}
