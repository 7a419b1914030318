/*
 * Outcome of firing one action from a source: the source, its targets, the action and an optional
 * payload.
 */
package obp2.core;

import java.util.Collection;

import plug.utils.Pair;

/**
 * The result of firing an action from a source configuration: its targets and its payload.
 */
public interface IFiredTransition<C, A, O> {
    C getSource();

    Collection<C> getTargets();

    C getTarget(int index);

    A getAction();

    O getPayload();

    /**
     * The action and payload, as stored on the edges of a trace.
     */
    default Pair<A, O> getTransition() {
        // A new pair is built on each call.
        return new Pair<>(getAction(), getPayload());
    }
}
