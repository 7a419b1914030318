package obp2.ui2.simulation.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import obp2.algorithms.verifiers.deadlock.DeadlockVerifier;
import obp2.core.execution.Execution;
import obp2.core.registry.LanguageModuleRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimulationMainViewTest {
    interface Body {
        void run() throws Exception;
    }

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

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
        done.get(20, TimeUnit.SECONDS);
    }

    /** The simulator on requests.kripke, shown in a window and laid out. */
    @SuppressWarnings("unchecked")
    static SimulationMainView<Object, Object, Object> show() throws Exception {
        Path model = Paths.get("examples", "requests.kripke");
        PlugSimulationUI ui = new PlugSimulationUI();
        ui.setExecution(new Execution("requests", LanguageModuleRegistry.getLanguageModuleSupplier(model),
                (relation, manager) -> new DeadlockVerifier<>(relation, manager)));
        SimulationMainView<Object, Object, Object> view = (SimulationMainView<Object, Object, Object>) ui.getMainComponent();
        view.watchPane.setAnimated(false);
        view.watchPane.setExpanded(true);
        Stage stage = new Stage();
        stage.setScene(new Scene(view, 900, 700));
        stage.show();
        view.layout();
        return view;
    }

    static List<ListCell<?>> cells(Node list) {
        list.getScene().getRoot().layout();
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
            assertSame(root, view.currentEntry.get().getParent());
            assertSame(view.traceStore.get().getLastEntry(), view.currentEntry.get());
            assertEquals(List.of("go granted", "go failed"),
                    cells(view.fireablesView).stream().map(ListCell::getText).collect(Collectors.toList()));
        });
    }

    @Test
    void aWatchShowsItsValueAndItsCounterexampleExtendsTheTrace() throws Exception {
        onFx(() -> {
            SimulationMainView<Object, Object, Object> view = show();
            ListView<?> list = (ListView<?>) view.watchPane.getContent().lookup(".list-view");
            list.edit(0);
            TextField field = (TextField) cells(list).get(0).getGraphic();
            field.setText("idle");
            field.fireEvent(new ActionEvent());
            List<ListCell<?>> cells = cells(list);
            assertEquals(2, cells.size());
            assertEquals("idle = true", cells.get(0).getText());

            cells.get(0).getContextMenu().getItems().get(0).fire();
            assertEquals("waiting", view.currentConfiguration.get().toString());
            assertEquals("idle", view.currentEntry.get().getParentConfiguration().toString());
            assertEquals("idle = false", cells(list).get(0).getText());
        });
    }
}
