// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.PropositionalLogic.transformations;

import properties.PropositionalLogic.PropositionalLogicModel.Expression;

public class PrettyPrinterInline {
    /**
     * One line of text, for example "|a| && !|b|" or "true".
     */
    public static String print(Expression expression) {
        if (expression instanceof Expression.Constant c) return String.valueOf(c.value);
        if (expression instanceof Expression.Atom a) return "|" + a.name + "|";
        if (expression instanceof Expression.Not n) return "!" + print(n.operand);
        Expression.And and = (Expression.And) expression;
        return print(and.left) + " && " + print(and.right);
    }
}
