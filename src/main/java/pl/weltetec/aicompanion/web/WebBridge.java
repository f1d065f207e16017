/*
 * Keeps a web panel in step with the server's companions by running a repeating cycle on one
 * daemon worker thread. Each cycle reads live game state on the server thread and posts it as a
 * snapshot. It then fetches the site's pending changes and applies each one on the server thread.
 * Each applied change is acknowledged with its result. start() must be called before anything is
 * sent, and stop() ends the worker. status() reads the volatile fields that the worker writes. The
 * bearer secret is read again from the environment or a file for each request.
 */
package pl.weltetec.aicompanion.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.command.CompanionService;
import pl.weltetec.aicompanion.config.AiCompanionConfig;
import pl.weltetec.aicompanion.dialogue.DialogueHistory;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.entity.CompanionSkins;
import pl.weltetec.aicompanion.personality.PersonalityContext;
import pl.weltetec.aicompanion.personality.PersonalityProfile;
import pl.weltetec.aicompanion.storage.CompanionIndex;

/**
 * Two-way link to a web panel. Each cycle the mod (a) pushes a full snapshot of every
 * known companion to the site and (b) pulls pending changes made on the website
 * (set personality / override / skin / mode / clear memory), applying them on the server
 * thread and acknowledging the result.
 *
 * <p>Stays idle unless {@code web.enabled} is set and a secret is present. Cycle failures
 * are recorded for {@link #status()} and never propagate.
 */
public final class WebBridge {
    /**
     * Non-null only while the bridge runs; status() uses this to report "off", and start/stop
     * replace it under the class lock.
     */
    private static ScheduledExecutorService executor;
    /**
     * Created by start() and used by post() and get(); stop() leaves it in place.
     */
    private static HttpClient http;
    /** Last sync error (set on the worker thread). */
    private static volatile String lastError = "";
    /**
     * Epoch millis of the last cycle that completed every step.
     */
    private static volatile long lastOkAt; // 0 = never

    private WebBridge() {
    }

