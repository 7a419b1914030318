/*
 * Remembers, for each reached configuration, only the source of the first transition into it. One
 * path back can be followed by repeated getParent calls, but successors are never available.
 */
package obp2.statespace.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the first parent of each configuration, enough to rebuild one path back to a root.
 */
public class ParentTransitionStorage<V, A, O> implements ITransitionStorage<V, A, O> {
    private final Map<V, V> parents = new HashMap<>();

    @Override
    public synchronized void addTransition(V source, A action, V target) {
        // The first parent wins; later transitions into the same target are ignored, and the
        // action is never kept.
        parents.putIfAbsent(target, source);
    }

    @Override
    public Collection<V> getSuccessors(V vertex) {
        return Collections.emptyList();
    }

    @Override
    public synchronized V getParent(V vertex) {
        return parents.get(vertex);
    }
}
