// Stand-in for the web panel the mod's WebBridge syncs with: snapshot push, pending-change queue and acknowledgements.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Bridge endpoints (all need {@code Authorization: Bearer <secret>}):
 * POST /api/internal/ai-companion/snapshot, GET /api/internal/ai-companion/changes,
 * POST /api/internal/ai-companion/changes/{id} with {"status":"done"|"failed","reason"?}.
 * Tester endpoints (no auth, loopback only): POST /test/changes (one change object, an array, or {"changes":[...]};
 * a change without a positive numeric id gets the next free one), GET /test/changes, GET /test/snapshot, GET /test/acks.
 * A change leaves the queue when it is acked; until then every GET .../changes serves it again.
 */
public final class StubWebPanel extends StubHttpServer {

    private static final String API = "/api/internal/ai-companion/";

    private final String secret;
    private final Map<Long, JsonObject> pending = new LinkedHashMap<>();
    private final List<JsonObject> acks = new ArrayList<>();
    private JsonObject snapshot;
    private int snapshots;
    private long nextId = 1;

    private StubWebPanel(String secret) {
        this.secret = secret;
    }

    /** Starts on the loopback address; port 0 picks a free port. */
    public static StubWebPanel start(int port, String secret) throws IOException {
        if (secret == null || secret.isBlank()) throw new IllegalArgumentException("a secret is required");
        StubWebPanel panel = new StubWebPanel(secret.trim());
        panel.listen(port, "stub-web-panel");
        return panel;
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String secret = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--secret" -> secret = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (secret == null) throw new IllegalArgumentException("--secret S is required");
        StubWebPanel p = start(port, secret);
        System.out.println("StubWebPanel on http://127.0.0.1:" + p.port() + " (bridge " + API + "..., tester /test/changes|snapshot|acks)");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- in-process tester API

    /** Queues a change (a copy); a missing or non-positive id gets the next free one. Returns the id. */
    public synchronized long addChange(JsonObject change) {
        JsonObject c = change.deepCopy();
        long id = c.has("id") && c.get("id").isJsonPrimitive() && c.getAsJsonPrimitive("id").isNumber() ? c.get("id").getAsLong() : 0;
        if (id <= 0) {
            id = nextId;
            c.addProperty("id", id);
        }
        nextId = Math.max(nextId, id + 1);
        pending.put(id, c);
        return id;
    }

    /** The last snapshot pushed by the bridge (a copy), or null before the first. */
    public synchronized JsonObject snapshot() {
        return snapshot == null ? null : snapshot.deepCopy();
    }

    /** How many snapshots the bridge has pushed. */
    public synchronized int snapshotCount() {
        return snapshots;
    }

    /** Acknowledgements in arrival order: {"id":N,"status":"done"|"failed","reason"?:...}. */
    public synchronized List<JsonObject> acks() {
        return acks.stream().map(JsonObject::deepCopy).toList();
    }

    /** Changes not yet acknowledged, in queue order. */
    public synchronized List<JsonObject> pending() {
        return pending.values().stream().map(JsonObject::deepCopy).toList();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/test/")) { tester(ex, path.substring(6), method); return; }
            if (!path.startsWith(API)) { send(ex, 404, err("not found")); return; }
            if (!("Bearer " + secret).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, err("unauthorized"));
                return;
            }
            String rest = path.substring(API.length());
            if (rest.equals("snapshot")) {
                if (!method.equals("POST")) { send(ex, 405, err("use POST")); return; }
                JsonObject body = body(ex);
                if (body == null) { send(ex, 400, err("snapshot must be a JSON object")); return; }
                synchronized (this) {
                    snapshot = body;
                    snapshots++;
                }
                send(ex, 204, null);
            } else if (rest.equals("changes")) {
                if (!method.equals("GET")) { send(ex, 405, err("use GET")); return; }
                JsonObject o = new JsonObject();
                o.add("changes", array(pending()));
                send(ex, 200, o.toString());
            } else if (rest.matches("changes/\\d{1,18}")) {
                if (!method.equals("POST")) { send(ex, 405, err("use POST")); return; }
                long id = Long.parseLong(rest.substring(8));
                JsonObject body = body(ex);
                String status = body != null && body.has("status") && body.get("status").isJsonPrimitive()
                        ? body.get("status").getAsString() : "";
                if (!status.equals("done") && !status.equals("failed")) {
                    send(ex, 400, err("status must be done or failed"));
                    return;
                }
                JsonObject ack = new JsonObject();
                ack.addProperty("id", id);
                ack.addProperty("status", status);
                if (body.has("reason") && body.get("reason").isJsonPrimitive()) ack.addProperty("reason", body.get("reason").getAsString());
                boolean known;
                synchronized (this) {
                    acks.add(ack);
                    known = pending.remove(id) != null;
                }
                // An ack for a change that is not pending (unknown or already resolved) is recorded and answered 409.
                send(ex, known ? 200 : 409, known ? "{\"ok\":true}" : err("change " + id + " is not pending"));
            } else {
                send(ex, 404, err("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, err("stub failure: " + e.getClass().getSimpleName()));
        }
    }

    private void tester(HttpExchange ex, String what, String method) throws IOException {
        switch (method + " " + what) {
            case "POST changes" -> {
                JsonElement in;
                try {
                    in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    send(ex, 400, err("body must be JSON"));
                    return;
                }
                if (in.isJsonObject() && in.getAsJsonObject().has("changes")) in = in.getAsJsonObject().get("changes");
                JsonArray list = in.isJsonArray() ? in.getAsJsonArray() : new JsonArray();
                if (in.isJsonObject()) list.add(in);
                JsonArray ids = new JsonArray();
                for (JsonElement c : list) {
                    if (!c.isJsonObject()) { send(ex, 400, err("a change must be a JSON object")); return; }
                }
                for (JsonElement c : list) ids.add(addChange(c.getAsJsonObject()));
                JsonObject o = new JsonObject();
                o.add("ids", ids);
                send(ex, 200, o.toString());
            }
            case "GET changes" -> {
                JsonObject o = new JsonObject();
                o.add("changes", array(pending()));
                send(ex, 200, o.toString());
            }
            case "GET snapshot" -> {
                JsonObject s = snapshot();
                send(ex, s == null ? 404 : 200, s == null ? err("no snapshot yet") : s.toString());
            }
            case "GET acks" -> {
                JsonObject o = new JsonObject();
                o.add("acks", array(acks()));
                send(ex, 200, o.toString());
            }
            default -> send(ex, 404, err("tester endpoints: POST /test/changes, GET /test/changes|snapshot|acks"));
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static String err(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
