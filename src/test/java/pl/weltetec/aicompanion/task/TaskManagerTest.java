/*
 * Feeds TaskManager Probe tasks with a List<String> as the context, the same list passed to every
 * manager call, so each start, tick and stop lands in the log in call order and the tests compare
 * whole sequences. History records are checked as state and outcome strings.
 */
package pl.weltetec.aicompanion.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.weltetec.aicompanion.plan.Goal;
import pl.weltetec.aicompanion.plan.PlanStep;

/** The queue's error paths: a step that throws on start fails, and a cancelled step hands back to the background task. */
class TaskManagerTest {
    /** Writes each call to the log it gets as context; throws from start when asked to. */
    static final class Probe extends Task<List<String>> {
        final String name;
        final boolean throwOnStart;

        Probe(String name, boolean throwOnStart) {
            super(PlanStep.simple(Goal.STAY));
            this.name = name;
            this.throwOnStart = throwOnStart;
        }

        @Override public long timeoutTicks() { return 0; }

        @Override
        public void start(List<String> log) {
            log.add("start " + name);
            if (throwOnStart) throw new IllegalStateException("no start");
        }

        @Override
        public TickResult tick(List<String> log) {
            log.add("tick " + name);
            return TickResult.CONTINUE;
        }

        @Override public void stop(List<String> log) { log.add("stop " + name); }
    }

    @Test
    void aStepThatThrowsOnStartFailsAndDropsTheRestOfThePlan() {
        List<String> log = new ArrayList<>();
        TaskManager<List<String>> m = new TaskManager<>(5, 10);
        m.submitPlan(log, List.of(new Probe("broken", true), new Probe("next", false)), "plan");
        m.tick(log, 1, false);
        // The failure empties both the running slot and the queue in the same tick.
        assertTrue(m.current().isEmpty() && m.queued().isEmpty());
        // reversed() puts the broken step's FAILED record before the CANCELLED record of the step
        // it dropped.
        assertEquals(List.of("FAILED internal error: IllegalStateException", "CANCELLED previous step failed"),
                m.history().reversed().stream().map(r -> r.state() + " " + r.outcome()).toList());
        m.tick(log, 2, false);
        // stop still runs after a start that threw, and next never starts, even after a second
        // tick.
        assertEquals(List.of("start broken", "stop broken"), log);
    }

    @Test
    void cancellingTheRunningStepRestartsTheBackgroundTask() {
        List<String> log = new ArrayList<>();
        TaskManager<List<String>> m = new TaskManager<>(5, 10);
        m.setBackground(log, new Probe("follow", false));
        m.submitPlan(log, List.of(new Probe("work", false)), "plan");
        m.tick(log, 1, false);
        m.cancelForeground(log, "stopped by owner");
        m.tick(log, 2, false);
        // The background task is stopped while work runs and started again after the cancel; work
        // ticks only once, on tick 1.
        assertEquals(List.of("start follow", "stop follow", "start work", "tick work", "stop work", "start follow", "tick follow"), log);
    }
}
