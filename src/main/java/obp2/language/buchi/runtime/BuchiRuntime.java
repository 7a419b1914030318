/*
 * Transition relation of a standalone Büchi automaton, read from its declaration; it also provides
 * the atoms its guards read. Configurations wrap automaton states, and fireables are the declared
 * transitions whose source is the current state. Firing one always gives a single target with no
 * payload.
 */
package obp2.language.buchi.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.IAtomicPropositionsProvider;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.defaults.DefaultLanguageService;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

/**
 * Runs a Büchi automaton on its own: every outgoing transition is fireable, since the guards are
 * evaluated by the product that reads the automaton.
 */
public class BuchiRuntime extends DefaultLanguageService<BuchiConfiguration, GuardedTransition, Void>
        implements ITransitionRelation<BuchiConfiguration, GuardedTransition, Void>, IAtomicPropositionsProvider {
    public final BuchiDeclaration buchiAutomaton;

    public BuchiRuntime(BuchiDeclaration buchiAutomaton) {
        this.buchiAutomaton = buchiAutomaton;
    }

    @Override
    public Set<BuchiConfiguration> initialConfigurations() {
        // Each call returns a new singleton set holding one configuration for the initial state;
        // the set cannot be changed.
        return Collections.singleton(new BuchiConfiguration(buchiAutomaton.getInitialState()));
    }

    @Override
    public Collection<GuardedTransition> fireableTransitionsFrom(BuchiConfiguration source) {
        // Every declared transition is scanned on each call, and declaration order is kept; a
        // state with no outgoing declared transition gives an empty list.
        Collection<GuardedTransition> fireables = new ArrayList<>();
        for (GuardedTransition transition : buchiAutomaton.getTransitions()) {
            if (transition.getFrom().equals(source.buchiState)) fireables.add(transition);
        }
        return fireables;
    }

    @Override
    public IFiredTransition<BuchiConfiguration, GuardedTransition, Void> fireOneTransition(BuchiConfiguration source, GuardedTransition transition) {
        // Never null, so no transition of this runtime blocks. A new configuration is made each
        // time, and because equality goes by state the manager merges it with a known one.
        return new FiredTransition<>(source, new BuchiConfiguration(transition.getTo()), transition);
    }

    /**
     * The atoms read by the guards, first seen first, once each.
     */
    @Override
    public List<String> getAtomicPropositions() {
        // The set drops repeated atoms and keeps first-seen order: guards reading p, q and then q,
        // r give [p, q, r].
        Set<String> atoms = new LinkedHashSet<>();
        for (GuardedTransition transition : buchiAutomaton.getTransitions()) {
            transition.getGuard().collectAtoms(atoms);
        }
        return new ArrayList<>(atoms);
    }
}
