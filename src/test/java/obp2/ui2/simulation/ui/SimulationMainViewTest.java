/*
 * Runs JavaFX tests of the simulator's main view and of a configuration tree view. Each test body
 * runs on the FX application thread while the JUnit thread waits for it. The toolkit is started
 * once per class. show builds the view through PlugSimulationUI for an Execution, puts it in a
 * shown stage and lays it out, and cells then reads the visible, non-empty list cells in row
 * order. Tests drive the view as a user would, by firing cell buttons, editing a watch row and
 * running context-menu items, then read back the current configuration, the trace entries and the
 * cell texts.
 */
package obp2.ui2.simulation.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.stage.Stage;

import obp2.algorithms.verifiers.buchi.AcceptanceCycleVerifier;
import obp2.algorithms.verifiers.deadlock.DeadlockVerifier;
import obp2.core.execution.ControllerProviderFunction;
import obp2.core.execution.Execution;
import obp2.core.registry.LanguageModuleRegistry;
import obp2.language.buchikripke.runtime.KripkeBuchiConfiguration;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.TreeItem;
import obp2.ui2.simulation.configuration.ConfigurationTreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimulationMainViewTest {
    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can call show and
     * other methods declared to throw Exception.
     */
    interface Body {
        void run() throws Exception;
    }

    @BeforeAll
    static void startFx() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // instance because another test class in the same JVM started it, so that case is ignored
        // and the running toolkit is reused.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /**
     * Stages and controls must be created and touched on the FX application thread, so the body is
     * queued there and the calling thread blocks on a future until the body ends.
     */
    static void onFx(Body body) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                body.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // A failure inside the body comes back as an ExecutionException whose cause is the
        // original error; a body that hangs gives a TimeoutException after 20 seconds.
        done.get(20, TimeUnit.SECONDS);
    }

    /** The simulator on requests.kripke, shown in a window and laid out. */
    static SimulationMainView<Object, Object, Object> show() throws Exception {
        // Relative path, resolved against the working directory of the test run.
        Path model = Paths.get("examples", "requests.kripke");
        return show(new Execution("requests", LanguageModuleRegistry.getLanguageModuleSupplier(model),
                (relation, manager) -> new DeadlockVerifier<>(relation, manager)));
    }

    @SuppressWarnings("unchecked")
    static SimulationMainView<Object, Object, Object> show(Execution execution) throws Exception {
        PlugSimulationUI ui = new PlugSimulationUI();
        ui.setExecution(execution);
        // The cast is unchecked; the type arguments are only Object.
        SimulationMainView<Object, Object, Object> view = (SimulationMainView<Object, Object, Object>) ui.getMainComponent();
        // Turning off the expand animation gives the pane's content its full size at once, so its
        // list cells exist when a test looks them up right after show.
        view.watchPane.setAnimated(false);
        view.watchPane.setExpanded(true);
        // The view must be in a shown window before its cells can be looked up; the layout call
        // then creates and places them.
        Stage stage = new Stage();
        stage.setScene(new Scene(view, 900, 700));
        stage.show();
        view.layout();
        return view;
    }

    static List<ListCell<?>> cells(Node list) {
        // No pulse runs while a test body holds the FX thread, so laying out from the scene root
        // makes the cells reflect every change made so far.
        list.getScene().getRoot().layout();
        // Empty cells are spare rows of the virtual list and are dropped. Sorting by index is
        // needed because the lookup follows scene-graph order, which cell reuse can scramble, so
        // element i holds row i. The node must already be in a scene.
        return list.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
                .filter(c -> !c.isEmpty()).sorted((a, b) -> a.getIndex() - b.getIndex()).collect(Collectors.toList());
    }

    @Test
    void firingFromTheFireablesAddsTheStepAndMakesItCurrent() throws Exception {
        onFx(() -> {
            SimulationMainView<Object, Object, Object> view = show();
            Object root = view.currentEntry.get();
            assertEquals("idle", view.currentConfiguration.get().toString());
            ListCell<?> cell = cells(view.fireablesView).get(0);
            assertEquals("go waiting", cell.getText());
            ((Button) cell.getGraphic()).fire();
            assertEquals("waiting", view.currentConfiguration.get().toString());
            // The new entry hangs under the former current entry and is also the trace's last
            // entry, so the step both extends the trace and becomes current.
            assertSame(root, view.currentEntry.get().getParent());
            assertSame(view.traceStore.get().getLastEntry(), view.currentEntry.get());
            // The fireables list is rebuilt for the new configuration, with its two transitions in
            // order.
            assertEquals(List.of("go granted", "go failed"),
                    cells(view.fireablesView).stream().map(ListCell::getText).collect(Collectors.toList()));
        });
    }

    /** Adds the watch "idle" on the first row of the view's watch list. */
    static ListView<?> watchIdle(SimulationMainView<Object, Object, Object> view) {
        // The watch list is the first list view under the pane's content, found by its CSS style
        // class.
        ListView<?> list = (ListView<?>) view.watchPane.getContent().lookup(".list-view");
        // Editing row 0 swaps that cell's graphic for a text field, which is why the cells are
        // read only after this call.
        list.edit(0);
        TextField field = (TextField) cells(list).get(0).getGraphic();
        field.setText("idle");
        // An action event on the field stands for pressing Enter, which commits the typed watch.
        field.fireEvent(new ActionEvent());
        return list;
    }

    @Test
    void aWatchShowsItsValueAndItsCounterexampleExtendsTheTrace() throws Exception {
        onFx(() -> {
            SimulationMainView<Object, Object, Object> view = show();
            ListView<?> list = watchIdle(view);
            List<ListCell<?>> cells = cells(list);
            // After the commit the list has two rows, and the new watch is on the first.
            assertEquals(2, cells.size());
            assertEquals("idle = true", cells.get(0).getText());

            // The first context-menu item of the watch row extends the trace with a
            // counterexample. The assertions below expect a step from "idle" to "waiting", after
            // which the watch reads false.
            cells.get(0).getContextMenu().getItems().get(0).fire();
            assertEquals("waiting", view.currentConfiguration.get().toString());
            assertEquals("idle", view.currentEntry.get().getParentConfiguration().toString());
            // The cells are read again, because the watch value follows the new current
            // configuration.
            assertEquals("idle = false", cells(list).get(0).getText());
        });
    }

    /** A watch on a product reads its Kripke part and leaves the product's atoms for the check. */
    @Test
    void aWatchOnAProductShowsItsKripkeValueAndTheCheckStillFindsItsCounterexample() throws Exception {
        // The module is built once, off the FX thread, and handed to both executions through the
        // supplier, so the view and the later check work on the same module object.
        ILanguageModule<?, ?, ?> module = LanguageModuleRegistry.getLanguageModuleSupplier(Paths.get("examples", "never-fails.kripkebuchi")).get();
        ControllerProviderFunction acceptance = (relation, manager) -> new AcceptanceCycleVerifier<>(relation, manager);
        onFx(() -> {
            SimulationMainView<Object, Object, Object> view = show(new Execution("never-fails", () -> module, acceptance));
            ListView<?> list = watchIdle(view);
            assertEquals("idle = true", cells(list).get(0).getText());
            cells(list).get(0).getContextMenu().getItems().get(0).fire();
            // The current configuration is a product, and only its Kripke part is compared.
            assertEquals("waiting", ((KripkeBuchiConfiguration) view.currentConfiguration.get()).kripke.toString());
            assertEquals("idle = false", cells(list).get(0).getText());
        });
        // A fresh execution on the same module runs after the FX body has ended; join blocks the
        // test thread until the run finishes.
        Execution check = new Execution("never-fails", () -> module, acceptance);
        check.initialize();
        check.run().join();
        assertEquals(Execution.VerificationStatus.VIOLATED, check.verificationStatus());
        assertEquals("failed", ((KripkeBuchiConfiguration) check.traceStore.getLastEntry().getConfiguration()).kripke.toString());
    }

    /** A configuration cell that showed an item's icon shows none once scrolling reuses it for an item without one. */
    @Test
    void aReusedConfigurationCellDropsItsFormerIcon() throws Exception {
        // Every configuration projects to a root with 50 children, more than a 100-pixel-high
        // window shows, so scrolling must reuse cells; only child 0 carries an icon.
        ITreeProjector<String, Object, Object> projector = new ITreeProjector<>() {
            public TreeItem projectConfiguration(String configuration) {
                TreeItem[] items = new TreeItem[50];
                for (int i = 0; i < items.length; i++) items[i] = new TreeItem("item " + i);
                items[0].icon = "file:item.png";
                return new TreeItem(configuration, items);
            }

            public TreeItem projectFireable(Object fireable) {
                return null;
            }

            public TreeItem projectPayload(Object payload) {
                return null;
            }
        };
        onFx(() -> {
            ObjectProperty<String> configuration = new SimpleObjectProperty<>();
            ConfigurationTreeView<String, Object, Object> view = new ConfigurationTreeView<>(configuration,
                    new SimpleObjectProperty<>(projector), new SimpleBooleanProperty(), new SimpleBooleanProperty());
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 200, 100));
            stage.show();
            // The configuration is set after the stage is shown, so the tree fills from the
            // projector only now; layout then creates the visible cells.
            configuration.set("root");
            view.layout();
            // The cell showing item 0 must have its icon as its graphic before scrolling.
            TreeCell<?> cell = view.lookupAll(".tree-cell").stream().map(n -> (TreeCell<?>) n)
                    .filter(c -> "item 0".equals(c.getText())).findFirst().get();
            assertNotNull(cell.getGraphic());
            // Scrolling to row 40 moves item 0 out of view, so its cell is reused for a row that
            // has no icon.
            view.scrollTo(40);
            view.layout();
            // The cell must hold an item again, so the next check is about a reused cell rather
            // than an emptied one; the cell's text serves as the failure message.
            assertNotNull(cell.getItem());
            assertNull(cell.getGraphic(), cell.getText());
        });
    }
}
