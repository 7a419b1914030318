/*
 * Simulation UI whose main component is a new SimulationMainView created for this UI on each call.
 */
package obp2.ui2.simulation.ui;

import java.io.IOException;

import javafx.scene.Node;

import obp2.ui2.AbstractUIBase;

public class PlugSimulationUI extends AbstractUIBase {

    public PlugSimulationUI() throws IOException {
        super();
    }

    @Override
    public Node getMainComponent() {
        return new SimulationMainView<>(this);
    }
}
