/*
 * Each test builds an LlmConfig by hand and sends real HTTP requests through LlmService to
 * StubLlmServer on a local port. One test checks that a missing or wrong API key gets HTTP 401
 * under the OpenAI-compatible and Gemini protocols. The other drives the circuit breaker with a
 * fake clock: failures open it, time moves it to half-open, and one success closes it again.
 */
package pl.weltetec.aicompanion.llm;

import org.junit.jupiter.api.Test;
import standin.StubLlmServer;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;
import static pl.weltetec.aicompanion.llm.LlmConfig.ProviderType.*;

/** The API key per protocol and the circuit's half-open recovery, through the mod's LlmService and the stand-in model server. */
class LlmProvidersTest {

    /**
     * The base URL gets /v1 for OpenAI-compatible and /v1beta for Gemini, and no suffix for any
     * other type.
     */
    static LlmConfig config(LlmConfig.ProviderType type, int port, String keyEnv, int retries, int threshold) {
        String base = "http://127.0.0.1:" + port + switch (type) {
            case OPENAI_COMPATIBLE -> "/v1";
            case GEMINI -> "/v1beta";
            default -> "";
        };
        return new LlmConfig(type, base, "stub-model", keyEnv, 5000, 512, 0.4, type == GEMINI ? "low" : "",
                retries, 1000, 2, threshold, 60_000, 16_000, 8000, true, false);
    }

    static LlmResponse call(LlmService svc, LlmRequest req) throws Exception {
        // The supplier passed to submit always returns true, and the result is awaited for at most
        // 15 seconds.
        return svc.submit(req, () -> true).result().get(15, TimeUnit.SECONDS);
    }

    static LlmException failure(LlmService svc, LlmRequest req) throws Exception {
        ExecutionException e = assertThrows(ExecutionException.class, () -> call(svc, req));
        // The LlmException comes back wrapped as the cause of the future's ExecutionException.
        return assertInstanceOf(LlmException.class, e.getCause());
    }

    static LlmRequest backendTest() {
        // The Polish letters check that non-ASCII text survives the request and reply.
        return LlmRequest.of("backend-test", "Reply with JSON only.", "Return {\"ok\":true,\"pl\":\"zażółć gęślą jaźń\"}", true, null);
    }

    @Test
    void apiKeyIsCheckedPerProtocol() throws Exception {
        // LlmConfig names an environment variable: the pom sets these two for the tests, the right and a wrong key.
        String right = "AI_COMPANION_TEST_KEY", wrong = "AI_COMPANION_TEST_WRONG_KEY";
        // Port 0 picks a free port, and the server accepts only the key held by the right
        // variable.
        StubLlmServer stub = StubLlmServer.start(0, System.getenv(right).strip());
        try {
            for (LlmConfig.ProviderType type : List.of(OPENAI_COMPATIBLE, GEMINI)) {
                // The empty name is the no-key case, which must be refused like the wrong key.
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
        // Starting the server and stopping it at once yields a port with nothing listening on it.
        StubLlmServer stub = StubLlmServer.start(0, null);
        int port = stub.port();
        stub.stop();
        // The service reads this counter as its clock, so time moves only when the test adds to
        // it.
        AtomicLong now = new AtomicLong(1_000_000);
        LlmConfig cfg = config(OLLAMA, port, "", 0, 3);
        try (LlmService svc = new LlmService(cfg, LlmService.createProvider(cfg), now::get, 1)) {
            // With the threshold at 3, the first three failures happen while the circuit is still
            // closed.
            for (int i = 0; i < 3; i++) {
                assertEquals(CircuitBreaker.State.CLOSED, svc.circuitState());
                assertEquals(LlmException.Kind.UNAVAILABLE, failure(svc, backendTest()).kind());
            }
            assertEquals(CircuitBreaker.State.OPEN, svc.circuitState());
            assertFalse(svc.isAvailable());
            assertEquals(LlmException.Kind.CIRCUIT_OPEN, failure(svc, backendTest()).kind());
            // The call refused with CIRCUIT_OPEN sent no request, so the count stays at 3.
            assertEquals(3, svc.stats().requests());

            // Moving the clock on by the open duration is enough to reach half-open, with no
            // waiting.
            now.addAndGet(cfg.circuitOpenMs());
            assertEquals(CircuitBreaker.State.HALF_OPEN, svc.circuitState());
            // A server started on the same port lets the half-open test call succeed.
            stub = StubLlmServer.start(port, null);
            assertFalse(call(svc, backendTest()).text().isBlank());
            assertEquals(CircuitBreaker.State.CLOSED, svc.circuitState());
        } finally {
            stub.stop();
        }
    }
}
