/*
 * Drives BranchingTraceView on the JavaFX thread with Counter, a tiny model. Setting fired grows
 * the trace graph and moves the current entry. A single click on a vertex label selects it, and a
 * double click collapses or expands what lies below it. Finally the graph is saved as a PNG that
 * must be wider than 100 pixels.
 */
package obp2.ui2.simulation.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.TreeItem;
import obp2.runtime.core.defaults.DefaultLanguageService;
import obp2.simulation.trace_storage.TraceEntry;
import obp2.simulation.trace_storage.TraceStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BranchingTraceViewTest {
    /** Counts up to 2, which is a sink. */
    static class Counter extends DefaultLanguageService<Integer, String, String>
            implements ITransitionRelation<Integer, String, String>, ITreeProjector<Integer, String, String> {
        /**
         * Counter serves as both transition relation and tree projector; fireOneTransition always
         * adds one and outputs out.
         */
        public Set<Integer> initialConfigurations() { return Set.of(0); }
        public Collection<String> fireableTransitionsFrom(Integer c) { return new ArrayList<>(c < 2 ? List.of("inc") : List.of()); }
        public IFiredTransition<Integer, String, String> fireOneTransition(Integer c, String a) { return new FiredTransition<>(c, c + 1, a, "out"); }
        public TreeItem projectConfiguration(Integer c) { return new TreeItem("c" + c); }
        public TreeItem projectFireable(String a) { return new TreeItem(a); }
        public TreeItem projectPayload(String o) { return new TreeItem(o); }
    }

    @BeforeAll
    static void startFx() {
        try {
            // startup throws IllegalStateException when the toolkit is already running, and that
            // case is ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    static void fx(Runnable step) throws Exception {
        // Runs the step on the FX application thread and waits up to 10 seconds; an assertion
        // failing inside the step surfaces here through get.
        CompletableFuture.runAsync(step, Platform::runLater).get(10, TimeUnit.SECONDS);
    }

    static Node label(Node root, String text) {
        // Gives the first node with style class label and exactly this text, or null when none is
        // shown.
        return root.lookupAll(".label").stream().filter(n -> text.equals(((Label) n).getText())).findFirst().orElse(null);
    }

    static void click(Node node, int count) {
        // A click at 0,0 with the given count, marked as primary button down and synthesized, with
        // no pick result.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    BranchingTraceView<Integer, String, String> view;
    TraceEntry<Integer, String, String> root;

    @Test
    void firedTransitionsGrowTheGraphAndClicksSelect(@TempDir Path dir) throws Exception {
        Counter counter = new Counter();
        ObjectProperty<IFiredTransition<Integer, String, String>> fired = new SimpleObjectProperty<>();
        ObjectProperty<TraceEntry<Integer, String, String>> current = new SimpleObjectProperty<>();
        File png = dir.resolve("trace.png").toFile();
        fx(() -> {
            // The same Counter serves as relation and projector. The test sets fired to push a
            // step, the view reports its selected entry through current, and the last argument
            // builds each vertex's detail node.
            view = new BranchingTraceView<>(new SimpleObjectProperty<>(counter), new SimpleObjectProperty<>(counter), fired,
                    new SimpleObjectProperty<>(), current, (entry, differences, collapsed) -> new Label("detail"));
            new Scene(view, 600, 400);
            view.applyCss();
            view.setInitialConfigurations(counter.initialConfigurations());
            root = current.get();
            fired.set(counter.fireOneTransition(0, "inc"));
            assertSame(root, current.get().getParent());
            fired.set(counter.fireOneTransition(1, "inc"));
            assertEquals(2, current.get().getConfiguration());
            assertSame(current.get(), view.graphView.getSelectedVertex());
        });
        fx(() -> {
            // Edge labels join the action and its output with a slash and a line break.
            assertTrue(label(view, "c2") != null && label(view, "inc/\nout") != null);
            click(label(view, "c0"), 1);
            assertSame(root, current.get());
            click(label(view, "c1"), 2);
            // Double-clicking c1 hides its child c2 and marks c1 with [+]; double-clicking it
            // again shows c2.
            assertTrue(label(view, "c2") == null && label(view, "c1 [+]") != null);
            click(label(view, "c1 [+]"), 2);
            assertTrue(label(view, "c2") != null);
            try {
                view.graphView.savePngImage(png);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(ImageIO.read(png).getWidth() > 100);
    }
}
