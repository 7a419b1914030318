/*
 * Builds the graph view of a simulation trace: vertices are trace entries, and edges are labelled
 * with a fireable paired with its payload. Labels come from the current tree projector, sink
 * status from the current transition relation, and vertex nodes from the supplied view builder.
 * Listeners on the initial-vertex and edge lists count how often each configuration appears. A
 * configuration that appears at least twice gets a color from a pool of named colors, so repeated
 * configurations stand out. When the pool runs out, all coloring is dropped and every vertex shows
 * white.
 */
package obp2.ui2.simulation.trace;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import obp2.core.IFiredTransition;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceEntry;

import org.reactfx.util.TriFunction;

import plug.utils.Pair;
import plug.utils.ui.graph.GraphViewModel;

public class SimulationGraphViewModel<C, A, O> extends GraphViewModel<TraceEntry<C, A, O>, Pair<A, O>> {

    private final ObjectProperty<ITransitionRelation<C, A, O>> transitionRelationProperty;
    private final ObjectProperty<ITreeProjector<C, A, O>> runtimeViewProperty;
    private final BooleanProperty inCollapsedConfiguration;
    private final BooleanProperty inShowDifferencesProperty;
    TriFunction<TraceEntry<C, A, O>, BooleanProperty, BooleanProperty, Node> configurationViewBuilder;

