/*
 * Walks the state space breadth-first from the new initial configurations and stores each
 * transition through the manager. It stops at the first configuration with no successor and
 * announces it in a FinalStateDetected. If the queue empties, an ExecutionEndedEvent is announced;
 * a stop from the monitor ends the run with neither event.
 */
package obp2.algorithms.verifiers.deadlock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import obp2.algorithms.verifiers.AbstractVerifier;
import obp2.core.IConfiguration;
import obp2.core.IStateSpaceManager;
import obp2.events.ExecutionEndedEvent;
import obp2.runtime.core.ITransitionRelation;

import plug.utils.Pair;

/**
 * Explores breadth-first and announces the first configuration with no successor.
 */
public class DeadlockVerifier<C extends IConfiguration, A> extends AbstractVerifier<C, A> {

    public DeadlockVerifier(ITransitionRelation<C, A, Object> runtime, IStateSpaceManager<C, A, Object> stateSpaceManager) {
        super(runtime, stateSpaceManager);
    }

    @Override
    public void execute() {
        Deque<C> queue = new ArrayDeque<>();
        for (C initial : runtime.initialConfigurations()) {
            if (addInitial(initial)) queue.add(initial);
        }
        while (!queue.isEmpty()) {
            if (!monitor.canContinue()) return;
            C source = queue.poll();
            List<Pair<A, C>> successors = successors(source);
            // successors drops blocked firings, so a configuration whose every fireable is blocked
            // also counts as final.
            if (successors.isEmpty()) {
                announcer.announce(new FinalStateDetected(this, source));
                return;
            }
            for (Pair<A, C> successor : successors) {
                // Only new targets are queued, so each configuration is expanded at most once.
                if (addTransition(source, successor.a, successor.b)) queue.add(successor.b);
            }
        }
        announcer.announce(new ExecutionEndedEvent(this));
    }
}
