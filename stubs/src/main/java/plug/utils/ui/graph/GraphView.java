// Stand-in for plug.utils (outside code that can't be had): draws a GraphViewModel.
package plug.utils.ui.graph;

import java.io.File;
import java.io.IOException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.Region;

public class GraphView<V, E> extends Region {
    private final ObjectProperty<V> selectedVertex = new SimpleObjectProperty<>();
    private final BooleanProperty hideAllDetails = new SimpleBooleanProperty(false);
    private final BooleanProperty coloredNodes = new SimpleBooleanProperty(true);
    private final BooleanProperty isVertical = new SimpleBooleanProperty(false);
    private GraphViewModel<V, E> model;
    private boolean nodeFolding = false;

    public void setModel(GraphViewModel<V, E> model) {
        this.model = model;
    }

    public ObjectProperty<V> selectedVertexProperty() {
        return selectedVertex;
    }

    public V getSelectedVertex() {
        return selectedVertex.get();
    }

    public void setSelectedVertex(V vertex) {
        selectedVertex.set(vertex);
    }

    public void setNodeFolding(boolean folding) {
        nodeFolding = folding;
    }

    public void beHorizontal() {
        isVertical.set(false);
    }

    public BooleanProperty hideAllDetailsProperty() {
        return hideAllDetails;
    }

    public BooleanProperty coloredNodesProperty() {
        return coloredNodes;
    }

    public BooleanProperty isVerticalProperty() {
        return isVertical;
    }

    public void savePngImage(File file) throws IOException {
        throw new IOException("not yet");
    }
}
