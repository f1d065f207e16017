/*
 * Runs provider calls off the caller's thread. submit validates a request and hands it to a small
 * fixed pool. Each worker runs run(), which loops over attempts; every attempt is gated by
 * cancellation, the sliding rate window and the circuit breaker, and a retryable failure is
 * followed by an exponential backoff. Outcomes are reported through the Handle's
 * CompletableFuture, where the first completion wins and later ones, such as a result arriving
 * after cancel, are ignored. Counters are atomics read by stats(), while the rate window and the
 * breaker are each guarded by their own synchronized methods.
 */
package pl.weltetec.aicompanion.llm;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared runtime: bounded queue + small worker pool, rate limiting, in-process retry with
 * exponential backoff, and a {@link CircuitBreaker}. Results are delivered through the returned
 * {@link CompletableFuture}, and a {@link Handle} supports cancellation so a stale request is
 * abandoned when its caller no longer needs it.
 *
 * <p>The queue is intentionally short: a request waits briefly or is rejected, it never blocks the
 * submitting thread.</p>
 */
public final class LlmService implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("ai_companion/llm");
    /**
     * Static so thread names stay unique across all service instances in the process.
     */
    private static final AtomicInteger THREADS = new AtomicInteger();

    private final LlmConfig config;
    private final LlmProvider provider;
    private final java.util.function.LongSupplier clock;
    private final CircuitBreaker breaker;
    private final ThreadPoolExecutor executor;
    /**
     * Holds the clock times at which recent attempts started; it is touched only inside the
     * synchronized takeRateSlot.
     */
    private final Deque<Long> window = new ArrayDeque<>();
    private final long backoffBaseMs;

    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong successes = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong totalLatency = new AtomicLong();
    /**
     * -1 means no successful call yet; volatile because stats() reads it from other threads.
     */
    private volatile long lastLatencyMs = -1;
    private volatile String lastError = "";

    public LlmService(LlmConfig config, LlmProvider provider) {
        this(config, provider, System::currentTimeMillis, 500);
    }

    /**
     * The clock drives both the breaker and the rate window, so a test clock controls both; the
     * public constructor uses 500 ms as the backoff base.
     */
    public LlmService(LlmConfig config, LlmProvider provider, java.util.function.LongSupplier clock,
                      long backoffBaseMs) {
        this.config = config;
        this.provider = provider;
        this.clock = clock;
        this.backoffBaseMs = backoffBaseMs;
        this.breaker = new CircuitBreaker(config.circuitFailureThreshold(), config.circuitOpenMs(), clock);
        int n = Math.max(1, config.maxConcurrent());
        // A fixed pool of n threads with room for 8 waiting tasks: with maxConcurrent 1, one
        // request runs and eight wait, so a tenth pending submission is rejected.
        this.executor = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(8),
                r -> {
                    Thread t = new Thread(r, "ai-companion-llm-" + THREADS.incrementAndGet());
                    // Daemon threads keep pending calls from holding the JVM open at exit.
                    t.setDaemon(true);
                    return t;
                });
        // Lets idle core threads exit after 30 s, so an unused service holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public LlmConfig config() {
        return config;
    }

    public boolean isEnabled() {
        // Both checks are needed because createProvider returns null for NONE.
        return provider != null && config.provider() != LlmConfig.ProviderType.NONE;
    }

    /** True when enabled and the breaker is not currently failing fast. */
    public boolean isAvailable() {
        // breaker.state() already reports HALF_OPEN once the open period has elapsed, so this
        // turns true after the cooldown even before a probe runs.
        return isEnabled() && breaker.state() != CircuitBreaker.State.OPEN;
    }

    public CircuitBreaker.State circuitState() {
        return breaker.state();
    }

    public void resetCircuit() {
        breaker.reset();
    }

    /** Cancellation handle: {@link #cancel()} aborts the result and discards any late completion. */
    public static final class Handle {
        private final CompletableFuture<LlmResponse> result = new CompletableFuture<>();
        /**
         * Assigned only after executor.submit returns; if cancel runs before that, it finds null
         * and the cancelled flag alone stops the task at its next attempt check.
         */
        private volatile java.util.concurrent.Future<?> task;
        private volatile boolean cancelled;

        public CompletableFuture<LlmResponse> result() {
            return result;
        }

        public void cancel() {
            // The flag is set before interrupting so run's pre-attempt check sees it; completing
            // the future does nothing if a result has already been delivered.
            cancelled = true;
            java.util.concurrent.Future<?> t = task;
            if (t != null) t.cancel(true);
            result.completeExceptionally(new LlmException(LlmException.Kind.CANCELLED, "cancelled"));
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Submit a request. {@code stillWanted} is re-checked before every attempt, so a request whose
     * caller has already gone is not executed again.
     */
    public Handle submit(LlmRequest request, BooleanSupplier stillWanted) {
        Handle h = new Handle();
        // Early rejections complete the future directly, without touching the executor, the
        // breaker or any counter.
        if (!isEnabled()) {
            h.result.completeExceptionally(new LlmException(LlmException.Kind.DISABLED, "LLM backend disabled"));
            return h;
        }
        // Example: a 2,000-char system prompt plus an 11,000-char message is 13,000 > 12,000, so
        // the request is rejected as TOO_LARGE.
        if (request.totalChars() > config.maxPromptChars()) {
            h.result.completeExceptionally(new LlmException(LlmException.Kind.TOO_LARGE,
                    "prompt has " + request.totalChars() + " chars, limit " + config.maxPromptChars()));
            return h;
        }
        try {
            // The task may already be running by the time h.task is assigned.
            h.task = executor.submit(() -> run(request, stillWanted, h));
        } catch (RejectedExecutionException e) {
            h.result.completeExceptionally(new LlmException(LlmException.Kind.RATE_LIMITED, "request queue full"));
        }
        return h;
    }

    private void run(LlmRequest request, BooleanSupplier stillWanted, Handle h) {
        LlmException last = null;
        // maxRetries 1 gives two attempts; a negative value is treated as 0, giving one.
        int attempts = Math.max(0, config.maxRetries()) + 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Checked before every attempt, the first included; this CANCELLED path bypasses
            // fail(), so it is not counted as a failure.
            if (h.isCancelled() || executor.isShutdown() || Thread.currentThread().isInterrupted()
                    || !stillWanted.getAsBoolean()) {
                h.result.completeExceptionally(new LlmException(LlmException.Kind.CANCELLED, "request no longer needed"));
                return;
            }
            // Retries consume rate slots too, and running out ends the request without a retry.
            if (!takeRateSlot()) {
                fail(h, new LlmException(LlmException.Kind.RATE_LIMITED,
                        "rate limit " + config.maxRequestsPerMinute() + "/min"));
                return;
            }
            // In half-open, only one probe gets through, so other requests at the same moment fail
            // here with CIRCUIT_OPEN.
            if (!breaker.tryAcquire()) {
                fail(h, new LlmException(LlmException.Kind.CIRCUIT_OPEN,
                        "backend circuit open after repeated failures"));
                return;
            }
            requests.incrementAndGet();
            try {
                LlmResponse resp = provider.complete(request);
                // An oversized reply is neutral for the breaker; the exception thrown here lands
                // in the catch below and, since TOO_LARGE is not retryable, ends the loop.
                if (resp.text().length() > config.maxResponseChars()) {
                    breaker.onNeutral();
                    throw new LlmException(LlmException.Kind.TOO_LARGE,
                            "response exceeds " + config.maxResponseChars() + " chars");
                }
                breaker.onSuccess();
                successes.incrementAndGet();
                totalLatency.addAndGet(resp.latencyMs());
                lastLatencyMs = resp.latencyMs();
                if (config.diagnosticLogging()) {
                    LOG.info("[{}] {} ok in {}ms ({} in / {} out tokens, finish={})",
                            provider.name(), request.purpose(), resp.latencyMs(),
                            resp.promptTokens(), resp.outputTokens(), resp.finishReason());
                }
                h.result.complete(resp);
                return;
            } catch (LlmException e) {
                last = e;
                // Cancellation raised by the provider, e.g. from an interrupt, is neutral for the
                // breaker and is not counted by fail().
                if (e.kind() == LlmException.Kind.CANCELLED) {
                    breaker.onNeutral();
                    h.result.completeExceptionally(e);
                    return;
                }
                if (e.isBackendFailure()) {
                    breaker.onFailure();
                } else {
                    breaker.onNeutral(); // deterministic failure: do not open the breaker
                }
                if (config.diagnosticLogging()) {
                    LOG.warn("[{}] {} attempt {} failed: {} {}", provider.name(), request.purpose(),
                            attempt + 1, e.kind(), e.getMessage());
                }
                // Backoff with a 500 ms base waits 500 ms after attempt 0, 1000 ms after attempt
                // 1, and 2000 ms after attempt 2.
                if (!e.kind().retryable || attempt + 1 >= attempts) break;
                try {
                    // The sleep runs on the pool thread, so Handle.cancel or close can interrupt
                    // it and land in the handler below.
                    Thread.sleep(backoffBaseMs * (1L << attempt)); // exponential backoff per attempt
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    h.result.completeExceptionally(new LlmException(LlmException.Kind.CANCELLED, "cancelled during backoff"));
                    return;
                }
            } catch (RuntimeException e) {
                breaker.onNeutral();
                last = new LlmException(LlmException.Kind.BAD_RESPONSE,
                        "unexpected response structure: " + e.getClass().getSimpleName());
                break;
            }
        }
        // last is non-null here: the loop only ends without returning after a catch block has set
        // it.
        fail(h, last);
    }

    private void fail(Handle h, LlmException e) {
        // Only reached on failure paths; cancellations and the early rejections in submit are not
        // counted.
        failures.incrementAndGet();
        lastError = e.kind() + ": " + e.getMessage();
        h.result.completeExceptionally(e);
    }

    // Sliding one-minute window of request start times.
    private synchronized boolean takeRateSlot() {
        long now = clock.getAsLong();
        while (!window.isEmpty() && now - window.peekFirst() >= 60_000L) window.pollFirst();
        if (config.maxRequestsPerMinute() > 0 && window.size() >= config.maxRequestsPerMinute()) {
            return false;
        }
        window.addLast(now);
        return true;
    }

    public record Stats(long requests, long successes, long failures, long avgLatencyMs,
                        long lastLatencyMs, String lastError, CircuitBreaker.State circuit, int queued) {
    }

    public Stats stats() {
        long ok = successes.get();
        // The average is the integer mean over successful calls only, or -1 when there are none;
        // queued counts waiting tasks, not running ones.
        return new Stats(requests.get(), ok, failures.get(),
                ok == 0 ? -1 : totalLatency.get() / ok, lastLatencyMs, lastError,
                breaker.state(), executor.getQueue().size());
    }

    @Override
    public void close() {
        // Interrupts running workers, so their in-flight calls end as CANCELLED. Queued requests are
        // run here only to end the same way, as the shutdown check stops them before any attempt.
        executor.shutdownNow().forEach(Runnable::run);
    }

    /** Build the configured provider, or {@code null} for {@link LlmConfig.ProviderType#NONE}. */
    public static LlmProvider createProvider(LlmConfig config) {
        // The switch covers every ProviderType; NONE yields null, which makes isEnabled false.
        return switch (config.provider()) {
            case OLLAMA -> new OllamaProvider(config);
            case OPENAI_COMPATIBLE -> new OpenAiCompatibleProvider(config);
            case GEMINI -> new GeminiProvider(config);
            case NONE -> null;
        };
    }
}
