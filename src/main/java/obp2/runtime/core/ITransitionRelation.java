/*
 * Semantics of a model seen as a graph: its initial configurations, the fireables of a
 * configuration, and the result of firing one of them.
 */
package obp2.runtime.core;

import java.util.Collection;
import java.util.Set;

import obp2.core.IFiredTransition;

import plug.utils.Pair;

public interface ITransitionRelation<C, A, O> extends ILanguageService<C, A, O> {
    Set<C> initialConfigurations();

    /**
     * A new, modifiable collection: callers may remove from it.
     */
    Collection<A> fireableTransitionsFrom(C source);

    /**
     * Callers in this code treat a null result as a blocked firing and skip it.
     */
    IFiredTransition<C, A, O> fireOneTransition(C source, A action);

    /**
     * True when firing a fireable may give no target.
     */
    default boolean hasBlockingTransitions() {
        return false;
    }

    /**
     * The action and payload of a transition from source that reaches target, or null.
     */
    default Pair<A, O> transitionFromSourceToTarget(C source, C target) {
        // Fires each fireable in turn until one reaches the target, at the cost of one firing per
        // fireable tried. The first match in iteration order wins and brings its payload with it.
        for (A action : fireableTransitionsFrom(source)) {
            IFiredTransition<C, A, O> fired = fireOneTransition(source, action);
            if (fired != null && fired.getTargets().contains(target)) {
                return new Pair<>(action, fired.getPayload());
            }
        }
        return null;
    }
}