    /**
     * Calls stop() first, so a second start replaces the old worker rather than adding one. If the
     * bridge is disabled or has no secret, start returns with executor null, and status() shows
     * "off".
     */
    public static synchronized void start(MinecraftServer server) {
        stop();
        if (!AiCompanionConfig.WEB_ENABLED.get()) {
            return;
        }
        if (secret().isEmpty()) {
            AiCompanionMod.LOGGER.warn("Web bridge enabled but no secret found (web.secret_env / web.secret_file); bridge stays off");
            return;
        }
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // A daemon thread, so the worker does not keep the JVM alive at shutdown.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ai-companion-web");
            t.setDaemon(true);
            return t;
        });
        int period = AiCompanionConfig.WEB_POLL_SECONDS.get();
        // The first cycle runs 20 s after start. Each later cycle starts `period` seconds after
        // the previous one finishes, so slow HTTP calls never overlap cycles.
        executor.scheduleWithFixedDelay(() -> cycle(server), 20, period, TimeUnit.SECONDS);
        AiCompanionMod.LOGGER.info("Web bridge started ({}s interval)", period);
    }

    public static synchronized void stop() {
        if (executor != null) {
            // Interrupts a cycle in progress. The blocked HTTP or wait call then throws, and
            // cycle() records that as lastError.
            executor.shutdownNow();
        }
        executor = null;
    }

    /** Human-readable status of the bridge. */
    public static String status() {
        if (executor == null) {
            return "off";
        }
        // Example: a sync that succeeded 45000 ms ago gives "ok, last sync 45s ago". A success
        // clears lastError, so an error suffix appears only after a later cycle failed.
        return lastOkAt == 0
                ? "starting" + (lastError.isEmpty() ? "" : " (" + lastError + ")")
                : "ok, last sync " + (System.currentTimeMillis() - lastOkAt) / 1000 + "s ago"
                        + (lastError.isEmpty() ? "" : ", last error: " + lastError);
    }

    /**
     * The environment variable named by the config wins if it is set and non-blank. Otherwise the
     * secret comes from a regular file under 4096 bytes. A missing, oversized or unreadable file,
     * or one holding only whitespace, yields "", which start() treats as no secret.
     */
    static String secret() {
        String env = AiCompanionConfig.WEB_SECRET_ENV.get().trim();
        if (!env.isEmpty()) {
            String v = System.getenv(env);
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        String file = AiCompanionConfig.WEB_SECRET_FILE.get().trim();
        if (!file.isEmpty()) {
            try {
                Path p = Path.of(file);
                if (Files.isRegularFile(p) && Files.size(p) < 4096) {
                    return Files.readString(p, StandardCharsets.UTF_8).trim();
                }
            } catch (IOException | RuntimeException ignored) {
                // fall through to empty
            }
        }
        return "";
    }

    /**
     * Any exception ends the cycle at that point. Changes not yet acknowledged are simply fetched
     * again next time. lastOkAt moves only when the snapshot, the fetch and every acknowledgement
     * succeed.
     */
    private static void cycle(MinecraftServer server) {
        try {
            JsonObject snapshot = onServerThread(server, () -> buildSnapshot(server));
            post("/api/internal/ai-companion/snapshot", snapshot);

            JsonObject resp = get("/api/internal/ai-companion/changes");
            // A response without a "changes" array is treated as no pending changes.
            JsonArray changes = resp.has("changes") && resp.get("changes").isJsonArray()
                    ? resp.getAsJsonArray("changes") : new JsonArray();
            int n = 0;
            for (JsonElement el : changes) {
                // Example: with 25 pending changes, only the first 20 are handled this cycle. A
                // non-object element stops the loop, and the elements after it wait for a later
                // cycle.
                if (++n > 20 || !el.isJsonObject()) {
                    break; // bound work per cycle
                }
                JsonObject ch = el.getAsJsonObject();
                // A missing or non-positive id is skipped without an acknowledgement. An id that
                // is not a number throws and ends the cycle.
                long id = ch.has("id") ? ch.get("id").getAsLong() : -1;
                if (id <= 0) {
                    continue;
                }
                Optional<String> result = onServerThread(server, () -> apply(server, ch));
                // null means the companion is not loaded, so no acknowledgement is sent and the
                // site keeps the change pending.
                if (result == null) {
                    continue; // companion not loaded — stay pending
                }
                JsonObject body = new JsonObject();
                body.addProperty("status", result.isEmpty() ? "done" : "failed");
                // The failure reason is cut to at most 120 characters.
                result.ifPresent(r -> body.addProperty("reason", r.length() > 120 ? r.substring(0, 120) : r));
                post("/api/internal/ai-companion/changes/" + id, body);
            }
            lastOkAt = System.currentTimeMillis();
            lastError = "";
        } catch (Exception e) {
            // Whitespace collapsed, 160-char cap.
            lastError = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage().replaceAll("\\s+", " "));
            if (lastError.length() > 160) {
                lastError = lastError.substring(0, 160);
            }
        }
    }

    /**
     * Game state is read and changed only on the server thread. The worker queues the work with
     * server.execute and blocks for up to 10 s. A timeout throws TimeoutException, and an
     * exception inside the work arrives wrapped in ExecutionException. Either one ends the cycle.
     */
    private static <T> T onServerThread(MinecraftServer server, Supplier<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        server.execute(() -> {
            try {
                f.complete(work.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    /** Builds the JSON snapshot on the server thread (reads entity/brain state). */
    static JsonObject buildSnapshot(MinecraftServer server) {
        JsonObject o = new JsonObject();
        // A format version for the snapshot, plus the time it was built.
        o.addProperty("v", 1);
        o.addProperty("at", System.currentTimeMillis());

        JsonArray personalities = new JsonArray();
        for (PersonalityProfile p : AiCompanionMod.personalities().all().values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", p.id());
            j.addProperty("name", p.displayName());
            j.addProperty("description", p.description());
            j.addProperty("language", p.language());
            j.addProperty("speech", p.speechLevel().name());
            j.addProperty("combat", p.combatBehavior().name());
            personalities.add(j);
        }
        o.add("personalities", personalities);

        JsonArray skins = new JsonArray();
        CompanionSkins.IDS.forEach(skins::add);
        o.add("skins", skins);

        JsonArray companions = new JsonArray();
        CompanionIndex index = CompanionIndex.get(server);
        // Each indexed owner gives one entry. A loaded companion adds live brain and entity state.
        // An unloaded one carries only index data plus any name found in its saved data.
        for (Map.Entry<UUID, CompanionIndex.Entry> en : index.all().entrySet()) {
            UUID owner = en.getKey();
            CompanionIndex.Entry e = en.getValue();
            JsonObject c = new JsonObject();
            c.addProperty("owner", owner.toString());
            c.addProperty("status", e.status.name());
            c.addProperty("dim", e.dimension);
            CompanionEntity ent = CompanionService.findLoaded(server, owner);
            c.addProperty("loaded", ent != null);
            if (ent != null) {
                CompanionBrain b = ent.brain();
                PersonalityContext pc = b.personality();
                c.addProperty("name", pc.profile().displayName());
                c.addProperty("personality", b.personalityId());
                JsonObject ov = new JsonObject();
                b.overrides().asMap().forEach(ov::addProperty);
                c.add("overrides", ov);
                c.addProperty("skin", ent.getSkin());
                c.addProperty("mode", b.mode().name());
                c.addProperty("mood", pc.emotion().describe());
                c.addProperty("health", Math.round(ent.getHealth()));
                c.addProperty("maxHealth", Math.round(ent.getMaxHealth()));
                c.addProperty("mana", Math.round(b.mana().current()));
                c.addProperty("maxMana", Math.round(b.mana().max()));
                // A task appears as "description [state] progress", and an idle companion sends
                // "".
                c.addProperty("task", b.tasks().current()
                        .map(t -> t.describe() + " [" + t.state() + "] " + t.progress()).orElse(""));
                // Replaces the indexed dimension with the entity's current one.
                c.addProperty("dim", ent.level().dimension().location().toString());
                JsonArray lines = new JsonArray();
                // Only the six most recent dialogue lines are sent.
                for (DialogueHistory.Line l : b.dialogue().history().recent(6)) {
                    JsonObject line = new JsonObject();
                    line.addProperty("who", l.speaker());
                    line.addProperty("text", l.text());
                    line.addProperty("at", l.timeMs());
                    lines.add(line);
                }
                c.add("lines", lines);
            } else if (e.snapshot.contains("CustomName")) {
                // Strips quotes, braces and "text:" from the stored name. Example: {text:"Ava"}
                // becomes Ava.
                c.addProperty("name", e.snapshot.getString("CustomName").replaceAll("[\"{}]|text:", ""));
            }
            companions.add(c);
        }
        o.add("companions", companions);
        return o;
    }

    /**
     * Applies one pending change on the server thread. Returns empty on success, a reason on
     * failure, or null when the companion is not loaded.
     */
    static Optional<String> apply(MinecraftServer server, JsonObject ch) {
        UUID owner;
        try {
            // A missing "owner" makes ch.get return null, and the resulting NullPointerException
            // also yields "bad owner".
            owner = UUID.fromString(ch.get("owner").getAsString());
        } catch (RuntimeException e) {
            return Optional.of("bad owner");
        }
        String kind = str(ch, "kind");
        String value = str(ch, "value");
        CompanionEntity c = CompanionService.findLoaded(server, owner);
        if (c == null) {
            return null; // not loaded right now; leave pending, retry next cycle
        }
        CompanionBrain b = c.brain();
        // A missing or non-string kind becomes "" and falls to the default branch.
        switch (kind) {
            case "personality" -> {
                // The id is checked against the personality registry before the brain switches to
                // it.
                if (AiCompanionMod.personalities().get(value).isEmpty()) {
                    return Optional.of("unknown personality");
                }
                b.setPersonality(value);
            }
            case "override" -> {
                // set() returns a reason when the key or value is rejected, and that reason is
                // sent to the site as is. On success, the custom name is reset to the profile's
                // display name.
                Optional<String> err = b.overrides().set(str(ch, "key"), value);
                if (err.isPresent()) {
                    return err;
                }
                c.setCustomName(Component.literal(b.personality().profile().displayName()));
            }
            case "reset_overrides" -> {
                b.overrides().clear();
                c.setCustomName(Component.literal(b.personality().profile().displayName()));
            }
            case "skin" -> {
                if (!CompanionSkins.isValid(value)) {
                    return Optional.of("unknown skin");
                }
                c.setSkin(value);
            }
            case "mode" -> {
                CompanionBrain.Mode m;
                try {
                    // Upper-casing makes the match case-insensitive. Locale.ROOT keeps the casing
                    // from depending on the server locale, for example Turkish dotted i.
                    m = CompanionBrain.Mode.valueOf(value.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    return Optional.of("unknown mode");
                }
                // The companion's current activity is stopped before the mode switches.
                b.stopAll("mode change from web");
                b.setMode(m);
            }
            case "memory_clear" -> {
                // Clears both long-term memory and the recent dialogue lines that the snapshot
                // reports.
                b.memory().clear();
                b.dialogue().history().clear();
            }
            default -> {
                return Optional.of("unknown change kind");
            }
        }
        AiCompanionMod.LOGGER.info("Web change applied for {}: {}", owner, kind);
        return Optional.empty();
    }

    private static String str(JsonObject o, String k) {
        // Missing keys, JSON null, objects and arrays all give "". Numbers and booleans give their
        // text form.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString().trim() : "";
    }

    private static String base() {
        String u = AiCompanionConfig.WEB_URL.get().trim();
        // Only one trailing slash is removed, so joining with the paths that start with "/" does
        // not double the slash.
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    /**
     * The response body is ignored. Only the status code decides success.
     */
    private static void post(String path, JsonObject body) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + secret())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Example: 200 and 409 return normally, while 404 or 500 throws IOException and ends the
        // cycle.
        if (r.statusCode() >= 400 && r.statusCode() != 409) {
            throw new IOException("HTTP " + r.statusCode() + " for " + path);
        }
    }

    private static JsonObject get(String path) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + secret())
                .GET()
                .build();
        HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() >= 400) {
            throw new IOException("HTTP " + r.statusCode() + " for " + path);
        }
        // A body that is not a JSON object throws, and cycle() records that like any other
        // failure.
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
