// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.BuchiAutomata.BuchiAutomataModel;

import java.util.List;

public class BuchiDeclaration {
    private final String name;
    private final List<State> states;
    private final State initialState;
    private final List<GuardedTransition> transitions;

    public BuchiDeclaration(String name, List<State> states, State initialState, List<GuardedTransition> transitions) {
        this.name = name;
        this.states = states;
        this.initialState = initialState;
        this.transitions = transitions;
    }

    public String getName() {
        return name;
    }

    public List<State> getStates() {
        return states;
    }

    public State getInitialState() {
        return initialState;
    }

    public List<GuardedTransition> getTransitions() {
        return transitions;
    }
}
