/*
 * Records which configurations have been reached and which of them are initial, and hands every
 * transition to a replaceable storage that doubles as the graph view. Pick the storage with one of
 * the three selector methods before the first transition, because a selector replaces the storage
 * and drops what the old one held. The known and initial sets are read and written only under the
 * instance lock.
 */
package obp2.statespace;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import obp2.core.IGraphAccess;
import obp2.core.IStateSpaceManager;
import obp2.statespace.graph.CountingTransitionStorage;
import obp2.statespace.graph.FullTransitionStorage;
import obp2.statespace.graph.ITransitionStorage;
import obp2.statespace.graph.ParentTransitionStorage;

/**
 * Keeps the known configurations in memory, and the transitions in the installed storage
 * (counting when none is chosen).
 */
public class SimpleStateSpaceManager<C, A, O> implements IStateSpaceManager<C, A, O> {
    /**
     * Replaced wholesale by the selectors below, so any graph view handed out earlier keeps
     * pointing at the old storage.
     */
    public ITransitionStorage<C, A, O> transitionStorage = new CountingTransitionStorage<>();

    private final Set<C> known = new HashSet<>();
    private final Set<C> initial = new LinkedHashSet<>();

    public void fullTransitionStorage() {
        transitionStorage = new FullTransitionStorage<>();
    }

    public void parentTransitionStorage() {
        transitionStorage = new ParentTransitionStorage<>();
    }

    public void countingTransitionStorage() {
        transitionStorage = new CountingTransitionStorage<>();
    }

    @Override
    public synchronized boolean addInitialConfiguration(C configuration) {
        initial.add(configuration);
        // Gives true only the first time the configuration is seen, whether it first came as an
        // initial configuration or as a target. Adding the same initial configuration twice leaves
        // one copy in the set.
        return known.add(configuration);
    }

    @Override
    public synchronized boolean addTransition(C source, A action, C target) {
        transitionStorage.addTransition(source, action, target);
        // Only the target is recorded as known, so a source must have been reached earlier, as an
        // initial configuration or as a target. The result is true when the target is new.
        return known.add(target);
    }

    @Override
    public synchronized Set<C> initialConfigurations() {
        // The copy is taken under the lock, so callers iterate a stable snapshot in insertion
        // order.
        return Collections.unmodifiableSet(new LinkedHashSet<>(initial));
    }

    @Override
    public IGraphAccess<C, A, O> getGraphView() {
        // Not synchronized; it returns whichever storage is installed at the moment of the call.
        return transitionStorage;
    }
}
