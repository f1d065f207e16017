package pl.weltetec.aicompanion.voice;

import java.util.concurrent.CompletableFuture;

import pl.weltetec.aicompanion.personality.CharacterVoiceProfile;

/**
 * Text-to-speech backend abstraction. Implementations receive text plus the character's
 * voice profile and return the produced audio bytes or a failed future.
 */
public interface SpeechProvider {
    /**
     * Completes with the audio bytes, or fails exceptionally when no audio can be produced.
     */
    CompletableFuture<byte[]> synthesize(SpeechRequest request);

    void cancelAll();

    /**
     * The no-op implementation returns false here and fails every synthesis.
     */
    boolean isAvailable();

    /** A request for speech: the text to render, its language, and the character's voice profile. */
    record SpeechRequest(String text, String language, CharacterVoiceProfile voice) {
    }
}
