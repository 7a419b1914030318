/*
 * Builds the simulator from an Execution. It copies the transition relation, tree projector and
 * trace store into properties shared by every sub-view, and derives the current configuration from
 * the current trace entry. Construction order matters. The side panes are wired first. Whether the
 * store is empty is read before the trace view is built. Initial configurations are added only
 * after that. The trace view builds each entry's configuration display through configurationView.
 */
package obp2.ui2.simulation.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import obp2.core.IFiredTransition;
import obp2.core.execution.Execution;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceEntry;
import obp2.simulation.trace_storage.TraceStore;
import obp2.ui2.AbstractUIBase;
import obp2.ui2.simulation.configuration.ConfigurationTreeView;
import obp2.ui2.simulation.configuration.ConfigurationTreeViewTitledPane;
import obp2.ui2.simulation.expression_watcher.ExpressionWatcherTitledPane;
import obp2.ui2.simulation.fireables.FireableTransitionsView;
import obp2.ui2.simulation.trace.BranchingTraceView;

/**
 * The simulator: the branching trace in the centre; on the right the current configuration, the
 * transitions fireable from it and the watched expressions. It shows the Execution's trace store,
 * started with the initial configurations when empty (else its trace, e.g. a counterexample).
 */
public class SimulationMainView<C, A, O> extends BorderPane {
    final ObjectProperty<ITransitionRelation<C, A, O>> transitionRelation = new SimpleObjectProperty<>();
    final ObjectProperty<ITreeProjector<C, A, O>> runtimeView = new SimpleObjectProperty<>();
    final ObjectProperty<TraceStore<C, A, O>> traceStore = new SimpleObjectProperty<>();
    final ObjectProperty<TraceEntry<C, A, O>> currentEntry = new SimpleObjectProperty<>();
    final ObjectProperty<C> currentConfiguration = new SimpleObjectProperty<>();
    final ObjectProperty<IFiredTransition<C, A, O>> firedTransition = new SimpleObjectProperty<>();
    final FireableTransitionsView<C, A, O> fireablesView;
    final ExpressionWatcherTitledPane<C, A, O> watchPane;
    BranchingTraceView<C, A, O> traceView;

    @SuppressWarnings("unchecked")
    public SimulationMainView(AbstractUIBase ui) {
        Execution execution = ui.getExecution();
        transitionRelation.set(execution.getTransitionRelation());
        runtimeView.set(execution.getRuntimeView());
        traceStore.set(execution.traceStore);
        // Null while there is no current entry. The property is bound, so it changes only through
        // currentEntry.
        currentConfiguration.bind(Bindings.createObjectBinding(
                () -> currentEntry.get() == null ? null : currentEntry.get().getConfiguration(), currentEntry));

        // The side panes listen to the current configuration before the trace view sets it.
        ConfigurationTreeViewTitledPane<C, A, O> configurationPane = new ConfigurationTreeViewTitledPane<>(currentConfiguration, runtimeView);
        fireablesView = new FireableTransitionsView<>(currentEntry, transitionRelation, runtimeView, firedTransition, traceStore);
        // The lambda reads the traceView field when it runs, so it works even though the field is
        // assigned a few lines later.
        watchPane = new ExpressionWatcherTitledPane<>(currentConfiguration, transitionRelation, path -> traceView.setCounterExample(path));
        // Read before the trace view exists, so a store that already holds a trace, such as a
        // counterexample, is shown as it is and not seeded with initial configurations.
        boolean empty = traceStore.get().getLastEntry() == null;
        traceView = new BranchingTraceView<>(transitionRelation, runtimeView, firedTransition, traceStore, currentEntry, this::configurationView);
        if (empty) traceView.setInitialConfigurations(transitionRelation.get().initialConfigurations());

        setCenter(traceView);
        setRight(new VBox(configurationPane, new TitledPane("Fireable transitions", fireablesView), watchPane));
    }

    /**
     * The entry's configuration, shown after its parent's so that its differences are marked.
     */
    Node configurationView(TraceEntry<C, A, O> entry, BooleanProperty showDifferences, BooleanProperty expanded) {
        ObjectProperty<C> configuration = new SimpleObjectProperty<>();
        ConfigurationTreeView<C, A, O> view = new ConfigurationTreeView<>(configuration, runtimeView, showDifferences, expanded);
        // The parent's configuration is set first, so the next set is seen as a change from it.
        configuration.set(entry.getParentConfiguration());
        configuration.set(entry.getConfiguration());
        return view;
    }
}
