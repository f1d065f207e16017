/*
 * Brings the companion back to its owner by navigating and, when that fails, teleporting through
 * the brain. checkStart and checkAbort share one test: the owner must be online and in the same
 * level. start announces the return with the rounded distance and starts navigation. tick then
 * finishes once within 3.5 blocks, re-targets the owner's current block every 40 ticks, and on
 * STUCK or NO_PATH tries a teleport before reporting a problem.
 */
package pl.weltetec.aicompanion.entity.task;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import pl.weltetec.aicompanion.agent.CompanionBrain;
import pl.weltetec.aicompanion.dialogue.DialogueEvent;
import pl.weltetec.aicompanion.dialogue.DialogueEventType;
import pl.weltetec.aicompanion.entity.CompanionEntity;
import pl.weltetec.aicompanion.plan.PlanStep;
import pl.weltetec.aicompanion.task.TickResult;
import pl.weltetec.aicompanion.world.Navigator;

/** RETURN_TO_OWNER: navigate to the owner, teleporting when the path runs out. */
public final class ReturnToOwnerTask extends CompanionTask {

    private final Navigator nav = new Navigator(100);
    /**
     * Tick counter used only to space out re-pathing. It is incremented every tick and never
     * reset.
     */
    private int repath;

    public ReturnToOwnerTask(CompanionBrain brain, PlanStep step) {
        super(brain, step);
    }

    @Override
    public long timeoutTicks() {
        // At 20 ticks per second this is 3600 ticks, or three minutes.
        return 20 * 180L;
    }

    @Override
    public Optional<String> checkStart(CompanionEntity c) {
        return checkAbort(c);
    }

    @Override
    public Optional<String> checkAbort(CompanionEntity c) {
        ServerPlayer o = owner();
        if (o == null) return Optional.of("owner is offline");
        // Compares level objects by identity, so the owner must stand in the same level instance
        // as the companion.
        if (o.level() != c.level()) return Optional.of("owner is in another dimension");
        return Optional.empty();
    }

    @Override
    public void start(CompanionEntity c) {
        brain.emit(DialogueEvent.of(DialogueEventType.RETURNING_TO_OWNER)
                .put("distance", Math.round(c.distanceTo(owner()))).build());
        // owner() is not null-checked here, so this relies on checkStart having refused an offline
        // owner.
        nav.start(owner().blockPosition(), 3.0, 1.2);
    }

    @Override
    public TickResult tick(CompanionEntity c) {
        ServerPlayer o = owner();
        // Success is judged by the real distance to the owner rather than by navigator status.
        // This means reaching an owner who has moved toward the companion still counts.
        if (c.distanceTo(o) <= 3.5) {
            c.getNavigation().stop();
            brain.emit(DialogueEvent.of(DialogueEventType.RETURNED_TO_OWNER).build());
            return TickResult.success(polish() ? "wróciłem do ciebie" : "back with you");
        }
        // The owner can move, so the target is refreshed. Because of the pre-increment from 0,
        // this happens on ticks 40, 80, 120 and so on.
        if (++repath % 40 == 0) nav.start(o.blockPosition(), 3.0, 1.2);
        var s = nav.tick(c);
        setProgress(Math.round(c.distanceTo(o)) + " blocks away");
        if (s == Navigator.Status.STUCK || s == Navigator.Status.NO_PATH) {
            // After a successful teleport the task keeps running, and the next tick's distance
            // check reports success.
            if (brain.tryTeleportToOwner(true)) return TickResult.CONTINUE;
            return TickResult.problem("cannot find a path to the owner");
        }
        return TickResult.CONTINUE;
    }

    @Override
    public boolean recover(CompanionEntity c, String reason) {
        // With no owner, navigation is pointed at the companion's own block and the recovery is
        // refused.
        nav.start(owner() != null ? owner().blockPosition() : c.blockPosition(), 3.0, 1.2);
        return owner() != null;
    }

    @Override
    public void stop(CompanionEntity c) {
        nav.stop(c);
    }
}
