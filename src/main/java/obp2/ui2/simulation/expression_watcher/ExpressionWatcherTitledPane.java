/*
 * Builds the collapsible "Watch" panel, which wraps an ExpressionsWatcher and puts add and delete
 * icons in its title bar. The add icon starts editing the NO_EXPRESSION placeholder row. The
 * delete icon clears every watch except that placeholder. A mouse-release filter stops clicks on
 * the icons from also expanding or collapsing the pane.
 */
package obp2.ui2.simulation.expression_watcher;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.event.EventTarget;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import obp2.runtime.core.ITransitionRelation;

import org.kordamp.ikonli.javafx.FontIcon;

public class ExpressionWatcherTitledPane<C, A, O> extends TitledPane {
    
    public ExpressionWatcherTitledPane(ObjectProperty<C> inCurrentConfiguration,
            ObjectProperty<ITransitionRelation<C, A, O>> inTransitionRelationProperty,
            Consumer<List<C>> counterExampleHandler) {
        
        final ExpressionsWatcher<C, A, O> watcher = new ExpressionsWatcher<C, A, O>(
                inCurrentConfiguration, inTransitionRelationProperty, counterExampleHandler);
        
        FontIcon addWatchIcon = new FontIcon("gmi-add:18:#2ecc71");
        addWatchIcon.setOnMouseClicked((e) -> {
            System.out.println("add-watch");
            // indexOf gives -1 when the placeholder row is absent, and that value is passed to
            // edit unchanged.
            int idx = watcher.listView.getItems().indexOf(WatchExpression.NO_EXPRESSION);
            watcher.listView.edit(idx);
        });
        FontIcon deleteWatchIcon = new FontIcon("gmi-delete-forever:18:#2ecc71");
        deleteWatchIcon.setOnMouseClicked((e) -> {
            // The list's varargs retainAll keeps only entries equal to NO_EXPRESSION, so the blank
            // row used for adding stays in place.
            watcher.theWatchExpList.retainAll(WatchExpression.NO_EXPRESSION);
        });
        HBox watchToolbar = new HBox(addWatchIcon, deleteWatchIcon);
        setText("Watch");
        setContent(watcher);
        setGraphic(watchToolbar);
        setExpanded(false);
        
        // The filter runs in the capture phase, before the title's own release handling, so
        // consuming the event here stops the toggle.
        addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            EventTarget target = e.getTarget();
            // Do not collapse the expand/collapse TitlePane
            // if buttons are clicked.
            if (target.equals(addWatchIcon) || target.equals(deleteWatchIcon)) {
                e.consume();
            }
        });
    }
}
