/*
 * Shows the trace store as a branching graph and keeps the selected vertex in step with the shared
 * current entry. The store's root and step callbacks feed new entries into the graph model as
 * vertices and edges. The existing trace is then replayed and its last entry selected. When a
 * transition is fired, a step is added from the selected vertex for each target, and the first new
 * entry is selected. That selection then becomes the new current entry. A bottom toolbar toggles
 * the display options and saves the graph as a PNG.
 */
package obp2.ui2.simulation.trace;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import obp2.core.IFiredTransition;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceEntry;
import obp2.simulation.trace_storage.TraceStore;

import org.kordamp.ikonli.javafx.FontIcon;
import org.reactfx.util.TriFunction;

import plug.utils.Pair;
import plug.utils.ui.graph.GraphView;

public class BranchingTraceView<C, A, O> extends BorderPane {

    ObjectProperty<TraceStore<C, A, O>> traceStoreProperty;
    GraphView<TraceEntry<C, A, O>, Pair<A, O>> graphView;
    SimulationGraphViewModel<C, A, O> graphViewModel;

    ObjectProperty<ITransitionRelation<C, A, O>> transitionRelationProperty;
    ObjectProperty<ITreeProjector<C, A, O>> runtimeViewProperty;

    /**
     * Shared with the graph model, which receives it at construction; the Collapse toggle button
     * is bound to it.
     */
    private BooleanProperty collapsedConfigurationProperty = new SimpleBooleanProperty(false);
    BooleanProperty showDifferencesProperty = new SimpleBooleanProperty(true);
    /**
     * True until the first root is added; used only so the first root becomes the initial
     * selection.
     */
    BooleanProperty isFirst  = new SimpleBooleanProperty(true);


    public BranchingTraceView(ObjectProperty<ITransitionRelation<C, A, O>> transitionRelationProperty,
            ObjectProperty<ITreeProjector<C, A, O>> runtimeViewProperty,
            ObjectProperty<IFiredTransition<C, A, O>> inFiredTransition,
            ObjectProperty<TraceStore<C, A, O>> inoutTraceStore,
            ObjectProperty<TraceEntry<C, A, O>> outCurrentEntry,
            TriFunction<TraceEntry<C, A, O>, BooleanProperty, BooleanProperty, Node> configurationViewBuilder) {

        graphView = new GraphView<>();
        graphView.setPrefSize(400, 300);
        graphViewModel = new SimulationGraphViewModel<>(transitionRelationProperty, runtimeViewProperty, configurationViewBuilder, showDifferencesProperty, collapsedConfigurationProperty);
        
        
        
        
        graphView.setModel(graphViewModel);
        
        traceStoreProperty = inoutTraceStore;
        
        // A missing store is created and written back into the property, so other holders of the
        // property share the same instance.
        TraceStore<C, A, O> traceStore = traceStoreProperty.get();
        if (traceStore == null) {
            traceStore = new TraceStore<>();
            traceStoreProperty.set(traceStore);
        }

        // Initialise the graphView with the content of the current trace store.
        traceStore.setAddRootUserCallback(this::addRootCallback);
        // Both callbacks are registered before iterateOverTrace, so that the replay of the
        // existing trace fills the graph model.
        traceStore.setAddStepUserCallback(this::addStepCallback);

        traceStore.iterateOverTrace();
        graphView.setSelectedVertex(traceStore.getLastEntry());

        if (traceStore.getLastEntry() != null) {
        	// This is set by hand because the selection listener is only attached further down, so
        	// the selection above has not yet reached outCurrentEntry.
        	outCurrentEntry.set(traceStore.getLastEntry());	
        }

        
        this.transitionRelationProperty = transitionRelationProperty;
        this.runtimeViewProperty = runtimeViewProperty;

        graphView.setNodeFolding(true);
        graphView.beHorizontal();
        setCenter(graphView);

        // Build the buttons at the bottom
        ToggleButton hideDetailsButton = new ToggleButton(null, new FontIcon("gmi-photo-size-select-small"));
        hideDetailsButton.setTooltip(new Tooltip("Show/hide details in configurations"));
        // The binding is bidirectional, so the graph's own changes to this setting also update the
        // button state.
        hideDetailsButton.selectedProperty().bindBidirectional(graphView.hideAllDetailsProperty());

        ToggleButton collapsedConfigurationsButton = new ToggleButton("Collapse", null);
        collapsedConfigurationsButton.setTooltip(new Tooltip("Collapse/expand all configuration trees"));
        collapsedConfigurationsButton.selectedProperty().bindBidirectional(this.collapsedConfigurationProperty());
        // The label follows the property: true shows "Collapse All", false shows "Expand All".
        collapsedConfigurationsButton.textProperty().bind(Bindings.createStringBinding(
                () -> this.collapsedConfigurationProperty().get() ? "Collapse All" : "Expand All",
                this.collapsedConfigurationProperty));

        ToggleButton showDifferencesButton = new ToggleButton("Show differences", null);
        showDifferencesButton.setTooltip(new Tooltip("Show everything / Hide "));
        showDifferencesButton.selectedProperty().bindBidirectional(this.showDifferencesProperty());
        // true shows "Show everything", false shows "Only differences".
        showDifferencesButton.textProperty().bind(Bindings.createStringBinding(
                () -> this.showDifferencesProperty().get() ? "Show everything" : "Only differences",
                this.showDifferencesProperty));
        
        ToggleButton coloredButton = new ToggleButton(null, new FontIcon("gmi-color-lens"));
        coloredButton.setTooltip(new Tooltip("Show/hide colors of configurations"));
        coloredButton.selectedProperty().bindBidirectional(graphView.coloredNodesProperty());
        
        ToggleButton orientationButton = new ToggleButton(null, new FontIcon("gmi-screen-rotation"));
        orientationButton.setTooltip(new Tooltip("Change trace orientation"));
        orientationButton.selectedProperty().bindBidirectional(graphView.isVerticalProperty());

        Button saveImageButton = new Button(null, new FontIcon("gmi-save"));
        saveImageButton.setTooltip(new Tooltip("Save an image of the current trace"));
        saveImageButton.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select file where to save image");
            chooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("PNG image", "*.png"));
            // A cancelled dialog returns null, and nothing is saved then.
            File file = chooser.showSaveDialog(getScene().getWindow());

