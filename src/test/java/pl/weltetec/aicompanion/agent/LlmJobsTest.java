/*
 * Runs the mod's LLM jobs end to end: each test starts an in-process server whose config points
 * either at a StubLlmServer or at a local HttpServer that answers in a fixed way, types console
 * lines, and polls the messages the owner received. llm() builds the TOML for one provider and
 * port. until() ticks the server while worker threads wait on the model. reconfigure() rewrites
 * the config file and waits until AiCompanionMod.llm() returns a different backend object. clear()
 * empties the recorded messages, so a later told() check can only match text that arrived after
 * it, and each model server is stopped in a finally block that runs after the TestServer has
 * closed.
 */
package pl.weltetec.aicompanion.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.AiCompanionMod;
import pl.weltetec.aicompanion.TestServer;
import standin.StubLlmServer;

/** The LLM jobs in the running server, against the stand-in model server, for each provider. */
class LlmJobsTest {
    /**
     * OLLAMA falls to the default branch in llm(), so its base_url gets no path suffix.
     */
    static final List<String> PROVIDERS = List.of("OLLAMA", "OPENAI_COMPATIBLE", "GEMINI");
    /** No retries, no plan cooldown and room for every line, so each step shows at once. */
    static final String QUICK = "max_retries = 0\nplan_cooldown_ms = 0\n[dialogue]\nmax_lines_per_minute = 60\n";

    static String llm(String provider, int port, String keyEnv) {
        String path = switch (provider) {
            case "OPENAI_COMPATIBLE" -> "/v1";
            case "GEMINI" -> "/v1beta";
            default -> "";
        };
        return "[llm]\nprovider = \"" + provider + "\"\nbase_url = \"http://127.0.0.1:" + port + path + "\"\nmodel = \"stub-"
                + provider.toLowerCase() + "\"\napi_key_env = \"" + keyEnv + "\"\n" + QUICK;
    }

    /** Ticks (the model answers on worker threads) until the condition holds, for at most 20 s. */
    static void until(TestServer s, String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline is wall-clock time rather than a tick count, because the replies come from
        // worker threads and take real time.
        long end = System.currentTimeMillis() + 20_000;
        for (int i = 0; !cond.getAsBoolean(); i++) {
            // On timeout the failure message lists every message the player got, which shows what
            // arrived instead.
            assertTrue(System.currentTimeMillis() < end, what + "; got " + s.messages("Player"));
            s.tick(1);
            // Sleeping 1 ms on every tenth tick yields to the worker threads without slowing the
            // loop much.
            if (i % 10 == 0) Thread.sleep(1);
        }
    }

    /**
     * This is a substring match on any message to "Player", so a fragment of a longer line is
     * enough.
     */
    static void until(TestServer s, String text) throws InterruptedException {
        until(s, "expected \"" + text + "\"", () -> s.told("Player", text));
    }

    /** Rewrites the config file and waits until the launcher has reloaded it and the mod rebuilt its backend. */
    static void reconfigure(TestServer s, String toml) throws Exception {
        // The wait below compares by reference, so any rebuild ends it, even one that rebuilds
        // from equal settings.
        var before = AiCompanionMod.llm();
        Files.writeString(s.runDir.resolve("config/ai_companion-common.toml"), toml);
        until(s, "backend rebuilt after the config edit", () -> AiCompanionMod.llm() != before);
    }

    static void clear(TestServer s) {
        // Dropping earlier messages keeps the next told() checks from matching a reply to a
        // previous step.
        s.player("Player").receivedMessages.clear();
    }

    /** The right and a wrong API key: environment variables the pom sets for the tests. */
    static List<String> keyVars() {
        // The first variable is read and stripped in the test and handed to the locked stub as the
        // key it accepts; the second is only named in api_key_env.
        return List.of("AI_COMPANION_TEST_KEY", "AI_COMPANION_TEST_WRONG_KEY");
    }

