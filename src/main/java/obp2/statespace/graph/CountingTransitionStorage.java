/*
 * Counts the transitions it is given but keeps none of them. Graph queries therefore always give
 * no successors and no parent.
 */
package obp2.statespace.graph;

import java.util.Collection;
import java.util.Collections;

/**
 * Keeps no transition, only their number.
 */
public class CountingTransitionStorage<V, A, O> implements ITransitionStorage<V, A, O> {
    public long transitionCount = 0;

    @Override
    public synchronized void addTransition(V source, A action, V target) {
        // Incremented under the instance lock, so concurrent adds are each counted once.
        transitionCount++;
    }

    @Override
    public Collection<V> getSuccessors(V vertex) {
        return Collections.emptyList();
    }

    @Override
    public V getParent(V vertex) {
        return null;
    }
}
