// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.interpreter;

import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.interpreter.atom.AtomArrayValuationEvaluator;

public class EvaluatorSpaghetti {
    private AtomArrayValuationEvaluator defaultEvaluator;

    public void setDefaultEvaluator(AtomArrayValuationEvaluator evaluator) {
        this.defaultEvaluator = evaluator;
    }

    /**
     * Atoms are read from the default evaluator's current valuation.
     */
    public boolean evaluate(Expression expression) {
        if (expression instanceof Expression.Constant c) return c.value;
        if (expression instanceof Expression.Atom a) return defaultEvaluator.evaluate(a.name);
        if (expression instanceof Expression.Not n) return !evaluate(n.operand);
        Expression.And and = (Expression.And) expression;
        return evaluate(and.left) && evaluate(and.right);
    }
}
