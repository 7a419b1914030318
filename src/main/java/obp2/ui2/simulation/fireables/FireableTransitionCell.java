package obp2.ui2.simulation.fireables;

import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SetProperty;
import javafx.scene.control.ListCell;

import obp2.runtime.core.ITreeProjector;

public class FireableTransitionCell<C, A, O> extends ListCell<A> {
    public FireableTransitionCell(Consumer<A> fire, ObjectProperty<ITreeProjector<C, A, O>> view, SetProperty<A> alreadyFired) {
    }
}
