// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.BuchiAutomata.analysis;

import java.util.LinkedHashSet;
import java.util.Set;

import properties.BuchiAutomata.BuchiAutomataModel.AcceptingState;
import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.BuchiAutomata.BuchiAutomataModel.State;
import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class AcceptAllExtractor {
    /**
     * The accepting states with a self-loop guarded by true: once there, every run is accepted.
     */
    public static Set<State> acceptAllSet(BuchiDeclaration buchi) {
        Set<State> result = new LinkedHashSet<>();
        for (GuardedTransition t : buchi.getTransitions()) {
            if (t.getFrom() instanceof AcceptingState && t.getFrom() == t.getTo()
                    && t.getGuard() instanceof Expression.Constant c && c.value) {
                result.add(t.getFrom());
            }
        }
        return result;
    }
}
