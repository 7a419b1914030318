// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.transformations;

import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class PrettyPrinterInline {
    public static String print(Expression expression) {
        throw new UnsupportedOperationException("not yet");
    }
}
