// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.interpreter;

import properties.PropositionalLogic.PropositionalLogicModel.Expression;
import properties.PropositionalLogic.interpreter.atom.AtomArrayValuationEvaluator;

public class EvaluatorSpaghetti {
    private AtomArrayValuationEvaluator defaultEvaluator;

    public void setDefaultEvaluator(AtomArrayValuationEvaluator evaluator) {
        this.defaultEvaluator = evaluator;
    }

    public boolean evaluate(Expression expression) {
        throw new UnsupportedOperationException("not yet");
    }
}
