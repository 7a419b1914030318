// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.PropositionalLogicModel;

import java.util.Collection;

/**
 * A propositional formula over named atoms.
 */
public abstract class Expression {
    /**
     * Adds the names of the atoms this expression reads.
     */
    public abstract void collectAtoms(Collection<String> atoms);
}
