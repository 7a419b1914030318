/*
 * Builds a tree of executed paths in which equal configurations under the same parent share an
 * entry. Roots and steps are added one at a time or as chains. New entries go into a flat list, so
 * they can be replayed to the callbacks in creation order, and a reused entry triggers no
 * callback. Callbacks should therefore be set before adding, or iterateOverTrace used afterwards
 * to send everything again. A separate flag, set and cleared by callers, records whether a
 * counterexample is present.
 */
package obp2.simulation.trace_storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import plug.utils.Pair;

/**
 * A tree of trace entries: the roots, and every entry in insertion order. The user callbacks are
 * told of each new entry.
 */
public class TraceStore<C, A, O> {
    private final List<TraceEntry<C, A, O>> roots = new ArrayList<>();
    private final List<TraceEntry<C, A, O>> entries = new ArrayList<>();
    /**
     * The most recently created entry. A call that reuses an existing entry leaves it unchanged,
     * so it can differ from what that call returned.
     */
    private TraceEntry<C, A, O> lastEntry;
    private boolean hasCounterExample = false;
    /**
     * No-op defaults let entries be added before any callback is set.
     */
    private Consumer<TraceEntry<C, A, O>> addRootUserCallback = entry -> {};
    private Consumer<TraceEntry<C, A, O>> addStepUserCallback = entry -> {};

    public void setAddRootUserCallback(Consumer<TraceEntry<C, A, O>> callback) {
        addRootUserCallback = callback;
    }

    public void setAddStepUserCallback(Consumer<TraceEntry<C, A, O>> callback) {
        addStepUserCallback = callback;
    }

    public void addRoots(Set<C> configurations) {
        for (C configuration : configurations) {
            addRoot(configuration);
        }
    }

    /**
     * Returns the existing root of an equal configuration, or a new root.
     */
    TraceEntry<C, A, O> addRoot(C configuration) {
        // A linear scan over the roots, comparing configurations with equals, so roots are never
        // duplicated.
        for (TraceEntry<C, A, O> root : roots) {
            if (Objects.equals(root.getConfiguration(), configuration)) return root;
        }
        TraceEntry<C, A, O> root = new TraceEntry<>(configuration);
        roots.add(root);
        added(root);
        addRootUserCallback.accept(root);
        return root;
    }

    /**
     * Returns the parent's existing child of an equal configuration, or a new child; a null
     * parent adds a root.
     */
    public TraceEntry<C, A, O> addStep(TraceEntry<C, A, O> parent, C target, Pair<A, O> transition) {
        if (parent == null) return addRoot(target);
        // Only this parent's children are searched, so an equal configuration under another parent
        // gets its own entry.
        for (TraceEntry<C, A, O> child : parent.getChildren()) {
            if (Objects.equals(child.getConfiguration(), target)) return child;
        }
        TraceEntry<C, A, O> entry = new TraceEntry<>(parent, target, transition);
        added(entry);
        addStepUserCallback.accept(entry);
        return entry;
    }

    /**
     * Chains the configurations below an entry (a null entry makes the first one a root), each
     * step named by transitionFromSourceToTarget; returns the last entry of the chain.
     */
    public TraceEntry<C, A, O> addSteps(TraceEntry<C, A, O> from, List<C> configurations,
                                        BiFunction<C, C, Pair<A, O>> transitionFromSourceToTarget) {
        TraceEntry<C, A, O> entry = from;
        for (C configuration : configurations) {
            // For example, from null with [s0, s1, s2]: root s0, then s1 under s0 named by f(s0,
            // s1), then s2 under s1, and the s2 entry is returned. An empty list returns from
            // unchanged, which may be null.
            entry = entry == null
                    ? addRoot(configuration)
                    : addStep(entry, configuration, transitionFromSourceToTarget.apply(entry.getConfiguration(), configuration));
        }
        return entry;
    }

    /**
     * Chains the prefix then the configurations, from a root.
     */
    public TraceEntry<C, A, O> addSteps(List<C> prefix, List<C> configurations,
                                        BiFunction<C, C, Pair<A, O>> transitionFromSourceToTarget) {
        List<C> path = new ArrayList<>(prefix);
        path.addAll(configurations);
        // The cast picks the entry overload, since a bare null would match both. The joined lists
        // are not merged at the seam: prefix [s0] and configurations [s1, s2, s1] give s0, s1, s2,
        // s1, and the last s1 is a new child of s2.
        return addSteps((TraceEntry<C, A, O>) null, path, transitionFromSourceToTarget);
    }

    private void added(TraceEntry<C, A, O> entry) {
        entries.add(entry);
        lastEntry = entry;
    }

    /**
     * Replays every entry to the callbacks, parents first.
     */
    public void iterateOverTrace() {
        // The list is copied first, so a callback that adds entries cannot disturb the loop.
        // Entries are in creation order, so a parent created by this store is replayed before its
        // children.
        for (TraceEntry<C, A, O> entry : new ArrayList<>(entries)) {
            // An entry with no parent is replayed to the root callback.
            if (entry.getParent() == null) addRootUserCallback.accept(entry);
            else addStepUserCallback.accept(entry);
        }
    }

    public TraceEntry<C, A, O> getLastEntry() {
        return lastEntry;
    }

    public void setHasCounterExample() {
        hasCounterExample = true;
    }

    public void noCounterExample() {
        hasCounterExample = false;
    }

    public boolean hasCounterExample() {
        return hasCounterExample;
    }
}
