/*
 * Immutable holder of one expression's text. The shared empty-text NO_EXPRESSION instance is
 * compared by identity to mark the row where new expressions are typed.
 */
package obp2.ui2.simulation.expression_watcher;

/**
 * An expression watched on the current configuration; NO_EXPRESSION is the last row, where a new
 * one is typed.
 */
public class WatchExpression {
    public static final WatchExpression NO_EXPRESSION = new WatchExpression("");

    final String expression;

    public WatchExpression(String expression) {
        this.expression = expression;
    }
}
