package pl.weltetec.aicompanion.personality;

/** Per-character voice settings carried on the profile. */
public record CharacterVoiceProfile(String voiceId, double speed, double pitch, String style) {
    /**
     * Shared neutral instance: speed 1.0, pitch 0.0, with empty voice id and style.
     */
    public static final CharacterVoiceProfile DEFAULT = new CharacterVoiceProfile("", 1.0, 0.0, "");
}
