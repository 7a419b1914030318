// Stand-in for plug.utils (outside code that can't be had): draws a GraphViewModel.
package plug.utils.ui.graph;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import plug.utils.ui.graph.GraphViewModel.Edge;

/**
 * Draws the model's graph as a tree grown from the initial vertices along the edges, a vertex
 * reached again being only linked to. Depth runs left to right, or top to bottom when vertical.
 */
public class GraphView<V, E> extends Region {
    private static final double MARGIN = 10, DEPTH_GAP = 90, BREADTH_GAP = 20;

    private final ObjectProperty<V> selectedVertex = new SimpleObjectProperty<>();
    private final BooleanProperty hideAllDetails = new SimpleBooleanProperty(false);
    private final BooleanProperty coloredNodes = new SimpleBooleanProperty(true);
    private final BooleanProperty isVertical = new SimpleBooleanProperty(false);
    private GraphViewModel<V, E> model;
    private boolean nodeFolding = false;

    private boolean redrawPending = false;
    /** Redraws once the current changes are all made, the model's lists often changing in a row. */
    private final InvalidationListener redraw = o -> {
        if (!redrawPending) Platform.runLater(this::redraw);
        redrawPending = true;
    };
    private final Map<V, VBox> boxes = new LinkedHashMap<>();
    private final Map<V, Integer> depths = new HashMap<>();
    private final Map<V, List<V>> tree = new HashMap<>();
    private final List<Drawn<V>> drawnEdges = new ArrayList<>();
    private final Map<V, Region> details = new HashMap<>();
    private final Set<V> folded = new HashSet<>();
    private final Map<V, double[]> at = new HashMap<>();
    private double next;

    private record Drawn<V>(V source, V target, Line line, Label label) {}

    private final Pane pane = new Pane() {
        @Override
        protected void layoutChildren() {
            place(true);
        }

        @Override
        protected double computePrefWidth(double height) {
            return place(false)[0];
        }

        @Override
        protected double computePrefHeight(double width) {
            return place(false)[1];
        }
    };
    private final ScrollPane scroll = new ScrollPane(pane);

    public GraphView() {
        getChildren().add(scroll);
        hideAllDetails.addListener(redraw);
        coloredNodes.addListener(o -> restyle());
        selectedVertex.addListener(o -> restyle());
        isVertical.addListener(o -> pane.requestLayout());
    }

    @Override
    protected void layoutChildren() {
        scroll.resizeRelocate(0, 0, getWidth(), getHeight());
    }

    public void setModel(GraphViewModel<V, E> model) {
        this.model = model;
        model.getInitialVertices().addListener(redraw);
        model.getEdges().addListener(redraw);
        redraw();
    }

    /** Rebuilds the drawn vertices and edges from the model. */
    private void redraw() {
        redrawPending = false;
        boxes.clear();
        depths.clear();
        tree.clear();
        drawnEdges.clear();
        Map<V, List<Edge<V, E>>> out = new HashMap<>();
        for (Edge<V, E> edge : model.getEdges()) {
            out.computeIfAbsent(edge.source, v -> new ArrayList<>()).add(edge);
        }
        model.getInitialVertices().forEach(vertex -> add(vertex, 0, out));
        List<Node> nodes = new ArrayList<>();
        for (Edge<V, E> edge : model.getEdges()) {
            if (boxes.containsKey(edge.source) && boxes.containsKey(edge.target)) {
                Drawn<V> drawn = new Drawn<>(edge.source, edge.target, new Line(), new Label(model.edgeDescription(edge.value)));
                drawn.label.setStyle("-fx-background-color: rgba(255,255,255,0.8); -fx-font-size: 10");
                drawnEdges.add(drawn);
                nodes.add(drawn.line);
            }
        }
        drawnEdges.forEach(drawn -> nodes.add(drawn.label));
        nodes.addAll(boxes.values());
        pane.getChildren().setAll(nodes);
        restyle();
    }

    /** Places the vertex and, unless folded, the not yet placed targets of its edges below it. */
    private boolean add(V vertex, int depth, Map<V, List<Edge<V, E>>> out) {
        if (boxes.containsKey(vertex)) return false;
        boxes.put(vertex, box(vertex));
        depths.put(vertex, depth);
        List<V> children = tree.computeIfAbsent(vertex, v -> new ArrayList<>());
        if (!folded.contains(vertex)) {
            for (Edge<V, E> edge : out.getOrDefault(vertex, List.of())) {
                if (add(edge.target, depth + 1, out)) children.add(edge.target);
            }
        }
        return true;
    }

