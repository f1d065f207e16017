package pl.weltetec.aicompanion.voice;

import java.util.concurrent.CompletableFuture;

/** Speech provider that never produces audio and always reports itself unavailable. */
public final class NoopSpeechProvider implements SpeechProvider {
    /**
     * Shared stateless instance, since the class holds no fields.
     */
    public static final NoopSpeechProvider INSTANCE = new NoopSpeechProvider();

    @Override
    public CompletableFuture<byte[]> synthesize(SpeechRequest request) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("speech disabled"));
    }

    @Override
    public void cancelAll() {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
