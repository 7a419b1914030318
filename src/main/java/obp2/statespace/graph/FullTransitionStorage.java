/*
 * Stores every edge as a successor set per source and remembers, for each target, the first source
 * seen to reach it. Both forward walks and one path back toward the first discovery are therefore
 * possible. All access goes through the instance lock.
 */
package obp2.statespace.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every transition: the successors of each configuration, and the first parent of each.
 */
public class FullTransitionStorage<V, A, O> implements ITransitionStorage<V, A, O> {
    private final Map<V, Set<V>> successors = new HashMap<>();
    private final Map<V, V> parents = new HashMap<>();

    @Override
    public synchronized void addTransition(V source, A action, V target) {
        // The LinkedHashSet keeps successors in firing order. It drops a repeated edge between the
        // same pair, even when the action differs, because the action is not stored.
        successors.computeIfAbsent(source, k -> new LinkedHashSet<>()).add(target);
        // putIfAbsent keeps the first parent, so later edges into the same target never move it.
        parents.putIfAbsent(target, source);
    }

    @Override
    public synchronized Collection<V> getSuccessors(V vertex) {
        // A vertex with no recorded outgoing edge gives an empty set instead of null.
        return successors.getOrDefault(vertex, Collections.emptySet());
    }

    @Override
    public synchronized V getParent(V vertex) {
        return parents.get(vertex);
    }
}
