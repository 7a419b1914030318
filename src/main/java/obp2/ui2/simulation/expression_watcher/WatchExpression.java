package obp2.ui2.simulation.expression_watcher;

public class WatchExpression {
    public static final WatchExpression NO_EXPRESSION = new WatchExpression();
}
