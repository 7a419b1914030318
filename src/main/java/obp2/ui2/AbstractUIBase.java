/*
 * Holds the Execution a UI shows in a JavaFX property, so subclasses can bind to it or listen to
 * it. The getter and setter both go through that same property. Each subclass supplies the node to
 * embed in a window.
 */
package obp2.ui2;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import obp2.core.execution.Execution;

/**
 * The base of a UI plug-in: it shows an Execution, set by whoever starts the UI.
 */
public abstract class AbstractUIBase {
    private final ObjectProperty<Execution> execution = new SimpleObjectProperty<>();

    public ObjectProperty<Execution> executionProperty() {
        return execution;
    }

    public Execution getExecution() {
        return execution.get();
    }

    public void setExecution(Execution execution) {
        this.execution.set(execution);
    }

    public abstract Node getMainComponent();
}
