package obp2.ui2.simulation.expression_watcher;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import obp2.runtime.core.ITransitionRelation;

public class ExpressionsWatcher<C, A, O> extends StackPane {
    final ObservableList<WatchExpression> theWatchExpList = FXCollections.observableArrayList(WatchExpression.NO_EXPRESSION);
    final ListView<WatchExpression> listView = new ListView<>(theWatchExpList);

    public ExpressionsWatcher(ObjectProperty<C> currentConfiguration,
                              ObjectProperty<ITransitionRelation<C, A, O>> transitionRelation,
                              Consumer<List<C>> counterExampleHandler) {
        getChildren().add(listView);
    }
}