            if (file != null) {
                try {
                    graphView.savePngImage(file);
                } catch (IOException e) {
                    // A failed write is only printed; the user gets no message.
                    e.printStackTrace();
                }
            }
        });
        HBox toolkitPane = new HBox(5, collapsedConfigurationsButton, showDifferencesButton, hideDetailsButton, coloredButton, orientationButton, new Separator(Orientation.VERTICAL), saveImageButton);
        toolkitPane.setPadding(new Insets(5));
        setBottom(toolkitPane);

        // Set the listener for modifications of the selected node
        graphView.selectedVertexProperty().addListener((observable, oldValue, newValue) -> {
        	
            // A cleared selection publishes null, so listeners on the current entry see there is
            // none.
            if (newValue == null) {
            	outCurrentEntry.set(null);
            	return;
            }

            // Set the selectedNode
            outCurrentEntry.set(newValue);
        });
        
        // The listener reads newValue without a null check, so only non-null fired transitions may
        // be set. Each target gives one new step under the selected vertex, and the first one is
        // selected. When there are no targets, firstBranch stays null and null is passed to
        // setSelectedVertex.
        inFiredTransition.addListener((observable, oldValue, newValue) -> {
        	
        	TraceEntry<C, A, O> sourceEntry = graphView.getSelectedVertex();
        	TraceEntry<C, A, O> firstBranch = null;
        	
        	for (C target : newValue.getTargets()) {
        		TraceEntry<C, A, O> targetEntry = traceStoreProperty.get().addStep(sourceEntry, target, newValue.getTransition());
        		if (firstBranch == null) {
        			firstBranch = targetEntry;
        		}
        	}
        	
        	graphView.setSelectedVertex(firstBranch);
        });
    }

    /**
     * Adds the configurations as roots of the store in use now; a store set into the property
     * later does not receive them.
     */
    public void setInitialConfigurations(Set<C> initialConfigurations) {
        traceStoreProperty.get().addRoots(initialConfigurations);
    }

    /**
     * Appends the counter-example as a chain starting at the selected vertex. The relation's
     * transitionFromSourceToTarget supplies the action for each step, and the entry returned by
     * addSteps is then selected.
     */
    public void setCounterExample(List<C> counterExample) {
        TraceEntry<C, A, O> entry =
                traceStoreProperty.get().addSteps(graphView.getSelectedVertex(),
                        counterExample,
                        transitionRelationProperty.get()::transitionFromSourceToTarget);

        // Select the last entry.
        graphView.setSelectedVertex(entry);
    }

    /**
     * Adds an edge from the entry's parent to the entry, labelled with the entry's transition.
     */
    void addStepCallback(TraceEntry<C, A, O> entry) {
        graphViewModel.addEdge(
                entry.getParent(),
                entry,
                entry.getTransition());
    }

    /**
     * Each root becomes an initial vertex. Only the first root is selected; the flag keeps later
     * roots from taking over the selection.
     */
    void addRootCallback(TraceEntry<C, A, O> entry) {
        graphViewModel.getInitialVertices().add(entry);

        // Initialise the current selected configuration with first created root.
        if (isFirst.get()) {
            graphView.setSelectedVertex(entry);
            isFirst.set(false);
        }
    }

    public BooleanProperty collapsedConfigurationProperty() {
        return collapsedConfigurationProperty;
    }

    private BooleanProperty showDifferencesProperty() {
        return showDifferencesProperty;
    }
}
