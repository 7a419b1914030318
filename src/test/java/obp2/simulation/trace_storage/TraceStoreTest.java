/*
 * Tests TraceStore, which keeps a tree of TraceEntry objects shared by configuration. Roots come
 * from addRoots or from addStep with a null parent; children come from addStep, or as chains from
 * addSteps. A step to a configuration already under the same parent returns the existing entry and
 * keeps its first action. The store also holds a counter-example flag and can replay the tree
 * through user callbacks.
 */
package obp2.simulation.trace_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import plug.utils.Pair;

class TraceStoreTest {
    final TraceStore<String, String, Void> store = new TraceStore<>();

    /**
     * The action is written as source->target with a null payload, so the tests can tell which
     * edge made an entry.
     */
    Pair<String, Void> step(String source, String target) {
        return new Pair<>(source + "->" + target, null);
    }

    @Test
    void rootsAndStepsAreSharedByConfiguration() {
        List<String> roots = new ArrayList<>();
        store.setAddRootUserCallback(e -> roots.add(e.getConfiguration()));
        store.addRoots(new LinkedHashSet<>(List.of("a", "b")));
        // Adding a again does not call the root callback, and addStep returning the existing root
        // leaves the last entry at b.
        store.addRoots(Collections.singleton("a"));
        TraceEntry<String, String, Void> root = store.addStep(null, "a", null);
        assertEquals(List.of("a", "b"), roots);
        assertEquals("b", store.getLastEntry().getConfiguration());
        assertNull(root.getParent());

        TraceEntry<String, String, Void> c = store.addStep(root, "c", step("a", "c"));
        assertSame(c, store.addStep(root, "c", step("x", "y")));
        assertEquals("a->c", c.getAction());
        assertEquals(1, root.getChildren().size());
        assertTrue(root.getChildren().contains(c));
        assertSame(c, store.getLastEntry());
    }

    @Test
    void addStepsChainsFromAnEntryOrFromARoot() {
        // An empty prefix starts from a root; the path a, b, a makes three entries, because the a
        // under b is distinct from the root a.
        TraceEntry<String, String, Void> last = store.addSteps(Collections.emptyList(), List.of("a", "b", "a"), this::step);
        assertEquals("b->a", last.getAction());
        assertEquals("b", last.getParentConfiguration());
        assertEquals("a", last.getParent().getParent().getConfiguration());
        assertNull(last.getParent().getParent().getParent());

        TraceEntry<String, String, Void> branch = store.addSteps(last.getParent(), List.of("c"), this::step);
        assertEquals(2, last.getParent().getChildren().size());
        assertEquals("b->c", branch.getAction());
        // The list overload follows the prefix a from the roots and reuses the existing b and a
        // entries, so it returns the same last entry.
        assertSame(last, store.addSteps(List.of("a"), List.of("b", "a"), this::step));

        assertFalse(store.hasCounterExample());
        store.setHasCounterExample();
        assertTrue(store.hasCounterExample());
        store.noCounterExample();
        assertFalse(store.hasCounterExample());
    }

    @Test
    void iterateOverTraceReplaysParentsFirst() {
        store.addSteps(Collections.emptyList(), List.of("a", "b", "c"), this::step);
        store.addSteps(Collections.emptyList(), List.of("a", "d"), this::step);
        List<String> seen = new ArrayList<>();
        store.setAddRootUserCallback(e -> seen.add("root " + e.getConfiguration()));
        store.setAddStepUserCallback(e -> seen.add(e.getParentConfiguration() + " " + e.getConfiguration()));
        store.iterateOverTrace();
        // Replay reaches each entry before its children, sending roots to the root callback and
        // the others to the step callback; the shared prefix a is reported once.
        assertEquals(List.of("root a", "a b", "b c", "a d"), seen);
    }
}
