// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.interpreter.atom;

import java.util.Map;

public class AtomArrayValuationEvaluator {
    public final Map<String, Integer> atomicPropositions;
    private boolean[] valuation;

    public AtomArrayValuationEvaluator(Map<String, Integer> atomicPropositions) {
        this.atomicPropositions = atomicPropositions;
    }

    public void setValuation(boolean[] valuation) {
        this.valuation = valuation;
    }

    public boolean evaluate(String atom) {
        return valuation[atomicPropositions.get(atom)];
    }
}
