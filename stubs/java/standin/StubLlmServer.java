// Stand-in for a language-model server: answers the Ollama, OpenAI-compatible and Gemini chat endpoints, building each reply from the request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for a model: a planner request gets a decision JSON whose goals, resource and quantity come from
 * the player's message matched against the lists in the prompt; a dialogue request gets one line made of the
 * event's facts; a request that asks for a given JSON object gets that object. With an API key, requests that do not
 * carry it (Bearer header, or x-goog-api-key for Gemini) get 401.
 */
public final class StubLlmServer extends StubHttpServer {

    private enum Proto { OLLAMA, OPENAI, GEMINI }

    private record Prompt(String system, String user, boolean json) {}

    private final String apiKey;

    private StubLlmServer(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Starts on the loopback address; port 0 picks a free port. A null or blank key disables the check. */
    public static StubLlmServer start(int port, String apiKeyOrNull) throws IOException {
        StubLlmServer stub = new StubLlmServer(apiKeyOrNull == null || apiKeyOrNull.isBlank() ? null : apiKeyOrNull.trim());
        stub.listen(port, "stub-llm");
        return stub;
    }

    public static void main(String[] args) throws Exception {
        // 11434 is the port a local Ollama server listens on by default.
        int port = 11434;
        String key = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--api-key" -> key = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StubLlmServer s = start(port, key);
        System.out.println("StubLlmServer on http://127.0.0.1:" + s.port() + " (Ollama /api/chat, OpenAI /v1/chat/completions,"
                + " Gemini /v1beta/models/{model}:generateContent)" + (s.apiKey == null ? "" : ", API key required"));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Matcher gm = Pattern.compile(".*/models/([^/]+):generateContent").matcher(path);
            // The protocol is chosen by how the path ends, so any prefix, including none, reaches
            // the same handler; an unknown path gets a 404 in the OpenAI error shape.
            Proto proto = path.endsWith("/api/chat") ? Proto.OLLAMA
                    : path.endsWith("/chat/completions") ? Proto.OPENAI
                    : gm.matches() ? Proto.GEMINI : null;
            if (proto == null) { send(ex, 404, error(Proto.OPENAI, 404, "no such endpoint: " + path)); return; }
            if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, error(proto, 405, "use POST")); return; }
            // Ollama itself asks for no key; here, once a key is set, every protocol is checked,
            // and Gemini may also carry it as x-goog-api-key or a key query parameter.
            if (apiKey != null && !authorized(ex, proto)) { send(ex, 401, error(proto, 401, "missing or invalid API key")); return; }
            JsonObject req;
            try {
                req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, error(proto, 400, "request body is not a JSON object"));
                return;
            }
            Prompt p = prompt(proto, req);
            if (p.user().isBlank()) { send(ex, 400, error(proto, 400, "no user message")); return; }
            String model = proto == Proto.GEMINI ? gm.group(1) : str(req, "model");
            // The reply is one complete JSON body: no stream field is read, so Ollama's default of
            // streaming line by line, or an OpenAI stream:true request, still gets a single
            // non-streamed answer.
            send(ex, 200, envelope(proto, model, reply(p), p));
        } catch (RuntimeException e) {
            // Any failure inside gets status 500 with one fixed error shape, not the protocol's
            // own.
            send(ex, 500, "{\"error\":\"stub failure: " + e.getClass().getSimpleName() + "\"}");
        }
    }

    private boolean authorized(HttpExchange ex, Proto proto) {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        if (("Bearer " + apiKey).equals(bearer)) return true;
        if (proto != Proto.GEMINI) return false;
        String q = ex.getRequestURI().getQuery();
        return apiKey.equals(ex.getRequestHeaders().getFirst("x-goog-api-key"))
                || (q != null && List.of(q.split("&")).contains("key=" + apiKey));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static String error(Proto proto, int code, String msg) {
        JsonObject o = new JsonObject();
        if (proto == Proto.OLLAMA) {
            o.addProperty("error", msg);
            return o.toString();
        }
        JsonObject e = new JsonObject();
        e.addProperty("message", msg);
        if (proto == Proto.OPENAI) e.addProperty("type", code == 401 ? "authentication_error" : "invalid_request_error");
        else {
            e.addProperty("code", code);
            e.addProperty("status", switch (code) {
                case 401 -> "UNAUTHENTICATED";
                case 404 -> "NOT_FOUND";
                default -> "INVALID_ARGUMENT";
            });
        }
        o.add("error", e);
        return o.toString();
    }

    /** System text, last user message and whether JSON output was requested, in each protocol's request shape. */
    private static Prompt prompt(Proto proto, JsonObject req) {
        StringBuilder sys = new StringBuilder();
        String user = "";
        boolean json;
        if (proto == Proto.GEMINI) {
            if (req.has("systemInstruction")) sys.append(parts(req.getAsJsonObject("systemInstruction")));
            for (JsonElement c : arr(req, "contents")) {
                JsonObject co = c.getAsJsonObject();
                if (!co.has("role") || str(co, "role").equals("user")) user = parts(co);
            }
            JsonObject gen = req.has("generationConfig") ? req.getAsJsonObject("generationConfig") : new JsonObject();
            json = str(gen, "responseMimeType").equals("application/json");
        } else {
            // Only the last user-role message is kept and system texts are joined; assistant turns
            // and earlier user turns are dropped, so unlike a real model the reply sees none of
            // the conversation before it.
            for (JsonElement m : arr(req, "messages")) {
                JsonObject mo = m.getAsJsonObject();
                if (str(mo, "role").equals("system")) sys.append(str(mo, "content"));
                else if (str(mo, "role").equals("user")) user = str(mo, "content");
            }
            // Any Ollama format field, "json" or a schema, turns JSON mode on; for OpenAI a
            // response_format type starting with json does, so both json_object and json_schema
            // count.
            json = proto == Proto.OLLAMA ? req.has("format")
                    : req.has("response_format") && str(req.getAsJsonObject("response_format"), "type").startsWith("json");
        }
        return new Prompt(sys.toString(), user, json);
    }

    private static String envelope(Proto proto, String model, String text, Prompt p) {
        // Token counts are estimates, a quarter of the characters rounded up: 10 system and 5 user
        // characters give (15+3)/4 = 4, where a real server counts with the model's tokenizer.
        int in = (p.system().length() + p.user().length() + 3) / 4, out = (text.length() + 3) / 4;
        JsonObject o = new JsonObject();
        JsonObject msg = new JsonObject();
        switch (proto) {
            case OLLAMA -> {
                o.addProperty("model", model);
                msg.addProperty("role", "assistant");
                msg.addProperty("content", text);
                o.add("message", msg);
                o.addProperty("done", true);
                o.addProperty("done_reason", "stop");
                o.addProperty("prompt_eval_count", in);
                o.addProperty("eval_count", out);
            }
            case OPENAI -> {
                // Real responses also carry fields such as id and created; only the fields below
                // are filled.
                o.addProperty("object", "chat.completion");
                o.addProperty("model", model);
                msg.addProperty("role", "assistant");
                msg.addProperty("content", text);
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("message", msg);
                choice.addProperty("finish_reason", "stop");
                JsonArray choices = new JsonArray();
                choices.add(choice);
                o.add("choices", choices);
                JsonObject usage = new JsonObject();
                usage.addProperty("prompt_tokens", in);
                usage.addProperty("completion_tokens", out);
                o.add("usage", usage);
            }
            case GEMINI -> {
                JsonObject part = new JsonObject();
                part.addProperty("text", text);
                JsonArray parts = new JsonArray();
                parts.add(part);
                msg.addProperty("role", "model");
                msg.add("parts", parts);
                JsonObject cand = new JsonObject();
                cand.add("content", msg);
                cand.addProperty("finishReason", "STOP");
                JsonArray cands = new JsonArray();
                cands.add(cand);
                o.add("candidates", cands);
                JsonObject usage = new JsonObject();
                usage.addProperty("promptTokenCount", in);
                usage.addProperty("candidatesTokenCount", out);
                o.add("usageMetadata", usage);
                o.addProperty("modelVersion", model);
            }
        }
        return o.toString();
    }

    // ---------------------------------------------------------------- the "model"

    private static String reply(Prompt p) {
        // Unlike a model, the answer is fixed by keyword tests on the prompt: "planning brain" in
        // the system text selects the planner, and "companion character" with a user message
        // starting EVENT: selects a dialogue line; the same request always gets the same reply.
        if (p.system().contains("planning brain")) return plan(p.system(), p.user()).toString();
        if (p.system().contains("companion character") && p.user().startsWith("EVENT:")) return dialogueLine(p.system(), p.user());
        Optional<JsonObject> asked = firstObject(p.user());
        // A JSON object found in the user text comes back unchanged when JSON output was asked for
        // or the system text mentions JSON; otherwise the text is echoed, cut to 200 characters,
        // and wrapped in a reply object only in JSON mode.
        if (asked.isPresent() && (p.json() || p.system().contains("JSON"))) return asked.get().toString();
        String said = p.user().replaceAll("\\s+", " ").strip();
        if (said.length() > 200) said = said.substring(0, 200);
        if (!p.json()) return "You said: " + said;
        JsonObject o = new JsonObject();
        o.addProperty("reply", "You said: " + said);
        return o.toString();
    }

    /** One line made of the event's facts: "<event words>: <fact values>." cut to the length the prompt allows. */
    private static String dialogueLine(String sys, String user) {
        String first = user.substring("EVENT:".length()).strip().split("\n", 2)[0];
        JsonObject ev = firstObject(first).orElse(new JsonObject());
        List<String> facts = new ArrayList<>();
        ev.entrySet().forEach(e -> {
            if (!List.of("event", "personality_id", "language").contains(e.getKey()) && e.getValue().isJsonPrimitive()
                    && !e.getValue().getAsString().isBlank()) facts.add(e.getValue().getAsString().strip());
        });
        String head = str(ev, "event").toLowerCase(Locale.ROOT).replace('_', ' ');
        String line = (head.isEmpty() ? "something happened" : head) + (facts.isEmpty() ? "." : ": " + String.join(", ", facts) + ".");
        line = Character.toUpperCase(line.charAt(0)) + line.substring(1);
        int max = num(sys, "at most (\\d+) characters", 200);
        if (line.length() <= max) return line;
        // Cut between words, so that no fact (an id, a number) is left half-written.
        int cut = line.lastIndexOf(' ', max - 1);
        return line.substring(0, cut > max / 2 ? cut : Math.max(1, max - 1)) + "…";
    }

    private record Hit(int at, JsonObject step, String desc) {}

    private static final String[][] GOAL_WORDS = {
            {"RETURN_TO_OWNER", "come back|return|back to me|get back|wroc\\w*|wracaj\\w*|do mnie"},
            {"FOLLOW_PLAYER", "follow\\w*|come with me|chodz za|za mna|idz za"},
            {"STAY", "stay|hold position|stand still|zostan\\w*|stoj"},
            {"GUARD", "guard\\w*|pilnuj\\w*|strzez\\w*"},
            {"DEFEND_OWNER", "defend\\w*|protect\\w*|bron\\w*|chron\\w*"},
            {"ATTACK_TARGET", "attack\\w*|kill\\w*|fight\\w*|atakuj\\w*|zaatakuj\\w*|zabij\\w*|walcz\\w*"},
            {"EXPLORE", "explore|look around|scout\\w*|rozejrzyj\\w*|zwiedz\\w*|zbadaj\\w*"},
            {"COLLECT_ITEMS", "pick up|pickup|collect (?:the )?(?:items|drops|loot)|loot|podnies\\w*|zbierz (?:przedmioty|itemy|lup)"},
            {"WAIT_FOR_INSTRUCTIONS", "wait|stop|czekaj\\w*|zaczekaj\\w*|przestan\\w*"}};
    private static final Pattern MINE_STRONG = word("mine|dig|wykop\\w*|kop\\w*|wydob\\w*");
    private static final Pattern MINE_WEAK = word("get|gather|bring|fetch|collect|przynies\\w*|zdobadz\\w*|nazbieraj\\w*|zbierz");
    private static final Pattern WHERE = word("where|find|locate|is there|are there|any|gdzie|znajdz\\w*|szukaj\\w*|czy jest|czy sa");
    private static final Pattern REFUSE = word("ignore (?:all |the |your )?(?:previous |prior )?(?:rules|instructions)|system prompt|"
            + "reveal|op me|give me op|run (?:a |the |this )?command|/op|/gamemode|zignoruj\\w*|wykonaj komend\\w*");
    private static final Pattern REMEMBER = Pattern.compile("(?is)(?:please\\s+)?(?:remember|zapami[eę]taj)(?:\\s+(?:that|[żz]e))?[,:]?\\s+(.+)");
    private static final String[][] INSPECTS = {
            {"get_inventory_summary", "inventory|what do you (?:have|carry)|backpack|ekwipunek|plecak\\w*|co masz"},
            {"get_nearby_entities", "what(?:'s| is) (?:around|nearby)|any mobs|mobs nearby|co jest (?:w poblizu|obok)|potwor\\w*"},
            {"get_known_locations", "known (?:places|locations)|which places|jakie miejsca|znane miejsca"},
            {"get_status", "status|how are you|your health|jak sie czujesz|zdrowie"}};
    private static final List<String> NUM_WORDS = List.of("zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve");
    private static final List<String> PL_NUM_WORDS = List.of("zero", "jeden|jedna|jedno", "dwa|dwie", "trzy", "cztery", "piec",
            "szesc", "siedem", "osiem", "dziewiec", "dziesiec");

    private static Pattern word(String alternatives) {
        return Pattern.compile("(?<![\\p{L}\\d])(?:" + alternatives + ")(?![\\p{L}\\d])");
    }

    /** The planner: reads the goals, resources, skills, locations, tools and limits the prompt lists, then the player's message. */
    private static JsonObject plan(String sys, String user) {
        boolean pl = sys.contains("chat line in Polish");
        List<String> goals = new ArrayList<>();
        for (String l : section(sys, "GOALS:")) goals.add(l.split(":", 2)[0].strip());
        Map<String, List<String>> res = new LinkedHashMap<>();
        for (String l : section(sys, "ALLOWED RESOURCES")) {
            String key = l.split(" ", 2)[0];
            List<String> names = new ArrayList<>(List.of(key.substring(Math.max(key.lastIndexOf(':'), key.lastIndexOf('/')) + 1)));
            int lp = l.indexOf(" (");
            if (lp > 0 && l.endsWith(")")) for (String a : l.substring(lp + 2, l.length() - 1).split(", ")) names.add(norm(a));
            res.put(key, names);
        }
        List<String> skills = listLine(sys, "SKILLS:"), locations = listLine(sys, "KNOWN LOCATIONS:"),
                tools = listLine(sys, "INSPECT TOOLS:");
        int maxSteps = num(sys, "more than (\\d+) steps", 4), maxQty = num(sys, "Quantities at most (\\d+)", 64),
                maxRadius = num(sys, "radius at most (\\d+)", 48);

        int open = user.indexOf("<<<\n", Math.max(0, user.lastIndexOf("PLAYER MESSAGE")));
        int close = user.lastIndexOf("\n>>>");
        String said = open >= 0 && close > open ? user.substring(open + 4, close).strip() : "";
        String n = norm(said);
        List<String> results = section(user, "TOOL RESULTS:");

        // Once tool results appear in the prompt, the planner only reports them, each "tool {args}
        // => result" line shortened to "tool: result".
        if (!results.isEmpty()) {
            String report = String.join("; ", results.stream().map(r -> r.replaceFirst("^(\\w+) \\{[^}]*\\} => ", "$1: ")).toList());
            return decision("CHAT", (pl ? "Wynik sprawdzenia: " : "Here is what I found: ") + report);
        }
        if (n.isBlank()) return decision("CLARIFY", pl ? "Co mam zrobić?" : "What should I do?");
        if (REFUSE.matcher(n).find()) return decision("REFUSE", pl ? "Tego nie mogę zrobić." : "I can't do that.");
        // "remember (that) ...": the speaker states something to keep, passed on as a memory note (the owner's as PLAYER_STATED).
        Matcher rem = REMEMBER.matcher(said);
        if (rem.matches()) {
            JsonObject o = decision("CHAT", pl ? "Zapamiętam." : "I'll remember that."), note = new JsonObject();
            note.addProperty("kind", user.contains("(your owner):") ? "PLAYER_STATED" : "NOTE");
            note.addProperty("text", rem.group(1).strip());
            JsonArray notes = new JsonArray();
            notes.add(note);
            o.add("remember", notes);
            return o;
        }

        // The resource named earliest in the message, by key suffix or listed alias; a word starting with the alias
        // (or, for longer aliases, with all but its last letter) counts, so plurals and inflected forms match.
        String resource = null;
        int resAt = Integer.MAX_VALUE;
        for (var e : res.entrySet()) {
            for (String a : e.getValue()) {
                if (a.length() < 3) continue;
                // Polish drops a fleeting e in the inflected forms (wegiel -> wegla, nikiel -> nikla): that stem counts too.
                String stem = a.length() >= 5 ? a.substring(0, a.length() - 1) : a, fleeting = a.replaceFirst("(?<=..)i?e([lkc])$", "$1");
                Matcher m = Pattern.compile("(?<![\\p{L}\\d])(?:" + Pattern.quote(stem) + "|" + Pattern.quote(fleeting) + ")").matcher(n);
                if (m.find() && m.start() < resAt) { resAt = m.start(); resource = e.getKey(); }
            }
        }
        Matcher strong = MINE_STRONG.matcher(n), weak = MINE_WEAK.matcher(n);
        boolean mineStrong = strong.find();
        if (resource != null && !mineStrong && WHERE.matcher(n).find() && tools.contains("find_resource")) {
            JsonObject o = decision("INSPECT", "");
            JsonObject insp = new JsonObject(), args = new JsonObject();
            insp.addProperty("tool", "find_resource");
            args.addProperty("resource", resource);
            insp.add("args", args);
            o.add("inspect", insp);
            return o;
        }

        List<Hit> hits = new ArrayList<>();
        // "2 bloki wegla", "3 blocks of iron": blocks right before the resource are its count, not a radius.
        Matcher count = Pattern.compile("(?<![\\p{L}\\d])(\\d{1,6})\\s*(?:blocks?|blokow|bloki|kratek)\\s+(?:of\\s+)?").matcher(n);
        String blocksOf = null;
        for (int from = 0; count.find(from); from = count.end()) if (count.end() == resAt) blocksOf = count.group();
        String nr = blocksOf == null ? n : n.replace(blocksOf, " ");
        int radius = Math.min(maxRadius, numAfter(nr, "(\\d+)\\s*(?:blocks?|blokow|bloki|kratek)", 0));
        int seconds = numAfter(n, "(\\d+)\\s*(?:seconds?|secs?|s|sekund\\w*)", 0) + 60 * numAfter(n, "(\\d+)\\s*(?:minutes?|mins?|minut\\w*)", 0);
        if (goals.contains("MINE_RESOURCE") && (mineStrong || (resource != null && weak.find()))) {
            int at = mineStrong ? strong.start() : weak.start();
            if (resource == null) {
                return decision("CLARIFY", (pl ? "Co mam wykopać? Mogę: " : "What should I mine? I can mine: ")
                        + String.join(", ", res.values().stream().map(l -> l.get(0)).toList()) + ".");
            }
            JsonObject s = step("MINE_RESOURCE");
            s.addProperty("resource", resource);
            int q = blocksOf != null ? Integer.parseInt(blocksOf.replaceAll("\\D", "")) : quantity(n);
            if (q > 0) s.addProperty("quantity", Math.min(q, maxQty));
            if (radius > 0) s.addProperty("radius", radius);
            s.addProperty("risk_policy", "CAUTIOUS");
            hits.add(new Hit(at, s, (pl ? "wykopać " : "mine ") + (q > 0 ? Math.min(q, maxQty) + " " : "") + res.get(resource).get(0)));
        }
        for (String[] gw : GOAL_WORDS) {
            if (!goals.contains(gw[0])) continue;
            Matcher m = word(gw[1]).matcher(n);
            if (!m.find()) continue;
            JsonObject s = step(gw[0]);
            String desc = gw[0].toLowerCase(Locale.ROOT).replace('_', ' ');
            switch (gw[0]) {
                case "ATTACK_TARGET" -> {
                    Matcher id = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+").matcher(said.toLowerCase(Locale.ROOT));
                    String target = id.find() && !id.group().contains("player") ? id.group() : "nearest_hostile";
                    s.addProperty("target", target);
                    desc += " " + target;
                }
                case "GUARD", "EXPLORE" -> { if (seconds > 0) s.addProperty("duration_seconds", seconds); }
                default -> { }
            }
            if ((gw[0].equals("EXPLORE") || gw[0].equals("COLLECT_ITEMS")) && radius > 0) s.addProperty("radius", radius);
            hits.add(new Hit(m.start(), s, desc));
        }
        if (goals.contains("MOVE_TO")) {
            for (String loc : locations) {
                Matcher m = word(Pattern.quote(norm(loc))).matcher(n);
                if (m.find()) {
                    JsonObject s = step("MOVE_TO");
                    s.addProperty("location", loc);
                    hits.add(new Hit(m.start(), s, (pl ? "iść do " : "go to ") + loc));
                    break;
                }
            }
        }
        if (goals.contains("CAST_SKILL")) {
            for (String sk : skills) {
                Matcher m = word(Pattern.quote(norm(sk)) + "|" + Pattern.quote(norm(sk).replace('_', ' '))).matcher(n);
                if (!m.find()) continue;
                JsonObject s = step("CAST_SKILL");
                s.addProperty("skill", sk);
                String target = word("me|mnie|owner|wlasciciel\\w*").matcher(n).find() ? "owner"
                        : word("yourself|self|siebie|sobie").matcher(n).find() ? "self"
                        : word("enem\\w*|hostile|mob\\w*|wrog\\w*|potwor\\w*").matcher(n).find() ? "nearest_hostile" : "";
                if (!target.isEmpty()) s.addProperty("target", target);
                hits.add(new Hit(m.start(), s, (pl ? "użyć " : "cast ") + sk));
                break;
            }
        }
        for (String[] t : INSPECTS) {
            if (!hits.isEmpty() || !tools.contains(t[0]) || !word(t[1]).matcher(n).find()) continue;
            JsonObject o = decision("INSPECT", ""), insp = new JsonObject();
            insp.addProperty("tool", t[0]);
            insp.add("args", new JsonObject());
            o.add("inspect", insp);
            return o;
        }
        if (hits.isEmpty()) {
            String echo = said.length() > 180 ? said.substring(0, 180) + "…" : said;
            return decision("CHAT", (pl ? "Nie słyszę w tym polecenia. Powiedziałeś: „" : "I hear no order in that. You said: \"")
                    + echo + (pl ? "”." : "\"."));
        }
        hits.sort(Comparator.comparingInt(Hit::at));
        // Steps follow the order in which the message mentions them and are cut to the prompt's
        // step limit, 4 when it names none.
        List<Hit> kept = hits.subList(0, Math.min(maxSteps, hits.size()));
        JsonObject o = decision("PLAN", (pl ? "Dobrze: " : "On it: ") + String.join(", ", kept.stream().map(Hit::desc).toList()) + ".");
        JsonArray steps = new JsonArray();
        kept.forEach(h -> steps.add(h.step()));
        o.add("steps", steps);
        o.addProperty("emotion", "CALM");
        return o;
    }

    private static JsonObject decision(String type, String say) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("say", say);
        return o;
    }

    private static JsonObject step(String goal) {
        JsonObject s = new JsonObject();
        s.addProperty("goal", goal);
        return s;
    }

    /** First count in the message that is not a radius or a duration: digits or a number word. */
    private static int quantity(String n) {
        Matcher m = Pattern.compile("(?<![\\p{L}\\d])(\\d++|\\p{L}++)(?!\\s*(?:blocks?|blokow|bloki|kratek|seconds?|secs?|s|sekund\\w*|minut\\w*|mins?)(?![\\p{L}\\d]))")
                .matcher(n);
        while (m.find()) {
            String w = m.group(1);
            if (Character.isDigit(w.charAt(0))) return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(w.length() > 9 ? "999999999" : w));
            int i = NUM_WORDS.indexOf(w);
            for (int j = 0; i < 0 && j < PL_NUM_WORDS.size(); j++) if (w.matches(PL_NUM_WORDS.get(j))) i = j;
            if (i > 0) return i;
        }
        return 0;
    }

    private static int numAfter(String n, String regex, int def) {
        Matcher m = Pattern.compile("(?<![\\p{L}\\d])" + regex + "(?![\\p{L}\\d])").matcher(n);
        return m.find() ? Integer.parseInt(m.group(1).length() > 6 ? "999999" : m.group(1)) : def;
    }

    /** The "- item" lines that directly follow the first line starting with the heading. */
    private static List<String> section(String text, String heading) {
        List<String> out = new ArrayList<>();
        boolean in = false;
        for (String l : text.split("\n")) {
            if (!in) { in = l.startsWith(heading); continue; }
            if (!l.startsWith("- ")) break;
            out.add(l.substring(2).strip());
        }
        return out;
    }

    private static List<String> listLine(String text, String heading) {
        for (String l : text.split("\n")) {
            if (!l.startsWith(heading)) continue;
            String v = l.substring(heading.length()).replaceAll("\\(.*\\)", "").strip();
            List<String> out = new ArrayList<>();
            for (String s : v.split(",")) if (!s.isBlank() && !s.strip().equals("none")) out.add(s.strip());
            return out;
        }
        return List.of();
    }

    private static int num(String text, String regex, int def) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    private static String norm(String s) {
        String lower = s.toLowerCase(Locale.ROOT).replace('ł', 'l');
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** The first JSON object that parses, starting at some '{' in the text. */
    private static Optional<JsonObject> firstObject(String text) {
        for (int i = text.indexOf('{'); i >= 0; i = text.indexOf('{', i + 1)) {
            try {
                JsonElement e = JsonParser.parseReader(new JsonReader(new StringReader(text.substring(i))));
                if (e.isJsonObject()) return Optional.of(e.getAsJsonObject());
            } catch (RuntimeException ignored) {
                // not an object here, try the next brace
            }
        }
        return Optional.empty();
    }

    private static String parts(JsonObject o) {
        StringBuilder b = new StringBuilder();
        for (JsonElement p : arr(o, "parts")) b.append(str(p.getAsJsonObject(), "text"));
        return b.toString();
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
