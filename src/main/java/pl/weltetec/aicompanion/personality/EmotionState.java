package pl.weltetec.aicompanion.personality;

import java.util.Locale;

/** What the companion is feeling right now. Events raise an emotion with an intensity and the intensity
 *  decays on its own until the companion is calm again. */
public final class EmotionState {
    /**
     * Priorities are distinct, so an equal priority in stimulate only ever means the same emotion.
     */
    public enum Emotion {
        CALM(0), CURIOUS(1), SATISFIED(2), EXCITED(3), FRUSTRATED(4), CONCERNED(5);
        final int priority;
        Emotion(int p) { this.priority = p; }

        /**
         * Unknown names and null fall back to CALM instead of throwing.
         */
        public static Emotion parse(String s) {
            try { return Emotion.valueOf(s.toUpperCase(Locale.ROOT)); }
            catch (RuntimeException ignored) { return CALM; }
        }
    }

    public static final double DECAY_PER_SECOND = 0.02;
    public static final double CALM_THRESHOLD = 0.15;

    private Emotion emotion = Emotion.CALM;
    private double intensity;

    public Emotion emotion() { return emotion; }
    public double intensity() { return intensity; }

    /** Raise an emotion. A stronger or higher-priority emotion takes over; the same one reinforces its
     *  intensity. Returns true when the dominant emotion changed. */
    public boolean stimulate(Emotion e, double baseIntensity, double expressiveness) {
        if (e == Emotion.CALM) return false;
        // Expressiveness 0..1 becomes a 0.5..1.5 multiplier. With base 0.6 that gives 0.3 at 0 and
        // 0.9 at 1, and the result is capped at 1.0.
        double scaled = Math.min(1.0, Math.max(0.0, baseIntensity) * (0.5 + Math.max(0.0, Math.min(1.0, expressiveness))));
        // A lower-priority emotion never displaces a higher one, however strong. A weaker repeat
        // of the same emotion is ignored.
        boolean take = emotion == Emotion.CALM || e.priority > emotion.priority
                || (e.priority == emotion.priority && scaled >= intensity);
        if (!take) return false;
        boolean changed = e != emotion;
        intensity = changed ? scaled : Math.max(scaled, intensity);   // reinforce, never downgrade on repeat
        emotion = e;
        return changed;
    }

    /** Lowers the intensity by the elapsed time; below the threshold the companion becomes calm. */
    public void decay(double seconds) {
        if (emotion == Emotion.CALM) return;
        intensity -= DECAY_PER_SECOND * seconds;
        // At 0.02 per second, intensity 0.5 drops below the threshold after about 17.5 s.
        if (intensity < CALM_THRESHOLD) { emotion = Emotion.CALM; intensity = 0.0; }
    }

    /** Direct assignment for callers that compute the state themselves. */
    public void set(Emotion e, double i) {
        this.emotion = e;
        this.intensity = e == Emotion.CALM ? 0.0 : Math.max(0.0, Math.min(1.0, i));
    }

    public String describe() {
        if (emotion == Emotion.CALM) return "calm";
        String degree = intensity > 0.66 ? "strongly" : intensity > 0.33 ? "moderately" : "slightly";
        return degree + " " + emotion.name().toLowerCase(Locale.ROOT);
    }
}