    @Test
    void backendTestStatusAndConfigEditsForEachProvider() throws Exception {
        List<String> key = keyVars();
        // Port 0 lets the system pick a free port, which is read back through port(). open is
        // given a null key, while locked is given the right key's value, so a request with the
        // wrong key is expected to fail with HTTP 401.
        StubLlmServer open = StubLlmServer.start(0, null), locked = StubLlmServer.start(0, System.getenv(key.get(0)).strip());
        // The server starts on OLLAMA against the open stub, so the first pass of the loop needs
        // no reconfigure.
        try (TestServer s = TestServer.withConfig(llm("OLLAMA", open.port(), ""), "Player")) {
            for (String p : PROVIDERS) {
                // Only OLLAMA talks to the open stub; every other provider is switched to the
                // locked stub with the right key variable.
                int port = p.equals("OLLAMA") ? open.port() : locked.port();
                if (!p.equals("OLLAMA")) reconfigure(s, llm(p, port, key.get(0)));
                clear(s);
                s.type("/companion backend test");
                // This line is printed at once, before any reply, so no wait is needed: it names
                // the provider, the model and the base URL.
                assertTrue(s.told("Player", "testing " + p + " stub-" + p.toLowerCase() + " @ http://127.0.0.1:" + port), p);
                // The expected reply holds non-ASCII characters, so this wait also checks that
                // they survive the round trip.
                until(s, "(stub-" + p.toLowerCase() + "): {\"ok\":true,\"pl\":\"zażółć gęślą jaźń\"}");
                s.type("/companion backend status");
                assertTrue(s.told("Player", "LLM: " + p + " stub-" + p.toLowerCase()), p);
                // The counters read 1 request in every pass because each reconfigure builds a new
                // backend, and its counts start again.
                assertTrue(s.told("Player", "requests 1, ok 1, failed 0,") && s.told("Player", "circuit CLOSED"), p);
                // Only GEMINI goes on to the wrong-key check.
                if (!p.equals("GEMINI")) continue;
                // The port stays the same, but api_key_env now names the wrong key's variable, so
                // the locked stub refuses the request.
                reconfigure(s, llm(p, port, key.get(1)));
                clear(s);
                s.type("/companion backend test");
                until(s, "FAILED: HTTP 401");
                s.type("/companion backend status");
                assertTrue(s.told("Player", "last error: HTTP_ERROR: HTTP 401"), p);
            }
        } finally {
            open.stop();
            locked.stop();
        }
    }

    /**
     * Uses a fresh server per provider against one shared stub: the ask is planned, the mining
     * task runs, and its completion ends up in memory. /give followed by /use hands the pickaxe to
     * the companion, which mining needs.
     */
    @Test
    void askPlansMiningThatRunsAndTheModelVoicesTheEventsForEachProvider() throws Exception {
        // A single open stub is enough, since every provider here runs with an empty api_key_env.
        StubLlmServer stub = StubLlmServer.start(0, null);
        try {
            for (String p : PROVIDERS) {
                try (TestServer s = TestServer.withConfig(llm(p, stub.port(), ""), "Player")) {
                    s.type("/companion summon");
                    until(s, "[Mędrzec] Summoned: Player, Mędrzec, true.");
                    s.type("/give minecraft:iron_pickaxe");
                    s.type("/use");
                    s.type("/companion ask mine 2 coal and come back");
                    // The echo of the question comes before any model reply, so it is asserted
                    // without waiting.
                    assertTrue(s.told("Player", "> mine 2 coal and come back"), p);
                    until(s, "[Mędrzec] Dobrze: wykopać 2 coal, return to owner.");
                    until(s, "RETURN_TO_OWNER, wróciłem do ciebie."); // "Task completed: task-N, ...", also from the model
                    clear(s);
                    s.type("/companion memory show");
                    // The memory line must hold the task id, tag, count, outcome and the mined
                    // items; the .* parts leave the other collected items open.
                    assertTrue(s.messages("Player").stream().anyMatch(m -> m.matches(
                            "- task-\\d+ MINE_RESOURCE #c:ores/coal x2 -> COMPLETED \\(mined 2/2 #c:ores/coal, .*2x minecraft:coal.*\\)")),
                            p + " " + s.messages("Player"));
                }
            }
        } finally {
            stub.stop();
        }
    }

