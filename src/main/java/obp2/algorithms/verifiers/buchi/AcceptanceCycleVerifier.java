/*
 * Searches the state space for an accepting configuration that can be reached from an initial one
 * and lies on a cycle. An outer depth-first search stores every new configuration and transition
 * through the manager. When a configuration's successors are exhausted and it is accepting, an
 * inner search from it looks for a way back, and all inner searches share one set of
 * configurations. A lasso that is found is announced as a failed property and the run stops. A
 * full search with no lasso ends with an ExecutionEndedEvent, while a stop from the monitor ends
 * the run with no event.
 */
package obp2.algorithms.verifiers.buchi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import obp2.algorithms.verifiers.AbstractVerifier;
import obp2.core.IConfiguration;
import obp2.core.IStateSpaceManager;
import obp2.events.ExecutionEndedEvent;
import obp2.events.PropertyEvent;
import obp2.runtime.core.ITransitionRelation;

import plug.utils.Pair;

/**
 * Nested depth-first search for a reachable accepting configuration on a cycle. Such a lasso is
 * an accepting run of the module's Büchi automaton, so it is announced as a violation.
 */
public class AcceptanceCycleVerifier<C extends IConfiguration, A> extends AbstractVerifier<C, A> {

    /**
     * One level of a depth-first stack: a configuration and an iterator over its successors. Each
     * loop turn advances the iterator by one pair, so the search resumes where it left off.
     */
    private class Frame {
        final C configuration;
        final Iterator<Pair<A, C>> successors;

        Frame(C configuration) {
            this.configuration = configuration;
            // Every successor is fired when the frame is built, so the step count grows here, and
            // grows again when an inner search builds a frame for the same configuration.
            this.successors = successors(configuration).iterator();
        }
    }

    public AcceptanceCycleVerifier(ITransitionRelation<C, A, Object> runtime, IStateSpaceManager<C, A, Object> stateSpaceManager) {
        super(runtime, stateSpaceManager);
    }

    @Override
    public void execute() {
        // The predicate comes from the module that owns the relation, so the relation must have
        // been given its module before execute runs.
        Predicate<C> accepting = runtime.getModule().getAcceptingPredicate();
        // Configurations already searched by a cycle search; the accepting ones are searched in
        // post-order, so each needs visiting once.
        Set<C> cycleSearched = new HashSet<>();
        for (C initial : runtime.initialConfigurations()) {
            // An initial configuration that is already stored, for example one reached from an
            // earlier initial configuration, is not searched again.
            if (!addInitial(initial)) continue;
            Deque<Frame> stack = new ArrayDeque<>();
            stack.push(new Frame(initial));
            while (!stack.isEmpty()) {
                if (!monitor.canContinue()) return;
                Frame top = stack.peek();
                if (top.successors.hasNext()) {
                    Pair<A, C> successor = top.successors.next();
                    // Only a new target gets a frame; a known one is already explored or on the
                    // stack, and pushing it again would loop.
                    if (addTransition(top.configuration, successor.a, successor.b)) stack.push(new Frame(successor.b));
                    continue;
                }
                // The frame leaves the stack before the inner search, so the stack now holds the
                // path from the initial configuration to the seed's parent.
                stack.pop();
                if (!accepting.test(top.configuration)) continue;
                List<C> cycle = cycle(top.configuration, cycleSearched);
                if (cycle == null) continue;
                // An empty list means the monitor stopped the inner search, and the run ends
                // without any event.
                if (cycle.isEmpty()) return;
                List<C> lasso = new ArrayList<>();
                // descendingIterator walks from the bottom, so the lasso starts at the initial
                // configuration. The cycle then starts at the seed and returns to it: an outer
                // stack i, p with seed s and cycle s, t, s gives the lasso i, p, s, t, s.
                stack.descendingIterator().forEachRemaining(frame -> lasso.add(frame.configuration));
                lasso.addAll(cycle);
                announcer.announce(new PropertyEvent(this, false, "acceptance cycle", lasso));
                return;
            }
        }
        announcer.announce(new ExecutionEndedEvent(this));
    }

    /**
     * Searches for a path from the seed back to itself, through configurations not searched yet.
     * Returns it from seed to seed, null when there is none, or an empty list when asked to stop.
     */
    private List<C> cycle(C seed, Set<C> cycleSearched) {
        Deque<Frame> stack = new ArrayDeque<>();
        stack.push(new Frame(seed));
        while (!stack.isEmpty()) {
            // An empty list, not null, lets the caller tell a stop from a search that found no
            // cycle.
            if (!monitor.canContinue()) return Collections.emptyList();
            Frame top = stack.peek();
            if (!top.successors.hasNext()) {
                stack.pop();
                continue;
            }
            C next = top.successors.next().b;
            // The seed is compared before the shared set is checked, so a seed already met by an
            // earlier inner search can still close its own cycle.
            if (next.equals(seed)) {
                List<C> cycle = new ArrayList<>();
                // The stack runs from the seed to the current configuration, and the seed is added
                // again to close the cycle.
                stack.descendingIterator().forEachRemaining(frame -> cycle.add(frame.configuration));
                cycle.add(seed);
                return cycle;
            }
            // add answers false for a configuration that any inner search has met, so each
            // configuration is entered by at most one inner search.
            if (cycleSearched.add(next)) stack.push(new Frame(next));
        }
        return null;
    }
}