    /**
     * Once set, nothing shown resets it, so vertexColor stays white for every vertex and edge
     * changes are no longer counted.
     */
    private boolean allColorsConsumed = false;
    // opaque named colors of moderate saturation, used to mark repeated configurations
    private final List<Color> colors =
        new ArrayList<>(
            Arrays
                .stream(Color.class.getDeclaredFields())
                .filter(f -> Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class)
                .map(f -> {
                    // Each static Color field is read by reflection, and a field that cannot be
                    // read yields null, which the next filter drops.
                    try {
                        return (Color) f.get(Color.class);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .filter(Color::isOpaque)
                .filter(color -> color.getSaturation() > 0.2 && color.getSaturation() < 0.7)
                .collect(Collectors.toList())
        );
    /**
     * Position of the next color to hand out; the entries before it are assigned or were skipped.
     */
    private int colorIndex = 0;
    /**
     * Occurrences of each configuration as an initial vertex or an edge target; a key is absent
     * rather than mapped to zero.
     */
    private final ObservableMap<Object, Integer> configurationCounts = FXCollections.observableHashMap();
    /**
     * Holds colors only for configurations whose count is currently two or more.
     */
    private final Map<Object, Color> colorMap = new HashMap<>();

    public SimulationGraphViewModel(
        ObjectProperty<ITransitionRelation<C, A, O>> transitionRelationProperty,
        ObjectProperty<ITreeProjector<C, A, O>> runtimeViewProperty,
        TriFunction<TraceEntry<C, A, O>, BooleanProperty, BooleanProperty, Node> configurationViewBuilder,
        BooleanProperty inShowDifferencesProperty,
        BooleanProperty inCollapsedConfiguration
    ) {
        this.transitionRelationProperty = transitionRelationProperty;
        this.runtimeViewProperty = runtimeViewProperty;
        this.configurationViewBuilder = configurationViewBuilder;
        this.inShowDifferencesProperty = inShowDifferencesProperty;
        this.inCollapsedConfiguration = inCollapsedConfiguration;
        // The listeners are registered at construction, so counts cover only list changes made
        // after this point.
        getInitialVertices().addListener(this::onInitialChanged);
        getEdges().addListener(this::onEdgesChanged);
        configurationCounts.addListener(this::onConfigurationCounts);
    }

    @Override
    public String vertexDescription(TraceEntry<C, A, O> vertex) {
        // Requires runtimeViewProperty to hold a projector; the label is the projected
        // configuration's name.
        return runtimeViewProperty.get().projectConfiguration(vertex.getConfiguration()).name;
    }

    @Override
    public String edgeDescription(Pair<A, O> edge) {
        ITreeProjector<C, A, O> projector = runtimeViewProperty.get();
        // The label spans two lines: the fireable's name followed by "/", then the payload's name
        // on the next line.
        return String.format("%s/\n%s", projector.projectFireable(edge.a).name, projector.projectPayload(edge.b).name);
    }

    @Override
    public Region vertexNode(TraceEntry<C, A, O> vertex) {
        if (configurationViewBuilder == null) {
            return new Label("no view builder");
        }
        // The builder receives both display flags, and its result must be a Region for this cast
        // to succeed.
        return (Region) configurationViewBuilder.apply(vertex, inShowDifferencesProperty, inCollapsedConfiguration);
    }

    @Override
    public boolean vertexIsSink(TraceEntry<C, A, O> vertex) {
        ITransitionRelation<C, A, O> transitionRelation = transitionRelationProperty.get();
        Collection<A> fireables = transitionRelation.fireableTransitionsFrom(vertex.getConfiguration());
        // With blocking transitions, a fireable that fires to null or to no targets is dropped, so
        // a vertex counts as a sink when every one of its transitions blocks.
        if (transitionRelation.hasBlockingTransitions()) {
            Iterator<A> iterator = fireables.iterator();
            while (iterator.hasNext()) {
                A fireable = iterator.next();
                IFiredTransition<C, ?, ?> fired = transitionRelation.fireOneTransition(vertex.getConfiguration(), fireable);
                if (fired == null || fired.getTargets().isEmpty()) {
                    iterator.remove();
                }
            }
        }
        return fireables.isEmpty();
    }

    @Override
    public Color vertexColor(TraceEntry<C, A, O> vertex) {
        // A configuration seen only once has no entry and falls back to white.
        return allColorsConsumed ? Color.WHITE : colorMap.getOrDefault(vertex.getConfiguration(), Color.WHITE);
    }

    protected void onInitialChanged(ListChangeListener.Change<? extends TraceEntry<C, A, O>> change) {
        // Rewinding lets the change be walked from its start; within each step, additions are
        // counted before removals.
        change.reset();
        while (change.next()) {
            for (TraceEntry<C, A, O> entry : change.getAddedSubList()) {
                count(entry.getConfiguration());
            }
            for (TraceEntry<C, A, O> traceEntry : change.getRemoved()) {
                decount(traceEntry.getConfiguration());
            }
        }
    }

    protected void onEdgesChanged(ListChangeListener.Change<? extends Edge<TraceEntry<C, A, O>, Pair<A, O>>> change) {
        // After the pool is exhausted, edge changes are ignored, while initial-vertex changes are
        // still counted.
        if (!allColorsConsumed) {
            change.reset();
            while (change.next()) {
                for (Edge<TraceEntry<C, A, O>, Pair<A, O>> pair : change.getAddedSubList()) {
                    count(pair.target.getConfiguration());
                }
                for (Edge<TraceEntry<C, A, O>, Pair<A, O>> pair : change.getRemoved()) {
                    decount(pair.target.getConfiguration());
                }
            }
        }
    }

    protected void count(Object configuration) {
        // A first occurrence stores 1 and a second stores 2, which triggers color assignment in
        // onConfigurationCounts.
        configurationCounts.put(configuration, configurationCounts.getOrDefault(configuration, 0) + 1);
    }

    protected void decount(Object configuration) {
        Integer count = configurationCounts.getOrDefault(configuration, 0);
        // A count of 1 or a missing key removes the entry; that removal fires no "added" change,
        // so onConfigurationCounts leaves colorMap alone.
        if (count <= 1) {
            configurationCounts.remove(configuration);
        } else {
            configurationCounts.put(configuration, count - 1);
        }
    }

    protected void onConfigurationCounts(MapChangeListener.Change<? extends Object, ? extends Integer> change) {
        if (change.wasAdded()) {
            Object key = change.getKey();
            // Going from 1 to 2 assigns a color; going from 3 down to 2 keeps the existing one
            // because the key is already mapped.
            if (change.getValueAdded() >= 2) {
                if (!colorMap.containsKey(key)) {
                    newColorForConfiguration(key);
                }
            } else if (change.getValueAdded() == 1) {
                // give the color back so it is the next one handed out
                Color removed = colorMap.remove(key);
                if (removed != null) {
                    colors.add(colorIndex, removed);
                }
            }
        }
    }

    protected void newColorForConfiguration(Object configuration) {
        // Once every pooled color has been handed out, the view switches to all-white and forgets
        // every assignment.
        if (colorIndex < colors.size()) {
            colorMap.put(configuration, colors.get(colorIndex));
            colorIndex++;
        } else {
            allColorsConsumed = true;
            colorMap.clear();
        }
    }

    @Override
    public Set<TraceEntry<C, A, O>> equivalentVertices(TraceEntry<C, A, O> vertex) {
        Set<TraceEntry<C, A, O>> equivalent = new HashSet<>();
        // Vertices match by configuration equality, excluding the queried vertex by identity; the
        // set collapses targets reached by several edges.
        for (TraceEntry<C, A, O> entry : initialVertices) {
            if (vertex != entry && entry.getConfiguration().equals(vertex.getConfiguration())) {
                equivalent.add(entry);
            }
        }
        for (Edge<TraceEntry<C, A, O>, Pair<A, O>> edge : edges) {
            if (vertex != edge.target && edge.target.getConfiguration().equals(vertex.getConfiguration())) {
                equivalent.add(edge.target);
            }
        }
        return equivalent;
    }
}