    private VBox box(V vertex) {
        Label title = new Label(model.vertexDescription(vertex) + (folded.contains(vertex) ? " [+]" : ""));
        title.setStyle("-fx-font-weight: bold");
        VBox box = new VBox(4, title);
        box.setPadding(new Insets(4, 6, 4, 6));
        Region detail = hideAllDetails.get() ? null : details.computeIfAbsent(vertex, model::vertexNode);
        if (detail != null) box.getChildren().add(detail);
        box.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2 && nodeFolding) {
                if (!folded.remove(vertex)) folded.add(vertex);
                redraw();
            } else {
                selectedVertex.set(vertex);
            }
        });
        return box;
    }

    /** Borders and backgrounds: red for a sink, dashed for one equivalent to the selected vertex. */
    private void restyle() {
        V selected = selectedVertex.get();
        Set<V> equivalent = selected == null ? Set.of() : model.equivalentVertices(selected);
        boxes.forEach((vertex, box) -> {
            boolean sink = model.vertexIsSink(vertex);
            BorderStrokeStyle style = equivalent.contains(vertex) ? BorderStrokeStyle.DASHED : BorderStrokeStyle.SOLID;
            box.setBorder(new Border(new BorderStroke(sink ? Color.RED : Color.DIMGRAY, style, new CornerRadii(4),
                    new BorderWidths(sink || equivalent.contains(vertex) ? 3 : 1))));
            Color color = coloredNodes.get() ? model.vertexColor(vertex) : Color.WHITE;
            box.setBackground(new Background(new BackgroundFill(color, new CornerRadii(4), Insets.EMPTY)));
            box.setEffect(vertex.equals(selected) ? new DropShadow(14, Color.DODGERBLUE) : null);
        });
    }

    /** Computes the place of every vertex, applies it when asked; returns the drawn size. */
    private double[] place(boolean apply) {
        boolean vertical = isVertical.get();
        double[] starts = new double[depths.values().stream().mapToInt(depth -> depth + 1).max().orElse(0)];
        boxes.forEach((vertex, box) -> starts[depths.get(vertex)] =
                Math.max(starts[depths.get(vertex)], vertical ? box.prefHeight(-1) : box.prefWidth(-1)));
        double position = MARGIN;
        for (int i = 0; i < starts.length; i++) {
            double size = starts[i];
            starts[i] = position;
            position += size + DEPTH_GAP;
        }
        at.clear();
        next = MARGIN;
        boxes.keySet().stream().filter(v -> depths.get(v) == 0).forEach(root -> placeTree(root, starts, vertical));
        double width = 0, height = 0;
        for (Map.Entry<V, double[]> entry : at.entrySet()) {
            double[] p = entry.getValue();
            width = Math.max(width, p[0] + p[2] + MARGIN);
            height = Math.max(height, p[1] + p[3] + MARGIN);
            if (apply) boxes.get(entry.getKey()).resizeRelocate(p[0], p[1], p[2], p[3]);
        }
        if (apply) {
            for (Drawn<V> drawn : drawnEdges) {
                double[] s = at.get(drawn.source), t = at.get(drawn.target);
                drawn.line.setStartX(vertical ? s[0] + s[2] / 2 : s[0] + s[2]);
                drawn.line.setStartY(vertical ? s[1] + s[3] : s[1] + s[3] / 2);
                drawn.line.setEndX(vertical ? t[0] + t[2] / 2 : t[0]);
                drawn.line.setEndY(vertical ? t[1] : t[1] + t[3] / 2);
                drawn.label.autosize();
                drawn.label.relocate((drawn.line.getStartX() + drawn.line.getEndX() - drawn.label.getWidth()) / 2,
                        (drawn.line.getStartY() + drawn.line.getEndY() - drawn.label.getHeight()) / 2);
            }
        }
        return new double[] {width, height};
    }

    /** Places a subtree in the band of breadth from next on, its root centred beside its children. */
    private void placeTree(V vertex, double[] starts, boolean vertical) {
        Region box = boxes.get(vertex);
        double w = box.prefWidth(-1), h = box.prefHeight(-1), size = vertical ? w : h, start = next;
        tree.get(vertex).forEach(child -> placeTree(child, starts, vertical));
        double breadth = Math.max(start, (start + next - BREADTH_GAP - size) / 2);
        next = Math.max(next, breadth + size + BREADTH_GAP);
        double depth = starts[depths.get(vertex)];
        at.put(vertex, vertical ? new double[] {breadth, depth, w, h} : new double[] {depth, breadth, w, h});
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

    /** Writes a snapshot of the drawn graph as a PNG image. */
    public void savePngImage(File file) throws IOException {
        applyCss();
        layout();
        ImageIO.write(SwingFXUtils.fromFXImage(pane.snapshot(null, null), null), "png", file);
    }
}
