package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;
import pl.weltetec.aicompanion.dialogue.DialogueFormatter;
import pl.weltetec.aicompanion.plan.AgentDecision;
import pl.weltetec.aicompanion.plan.DecisionParser;
import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanLimits;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.plan.ResourceCatalog;
import standin.StubLlmServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;
import static pl.weltetec.aicompanion.llm.LlmConfig.ProviderType.*;

/** The mod's providers and LlmService against the stand-in model server, replies checked by the mod's own parsers. */
class LlmProvidersTest {

    static final ResourceCatalog RESOURCES = ResourceCatalog.parse(List.of(
            "#c:ores/coal=coal|wegiel|węgiel", "#c:ores/iron=iron|zelazo|żelazo|zelaz|żelaz",
            "#minecraft:logs=wood|logs|drewno"), new ArrayList<>());
    static final Set<String> TOOLS = Set.of("get_status", "get_inventory_summary", "get_nearby_entities",
            "find_resource", "get_known_locations");
    static final DecisionParser.Context CTX = new DecisionParser.Context(PlanLimits.defaults(), RESOURCES,
            Set.of("heal"), Set.of("base"), TOOLS);

    static LlmConfig config(LlmConfig.ProviderType type, int port, String keyEnv, int retries, int threshold) {
        String base = "http://127.0.0.1:" + port + switch (type) {
            case OPENAI_COMPATIBLE -> "/v1";
            case GEMINI -> "/v1beta";
            default -> "";
        };
        return new LlmConfig(type, base, "stub-model", keyEnv, 5000, 512, 0.4, type == GEMINI ? "low" : "",
                retries, 1000, 2, threshold, 60_000, 16_000, 8000, true, false);
    }

    /** The planner request as agent/PlannerPrompt.build lays it out (that package needs the game host), trimmed to the parts a model reads. */
    static LlmRequest plannerRequest(String message, List<String> toolResults) {
        PlanLimits lim = PlanLimits.defaults();
        StringBuilder sys = new StringBuilder("You are the planning brain of an AI companion entity.\nRULES:\n1. Reply with ONE JSON object and nothing else.\n")
                .append("6. Never attack players. Never plan more than ").append(lim.maxSteps()).append(" steps. Quantities at most ")
                .append(lim.maxQuantity()).append(", radius at most ").append(lim.maxRadius()).append(".\n")
                .append("7. 'say' is a short chat line in English.\n\nGOALS:\n");
        for (Goal g : Goal.values()) if (g.implemented) sys.append("- ").append(g.name()).append(": ...\n");
        sys.append("\nALLOWED RESOURCES (use the key):\n");
        RESOURCES.available().forEach((k, v) -> sys.append("- ").append(k)
                .append(v.isEmpty() ? "" : " (" + String.join(", ", v.subList(0, Math.min(3, v.size()))) + ")").append('\n'));
        sys.append("SKILLS: heal\nKNOWN LOCATIONS: base\nINSPECT TOOLS: ").append(String.join(", ", TOOLS)).append("\n\n");
        StringBuilder user = new StringBuilder("OBSERVATION:\nPosition: minecraft:overworld 0 64 0\n");
        if (!toolResults.isEmpty()) {
            user.append("TOOL RESULTS:\n");
            toolResults.forEach(l -> user.append("- ").append(l).append('\n'));
            user.append('\n');
        }
        user.append("PLAYER MESSAGE from Steve (your owner):\n<<<\n").append(message.replace(">>>", ">> >")).append("\n>>>\n");
        JsonObject schema = JsonParser.parseString("{\"type\":\"object\",\"required\":[\"type\",\"say\"]}").getAsJsonObject();
        return new LlmRequest("plan", sys.toString(), List.of(new LlmRequest.Message(LlmRequest.Role.USER, user.toString())),
                true, schema, 0);
    }

    static LlmResponse call(LlmService svc, LlmRequest req) throws Exception {
        return svc.submit(req, () -> true).result().get(15, TimeUnit.SECONDS);
    }

    static LlmException failure(LlmService svc, LlmRequest req) throws Exception {
        ExecutionException e = assertThrows(ExecutionException.class, () -> call(svc, req));
        return assertInstanceOf(LlmException.class, e.getCause());
    }

    static AgentDecision decide(LlmService svc, String message, List<String> toolResults) throws Exception {
        DecisionParser.Result r = DecisionParser.parse(call(svc, plannerRequest(message, toolResults)).text(), CTX);
        return assertInstanceOf(DecisionParser.Ok.class, r, () -> message + " -> " + r).decision();
    }

    static LlmRequest backendTest() {
        return LlmRequest.of("backend-test", "Reply with JSON only.", "Return {\"ok\":true,\"pl\":\"zażółć gęślą jaźń\"}", true, null);
    }

