/*
 * List cell for one fireable action. It shows the name given by the current tree projector and a
 * play button that passes the shown action to the fire callback. It also watches the shared
 * already-fired set and redraws itself when that set changes, since the list items stay the same
 * then.
 */
package obp2.ui2.simulation.fireables;

import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SetProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;

import obp2.runtime.core.ITreeProjector;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shows a fireable by its projected name, with a button that fires it; the fireables already
 * fired from the current entry are in grey italics.
 */
public class FireableTransitionCell<C, A, O> extends ListCell<A> {
    private final ObjectProperty<ITreeProjector<C, A, O>> view;
    private final SetProperty<A> alreadyFired;
    /**
     * One button per cell, reused as the cell shows other items.
     */
    final Button fireButton = new Button(null, new FontIcon("gmi-play-arrow:16:darkgreen"));

    public FireableTransitionCell(Consumer<A> fire, ObjectProperty<ITreeProjector<C, A, O>> view, SetProperty<A> alreadyFired) {
        this.view = view;
        this.alreadyFired = alreadyFired;
        fireButton.setTooltip(new Tooltip("Fire this transition"));
        // The item is read at click time, so the button fires whatever action the cell shows then.
        fireButton.setOnAction(e -> fire.accept(getItem()));
        // The set changes when a step is stored from the current entry, without the list changing.
        alreadyFired.addListener((InvalidationListener) o -> updateItem(getItem(), isEmpty()));
    }

    @Override
    protected void updateItem(A item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells also clear the style, since a recycled cell may still carry the grey italics
        // of an earlier item.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            setStyle("");
            return;
        }
        // The projector is read on every redraw, so a newly installed projector shows up on the
        // next update.
        setText(view.get().projectFireable(item).name);
        setGraphic(fireButton);
        setStyle(alreadyFired.contains(item) ? "-fx-font-style: italic; -fx-text-fill: grey;" : "");
    }
}
