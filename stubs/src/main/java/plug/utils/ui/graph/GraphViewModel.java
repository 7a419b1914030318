// Stand-in for plug.utils (outside code that can't be had): the model a GraphView draws.
package plug.utils.ui.graph;

import java.util.Collections;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * The initial vertices and the edges of a graph, in observable lists, and what a view shows of
 * each vertex and edge.
 */
public class GraphViewModel<V, E> {
    public static class Edge<V, E> {
        public final V source;
        public final V target;
        public final E value;

        public Edge(V source, V target, E value) {
            this.source = source;
            this.target = target;
            this.value = value;
        }
    }

    protected ObservableList<V> initialVertices = FXCollections.observableArrayList();
    protected ObservableList<Edge<V, E>> edges = FXCollections.observableArrayList();

    public ObservableList<V> getInitialVertices() {
        return initialVertices;
    }

    public ObservableList<Edge<V, E>> getEdges() {
        return edges;
    }

    public void addEdge(V source, V target, E value) {
        edges.add(new Edge<>(source, target, value));
    }

    public String vertexDescription(V vertex) {
        return String.valueOf(vertex);
    }

    public String edgeDescription(E edge) {
        return String.valueOf(edge);
    }

    /** The detail shown below a vertex's title; none by default. */
    public Region vertexNode(V vertex) {
        return null;
    }

    public boolean vertexIsSink(V vertex) {
        return false;
    }

    public Color vertexColor(V vertex) {
        return Color.WHITE;
    }

    /** The other vertices that stand for the same thing as this one. */
    public Set<V> equivalentVertices(V vertex) {
        return Collections.emptySet();
    }
}
