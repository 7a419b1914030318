// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.BuchiAutomata.BuchiAutomataModel;

import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class GuardedTransition {
    private final State from;
    private final State to;
    private final Expression guard;

    public GuardedTransition(State from, State to, Expression guard) {
        this.from = from;
        this.to = to;
        this.guard = guard;
    }

    public State getFrom() {
        return from;
    }

    public State getTo() {
        return to;
    }

    public Expression getGuard() {
        return guard;
    }
}