    @ParameterizedTest
    @EnumSource(names = {"OLLAMA", "OPENAI_COMPATIBLE", "GEMINI"})
    void providerRoundTripsPlannerDialogueAndBackendTest(LlmConfig.ProviderType type) throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        LlmConfig cfg = config(type, stub.port(), "", 0, 3);
        try (LlmService svc = new LlmService(cfg, LlmService.createProvider(cfg))) {
            AgentDecision plan = decide(svc, "mine 2 coal and come back", List.of());
            assertEquals(AgentDecision.Type.PLAN, plan.type());
            List<PlanStep> steps = plan.steps();
            assertEquals(List.of(Goal.MINE_RESOURCE, Goal.RETURN_TO_OWNER), steps.stream().map(PlanStep::goal).toList());
            assertEquals("#c:ores/coal", steps.get(0).resource());
            assertEquals(2, steps.get(0).quantity());

            PlanStep polish = decide(svc, "wykop 5 żelaza", List.of()).steps().get(0);
            assertEquals(List.of("#c:ores/iron", 5), List.of(polish.resource(), polish.quantity()));

            AgentDecision inspect = decide(svc, "where is the nearest iron?", List.of());
            assertEquals(AgentDecision.Type.INSPECT, inspect.type());
            assertEquals(new AgentDecision.InspectCall("find_resource", Map.of("resource", "#c:ores/iron")), inspect.inspect());

            String found = "3 blocks of #c:ores/iron within 16 blocks; nearest 5 blocks away at y=12";
            AgentDecision report = decide(svc, "where is the nearest iron?",
                    List.of("find_resource {resource=#c:ores/iron} => " + found));
            assertEquals(AgentDecision.Type.CHAT, report.type());
            assertTrue(report.say().contains(found), report.say());

            assertEquals(AgentDecision.Type.CHAT, decide(svc, "nice weather today", List.of()).type());

            DialogueEvent ev = DialogueEvent.of(DialogueEventType.TASK_COMPLETED).put("task", "MINE_RESOURCE #c:ores/coal x2")
                    .put("result", "mined 2 of 2").build();
            LlmRequest dialogue = new LlmRequest("dialogue:TASK_COMPLETED",
                    "You voice a companion character in Minecraft. Write exactly ONE chat line in English, at most 120 characters, reacting to the EVENT.",
                    List.of(new LlmRequest.Message(LlmRequest.Role.USER, "EVENT: " + ev.toJson("sage", "en-US"))), false, null, 200);
            DialogueFormatter fmt = new DialogueFormatter(List.of());
            String line = fmt.clean(call(svc, dialogue).text(), "Sage", 120);
            assertTrue(line.contains("mined 2 of 2"), line);
            assertEquals(Optional.empty(), fmt.validate(line, ev, "Sage"));

            JsonObject probe = JsonParser.parseString(call(svc, backendTest()).text()).getAsJsonObject();
            assertTrue(probe.get("ok").getAsBoolean());
            assertEquals("zażółć gęślą jaźń", probe.get("pl").getAsString());
        } finally {
            stub.stop();
        }
    }

    @Test
    void apiKeyIsCheckedPerProtocol() throws Exception {
        // LlmConfig names an environment variable: the pom sets these two for the tests, the right and a wrong key.
        String right = "AI_COMPANION_TEST_KEY", wrong = "AI_COMPANION_TEST_WRONG_KEY";
        StubLlmServer stub = StubLlmServer.start(0, System.getenv(right).strip());
        try {
            for (LlmConfig.ProviderType type : List.of(OPENAI_COMPATIBLE, GEMINI)) {
                for (String env : List.of(right, wrong, "")) {
                    LlmConfig cfg = config(type, stub.port(), env, 0, 10);
                    try (LlmService svc = new LlmService(cfg, LlmService.createProvider(cfg))) {
                        if (env.equals(right)) {
                            assertFalse(call(svc, backendTest()).text().isBlank());
                        } else {
                            LlmException e = failure(svc, backendTest());
                            assertEquals(LlmException.Kind.HTTP_ERROR, e.kind(), type + " " + e.getMessage());
                            assertTrue(e.getMessage().startsWith("HTTP 401"), e.getMessage());
                        }
                    }
                }
            }
        } finally {
            stub.stop();
        }
    }

    @Test
    void unreachableBackendOpensCircuitAfterThreshold() throws Exception {
        StubLlmServer stub = StubLlmServer.start(0, null);
        int port = stub.port();
        stub.stop();
        AtomicLong now = new AtomicLong(1_000_000);
        LlmConfig cfg = config(OLLAMA, port, "", 0, 3);
        try (LlmService svc = new LlmService(cfg, LlmService.createProvider(cfg), now::get, 1)) {
            for (int i = 0; i < 3; i++) {
                assertEquals(CircuitBreaker.State.CLOSED, svc.circuitState());
                assertEquals(LlmException.Kind.UNAVAILABLE, failure(svc, backendTest()).kind());
            }
            assertEquals(CircuitBreaker.State.OPEN, svc.circuitState());
            assertFalse(svc.isAvailable());
            assertEquals(LlmException.Kind.CIRCUIT_OPEN, failure(svc, backendTest()).kind());
            assertEquals(3, svc.stats().requests());

            now.addAndGet(cfg.circuitOpenMs());
            assertEquals(CircuitBreaker.State.HALF_OPEN, svc.circuitState());
            stub = StubLlmServer.start(port, null);
            assertFalse(call(svc, backendTest()).text().isBlank());
            assertEquals(CircuitBreaker.State.CLOSED, svc.circuitState());
        } finally {
            stub.stop();
        }
    }
}
