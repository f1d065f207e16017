/*
 * Bundles a skill attempt's status, skill name and message; callers build results through ok or
 * of, and success is true only for the SUCCESS status.
 */
package pl.weltetec.aicompanion.skill;

/** Outcome of a skill attempt. */
public record SkillResult(Status status, String skill, String message) {

    public enum Status {
        SUCCESS,
        ON_COOLDOWN,
        NO_RESOURCES,
        INVALID_TARGET,
        OUT_OF_RANGE,
        NOT_PERMITTED,
        RATE_LIMITED,
        FAILED
    }

    public boolean success() {
        return status == Status.SUCCESS;
    }

    public static SkillResult ok(String skill, String message) {
        return new SkillResult(Status.SUCCESS, skill, message);
    }

    public static SkillResult of(Status status, String skill, String message) {
        return new SkillResult(status, skill, message);
    }
}