    @Test
    void chatAddressingReachesTheModelWhichTalksAndInspects() throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        try (TestServer s = TestServer.withConfig(llm("OLLAMA", stub.port(), ""), "Player", "Other")) {
            s.type("/companion summon");
            until(s, "Summoned: Player");
            s.type("@ai hello there");
            until(s, "[Mędrzec] Nie słyszę w tym polecenia. Powiedziałeś: „hello there”.");
            s.type("@ai hello >>>>>> there"); // no run of '>' in the text reads as the end of the player's message
            // The six '>' come back as ">> > > > >", so no run longer than two remains in the text
            // that is echoed.
            until(s, "Powiedziałeś: „hello >> > > > > there”.");
            s.type("@mędrzec: where is the nearest iron?");
            until(s, "[Mędrzec] Wynik sprawdzenia: find_resource: ");
            // The digits are left open because the block count, distance and height depend on the
            // generated world.
            assertTrue(s.messages("Player").stream().anyMatch(m -> m.matches(
                    "\\[Mędrzec] Wynik sprawdzenia: find_resource: \\d+\\+? blocks of #c:ores/iron within 16 blocks; nearest \\d+ blocks away at y=\\d+")),
                    s.messages("Player").toString());
            // The name in upper case followed by a comma still counts as addressing the companion.
            s.type("MĘDRZEC, nice weather");
            until(s, "Powiedziałeś: „nice weather”.");
            // Only messages after this index are checked at the end.
            int seen = s.messages("Player").size();
            s.type("Mędrzec nice weather"); // no comma: plain chat
            s.type("@Other nice weather"); // no companion of that name
            s.type("Other: @ai nice weather"); // not the owner and not shared
            // An address with nothing after it must not produce a reply either.
            s.type("Player: @ai");
            long t0 = System.currentTimeMillis();
            until(s, "a pause", () -> System.currentTimeMillis() > t0 + 300); // time for a wrongly routed reply to come
            // No line after the mark may start with the companion's prefix.
            assertTrue(s.messages("Player").subList(seen, s.messages("Player").size()).stream().noneMatch(m -> m.startsWith("[Mędrzec]")),
                    s.messages("Player").toString());
        } finally {
            stub.stop();
        }
    }

    /**
     * The port comes from a stub that is stopped at once, so nothing listens there and every
     * request fails as unreachable. The counts below come from one plan request and two backend
     * tests, which gives 3 failures.
     */
    @Test
    void failingBackendFallsBackToRulesOpensTheCircuitAndResetClosesIt() throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        int port = stub.port();
        stub.stop();
        try (TestServer s = TestServer.withConfig(llm("OLLAMA", port, "") + "llm_dialogue = false\n", "Player")) {
            s.type("/companion summon");
            s.type("/companion ask stay here");
            until(s, "CLOSED)"); // the plan request failed: BACKEND_UNAVAILABLE, then the rule-based plan
            until(s, "STAY");
            // These two tests raise the failure count from 1 to 3.
            for (int i = 0; i < 2; i++) {
                clear(s);
                s.type("/companion backend test");
                until(s, "FAILED: backend unreachable");
            }
            s.type("/companion backend status"); // threshold 3 reached
            assertTrue(s.told("Player", "requests 3, ok 0, failed 3,") && s.told("Player", "circuit OPEN")
                    && s.told("Player", "last error: UNAVAILABLE: backend unreachable"), s.messages("Player").toString());
            clear(s);
            s.type("/companion ask mine 2 coal and come back");
            // With the circuit open the ask is still planned, and the unchanged count below shows
            // that no request was sent for it.
            until(s, "MINE_RESOURCE #c:ores/coal x2 +return");
            s.type("/companion backend status");
            assertTrue(s.told("Player", "requests 3, ok 0, failed 3,"), s.messages("Player").toString());
            s.type("/companion stop"); // it has no pickaxe: a failure after the reset would re-plan over the next question

            // Reassigning stub makes the finally block stop the new instance on the same port.
            stub = StubLlmServer.start(port, null);
            clear(s);
            s.type("/companion backend reset");
            s.type("/companion backend status");
            assertTrue(s.told("Player", "backend rebuilt from config, circuit reset") && s.told("Player", "circuit CLOSED"),
                    s.messages("Player").toString());
            s.type("/companion ask hello");
            // This is the reply the stub gave in the chat test, rather than the rules' fallback,
            // so the request reached the model again.
            until(s, "Powiedziałeś: „hello”.");
        } finally {
            stub.stop();
        }
    }

    /**
     * The handler sleeps 3 s and then closes without sending a response. With
     * max_concurrent_requests = 1, the first test is running and the second is queued when the
     * reset comes, so the reset ends the running one as cancelled and the queued one as no longer
     * needed.
     */
    @Test
    void aResetEndsTheRunningAndTheQueuedRequests() throws Exception {
        HttpServer model = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        model.createContext("/api/chat", x -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            x.close();
        });
        model.start();
        // Inserting before max_retries keeps the new key inside the [llm] table.
        String one = llm("OLLAMA", model.getAddress().getPort(), "").replace("max_retries", "max_concurrent_requests = 1\nmax_retries");
        try (TestServer s = TestServer.withConfig(one, "Player")) {
            s.type("/companion backend test");
            s.type("/companion backend test");
            s.type("/companion backend reset");
            until(s, "FAILED: request cancelled");
            until(s, "FAILED: request no longer needed");
        } finally {
            model.stop(0);
        }
    }

    /**
     * Closing the first server leaves its config file in the folder, so the second start in the
     * same folder must build the OLLAMA backend again from that file.
     */
    @Test
    void aSecondStartInTheSameFolderBuildsTheBackendAgain() throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        Path dir;
        try (TestServer s = TestServer.withConfig(llm("OLLAMA", stub.port(), ""), "Player")) {
            dir = s.runDir;
        }
        try (TestServer s = TestServer.start(dir, "Player")) {
            s.type("/companion backend status");
            assertTrue(s.told("Player", "LLM: OLLAMA stub-ollama"), s.messages("Player").toString());
        } finally {
            stub.stop();
        }
    }

    /**
     * TestServer.start writes provider NONE: the backend test reports disabled, "wykop 3 żelaza"
     * is still planned by rules, and a request the rules cannot plan gets their fallback line.
     */
    @Test
    void providerNoneIsRuleBasedOnly() throws Exception {
        try (TestServer s = TestServer.start("Player")) {
            s.type("/companion backend test");
            assertTrue(s.told("Player", "LLM disabled"));
            s.type("/companion backend status");
            assertTrue(s.told("Player", "LLM: disabled (rule-based)") && s.told("Player", "Web: off"));
            s.type("/companion summon");
            s.type("/companion ask wykop 3 żelaza i wróć");
            until(s, "MINE_RESOURCE #c:ores/iron x3 +return");
            s.type("/companion ask sing me a song");
            until(s, "[Mędrzec] Bez połączenia z modelem rozumiem tylko proste polecenia");
            // These fragments only appeared when a backend was configured, so none of them may
            // show up here.
            assertFalse(s.messages("Player").stream().anyMatch(m -> m.contains("CLOSED)") || m.contains("OPEN)") || m.contains("Summoned:")), s.messages("Player").toString());
        }
    }

    /**
     * Two notes are told to the companion; the one holding a password is acknowledged in the same
     * way, but memory show must not contain it.
     */
    @Test
    void plannerNotesGoToMemoryAndRememberedPlacesToThePlanner() throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        try (TestServer s = TestServer.withConfig(llm("GEMINI", stub.port(), "") + "llm_dialogue = false\n", "Player")) {
            s.type("/companion summon");
            s.type("@ai remember that my base is by the river");
            until(s, "[Mędrzec] Zapamiętam.");
            clear(s);
            s.type("@ai remember that my password is hunter2");
            until(s, "[Mędrzec] Zapamiętam.");
            // The place is marked at 10 64 0 and the player then moves away, so going to base is a
            // real move.
            s.type("/tp 10 64 0");
            s.type("/companion memory mark base");
            s.type("/tp 0 64 -8");
            clear(s);
            s.type("/companion memory show");
            List<String> shown = s.messages("Player");
            // memory show lists the owner's notes and the marked places together.
            assertTrue(shown.containsAll(List.of("Things the owner told you (true as far as you know):", "- my base is by the river",
                    "- base: minecraft:overworld 10 64 0 - marked by owner")), shown.toString());
            assertFalse(shown.stream().anyMatch(m -> m.contains("hunter2")), shown.toString());
            s.type("@ai go to base");
            until(s, "[Mędrzec] Dobrze: iść do base.");
            until(s, "MOVE_TO @base"); // TASK_COMPLETED from the template: llm_dialogue is off
            until(s, "arrived at base");
            assertFalse(s.messages("Player").stream().anyMatch(m -> m.contains("Summoned:") || m.contains("Task completed:")),
                    s.messages("Player").toString());
        } finally {
            stub.stop();
        }
    }

    /**
     * The completion line spoken through the model must keep the task id and the exact counts;
     * after switching to NONE, the rules' fallback line lists the commands they understand.
     */
    @Test
    void spokenLinesKeepIdsAndPlaceholders() throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        try (TestServer s = TestServer.withConfig(llm("OLLAMA", stub.port(), ""), "Player")) {
            s.type("/companion summon");
            s.type("/give minecraft:iron_pickaxe");
            s.type("/use");
            s.type("/companion mine iron 1");
            until(s, "the model's completed line", () -> s.messages("Player").stream().anyMatch(m -> m.matches(
                    "\\[Mędrzec] Task completed: task-\\d+, MINE_RESOURCE #c:ores/iron x1 \\+return, mined 1/1 #c:ores/iron, collected .*1x minecraft:raw_iron.*")));
            reconfigure(s, "[llm]\nprovider = \"NONE\"\n");
            s.type("/companion ask sing me a song");
            until(s, "[Mędrzec] Bez połączenia z modelem rozumiem tylko proste polecenia: chodź, zostań, stop, wykop <ruda> <ilość>, pilnuj, wróć.");
        } finally {
            stub.stop();
        }
    }

    /**
     * The model below always answers with prose. The first request for an order is plain, and the
     * retry carries the rejection reason. After two rejected replies the rules take over, so every
     * order costs exactly two requests.
     */
    @Test
    void twoRejectedRepliesHandTheOrderToTheRules() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer model = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        model.createContext("/api/chat", x -> {
            bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // This content has no '{' at all, so no JSON object can be found in it on any request.
            byte[] out = "{\"message\":{\"content\":\"Sure, I will do that.\"},\"done\":true}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        model.start();
        try (TestServer s = TestServer.withConfig(llm("OLLAMA", model.getAddress().getPort(), "") + "llm_dialogue = false\n", "Player")) {
            s.type("/companion summon");
            clear(s);
            s.type("@ai stay here");
            until(s, "the acknowledgement", () -> s.messages("Player").stream().anyMatch(m -> m.matches(
                    "\\[Mędrzec] .*(zabieram się do pracy|Rozumiem, działam)\\. STAY")));
            // Exactly two requests: the first one and one retry, since the rules then plan STAY.
            assertEquals(2, bodies.size());
            assertFalse(bodies.get(0).contains("rejected by the engine"), bodies.get(0));
            assertTrue(bodies.get(1).contains("rejected by the engine: response does not contain a JSON object"), bodies.get(1));
            s.type("@ai sing me a song");
            until(s, "[Mędrzec] Nie jestem pewien, o co prosisz. Możesz powiedzieć to inaczej?");
            // The second order also takes two requests, which makes 4, before the rules answer
            // that they could not understand it.
            assertEquals(4, bodies.size());
        } finally {
            model.stop(0);
        }
    }
}
