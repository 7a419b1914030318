package obp2.ui2.simulation.ui;

import javafx.scene.layout.BorderPane;

import obp2.ui2.AbstractUIBase;

public class SimulationMainView<C, A, O> extends BorderPane {
    public SimulationMainView(AbstractUIBase ui) {
    }
}
