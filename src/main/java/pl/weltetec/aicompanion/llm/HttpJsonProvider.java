/*
 * Supplies the common POST-and-parse step for the JSON providers: a subclass builds a body and
 * headers, calls postJson, and reads back a JsonObject. Transport exceptions and HTTP status codes
 * are translated into LlmException kinds. In LlmService, the kind's retryable flag decides whether
 * to back off and retry, and isBackendFailure decides whether the circuit breaker counts the
 * failure. Error messages carry only exception class names, status codes or a shortened body
 * snippet.
 */
package pl.weltetec.aicompanion.llm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Shared plumbing for the HTTP/JSON providers: executes the request and maps every failure mode
 * (timeout, connection refused, non-2xx, non-JSON, oversized body) onto a typed {@link LlmException}.
 */
abstract class HttpJsonProvider implements LlmProvider {

    protected final LlmConfig config;
    private final HttpClient client;

    protected HttpJsonProvider(LlmConfig config) {
        this.config = config;
        // The connect timeout is capped at 10 s while the whole request gets timeoutMs: with
        // 30,000 ms, connecting may take 10 s and the full exchange 30 s.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(Math.min(config.timeoutMs(), 10_000)))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    protected static String trimSlash(String url) {
        // Removes at most one trailing slash: "a//" becomes "a/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** POST JSON and return the parsed response object, or throw a typed {@link LlmException}. */
    protected JsonObject postJson(String url, JsonObject body, Map<String, String> headers) throws LlmException {
        HttpResponse<String> resp;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMillis(config.timeoutMs()))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            headers.forEach(b::header);

            // Catch order matters: HttpConnectTimeoutException extends HttpTimeoutException, and
            // both it and ConnectException are IOExceptions, so the specific handlers must come
            // first. A connect timeout maps to UNAVAILABLE, a request timeout to TIMEOUT; both are
            // retryable.
            resp = client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpConnectTimeoutException e) {
            throw new LlmException(LlmException.Kind.UNAVAILABLE, "backend unreachable: " + e.getClass().getSimpleName());
        } catch (HttpTimeoutException e) {
            throw new LlmException(LlmException.Kind.TIMEOUT, "request timed out after " + config.timeoutMs() + "ms");
        } catch (ConnectException e) {
            throw new LlmException(LlmException.Kind.UNAVAILABLE, "backend unreachable: " + e.getClass().getSimpleName());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker loop in LlmService still sees the
            // interruption after this method returns.
            Thread.currentThread().interrupt();
            throw new LlmException(LlmException.Kind.CANCELLED, "request cancelled");
        } catch (IOException e) {
            // Only the exception class, never the raw message.
            throw new LlmException(LlmException.Kind.UNAVAILABLE, "I/O error: " + e.getClass().getSimpleName());
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException for a malformed URL; it is mapped to
            // HTTP_ERROR, which is not retried.
            throw new LlmException(LlmException.Kind.HTTP_ERROR, "invalid endpoint URL");
        }

        int code = resp.statusCode();
        String text = resp.body() == null ? "" : resp.body();
        // 429 is tested before the generic 4xx branch so it becomes the retryable SERVER_ERROR
        // rather than HTTP_ERROR; other 4xx codes include up to 200 characters of the body.
        if (code == 429) {
            // Backend rate limit is an availability failure, not a caller error.
            throw new LlmException(LlmException.Kind.SERVER_ERROR, "backend rate limit (429)");
        }
        if (code >= 500) {
            throw new LlmException(LlmException.Kind.SERVER_ERROR, "backend error " + code);
        }
        if (code >= 400) {
            throw new LlmException(LlmException.Kind.HTTP_ERROR, "HTTP " + code + ": " + abbreviate(text, 200));
        }
        // Pre-parse cap (chars * a UTF-8 byte stand-in) before allocating a parse tree.
        if (text.length() > (long) config.maxResponseChars() * 8 + 65_536) {
            // With maxResponseChars 8000 the cap is 8000*8+65,536 = 129,536 characters; the long
            // cast keeps a large setting from overflowing int.
            throw new LlmException(LlmException.Kind.TOO_LARGE, "response body too large");
        }
        try {
            // getAsJsonObject throws IllegalStateException when the top level is an array or
            // primitive, which is why both exception types become BAD_RESPONSE.
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new LlmException(LlmException.Kind.BAD_RESPONSE, "response is not a JSON object");
        }
    }

    protected static String abbreviate(String s, int max) {
        // Collapses whitespace so a multi-line error body fits on one line ("a\n\n b" becomes "a
        // b"), then cuts to max characters and appends "...".
        String one = s.replaceAll("\\s+", " ");
        return one.length() <= max ? one : one.substring(0, max) + "...";
    }

    protected int outputTokens(LlmRequest request) {
        // A request value of 0 or less means "use the config value"; a positive one can only lower
        // it.
        return request.maxOutputTokens() > 0
                ? Math.min(request.maxOutputTokens(), config.maxOutputTokens())
                : config.maxOutputTokens();
    }
}
