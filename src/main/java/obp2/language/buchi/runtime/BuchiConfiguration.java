/*
 * Configuration of a Büchi automaton run on its own: just the current automaton state, compared,
 * hashed and printed by that state.
 */
package obp2.language.buchi.runtime;

import java.util.Objects;

import obp2.core.IBuchiConfiguration;

import properties.BuchiAutomata.BuchiAutomataModel.AcceptingState;
import properties.BuchiAutomata.BuchiAutomataModel.State;

public class BuchiConfiguration implements IBuchiConfiguration {
    public State buchiState;

    public BuchiConfiguration(State buchiState) {
        this.buchiState = buchiState;
    }

    @Override
    public boolean isAccepting() {
        // Acceptance is read off the state's class: only AcceptingState instances accept.
        return buchiState instanceof AcceptingState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BuchiConfiguration)) return false;
        return Objects.equals(buchiState, ((BuchiConfiguration) o).buchiState);
    }

    @Override
    public int hashCode() {
        // Hash and equality depend on buchiState alone, so changing that public field on a
        // configuration already held in a hash set hides it there.
        return Objects.hashCode(buchiState);
    }

    @Override
    public String toString() {
        // A null state prints as null instead of calling getName.
        return buchiState == null ? "null" : buchiState.getName();
    }
}
