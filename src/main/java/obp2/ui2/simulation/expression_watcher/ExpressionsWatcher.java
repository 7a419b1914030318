/*
 * Shows watched expressions in one editable ListView whose last row is always the shared
 * NO_EXPRESSION placeholder. The list's edit-commit handler turns each edit into an insert, a
 * removal or a replacement. Each visible row asks the module of the current transition relation
 * for an evaluator and evaluates its expression on the current configuration, and every row is
 * redrawn when that configuration changes. A row's context menu starts a breadth-first search
 * through the transition relation for the nearest configuration where the expression is false, and
 * hands the path to the handler given at construction.
 */
package obp2.ui2.simulation.expression_watcher;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import obp2.core.IFiredTransition;
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.ITransitionRelation;

/**
 * An editable list of expressions, each shown with its value on the current configuration, as
 * told by the module's atomic-proposition evaluator ("?" without one). Committing text on the last
 * row adds a watch; emptying a watch removes it.
 */
public class ExpressionsWatcher<C, A, O> extends StackPane {
    /**
     * The list starts with only the placeholder. That row is never removed, because a commit on it
     * only inserts before it.
     */
    final ObservableList<WatchExpression> theWatchExpList = FXCollections.observableArrayList(WatchExpression.NO_EXPRESSION);
    final ListView<WatchExpression> listView = new ListView<>(theWatchExpList);
    private final ObjectProperty<C> currentConfiguration;
    private final ObjectProperty<ITransitionRelation<C, A, O>> transitionRelation;
    private final Consumer<List<C>> counterExampleHandler;

    public ExpressionsWatcher(ObjectProperty<C> currentConfiguration,
                              ObjectProperty<ITransitionRelation<C, A, O>> transitionRelation,
                              Consumer<List<C>> counterExampleHandler) {
        this.currentConfiguration = currentConfiguration;
        this.transitionRelation = transitionRelation;
        this.counterExampleHandler = counterExampleHandler;
        listView.setEditable(true);
        listView.setPrefHeight(120);
        listView.setCellFactory(v -> new WatchCell());
        listView.setOnEditCommit(e -> {
            int index = e.getIndex();
            // The new value comes from the cell's text field. Trimming makes whitespace-only text
            // count as empty.
            String text = e.getNewValue().expression.trim();
            // The placeholder is recognised by identity. Inserting at its index pushes it down one
            // row, so it stays last: committing "x" on [P] gives [x, P].
            if (theWatchExpList.get(index) == WatchExpression.NO_EXPRESSION) {
                if (!text.isEmpty()) theWatchExpList.add(index, new WatchExpression(text));
            } else if (text.isEmpty()) {
                // Clearing an existing watch deletes its row: clearing y in [x, y, P] gives [x,
                // P].
                theWatchExpList.remove(index);
            } else {
                // A new object replaces the old one because the expression is final, and set()
                // fires a list change so the row is redrawn.
                theWatchExpList.set(index, new WatchExpression(text));
            }
        });
        // Values depend on the configuration, not on the list, so without this refresh the rows
        // would keep showing stale values.
        currentConfiguration.addListener((o, oldValue, newValue) -> listView.refresh());
        getChildren().add(listView);
    }

    IAtomicPropositionsEvaluator evaluator() {
        ITransitionRelation<C, A, O> relation = transitionRelation.get();
        // Null when there is no relation or no module. valueOf then shows "?" and
        // findCounterExample does nothing.
        return relation == null || relation.getModule() == null ? null : relation.getModule().getAtomicPropositionEvaluator();
    }

    /**
     * The watch's value on the configuration; the evaluator is given the watch as its only atom.
     */
    boolean holds(IAtomicPropositionsEvaluator evaluator, WatchExpression watch, C configuration) {
        // Every call registers a one-element array, so index 0 of the valuations is this watch's
        // value. One evaluator serves all rows, so each evaluation registers its own expression
        // before reading.
        evaluator.registerAtomicPropositions(new String[] {watch.expression});
        return evaluator.getAtomicPropositionValuations(configuration)[0];
    }

    String valueOf(WatchExpression watch) {
        IAtomicPropositionsEvaluator evaluator = evaluator();
        C configuration = currentConfiguration.get();
        // Gives "true" or "false", or "?" while the evaluator or the configuration is missing.
        return evaluator == null || configuration == null ? "?" : String.valueOf(holds(evaluator, watch, configuration));
    }

    /**
     * Searches breadth-first from the current configuration for the nearest one where the watch is
     * false, and hands the path to it (without the current configuration) to the handler.
     */
    void findCounterExample(WatchExpression watch) {
        IAtomicPropositionsEvaluator evaluator = evaluator();
        C start = currentConfiguration.get();
        if (evaluator == null || start == null) return;
        ITransitionRelation<C, A, O> relation = transitionRelation.get();
        // The map doubles as the visited set. The start maps to null, and containsKey still marks
        // it as seen.
        Map<C, C> parents = new HashMap<>();
        parents.put(start, null);
        Queue<C> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            C configuration = queue.remove();
            // The start itself is tested first; if the watch is already false there, the path is
            // empty because the walk back stops at once.
            if (!holds(evaluator, watch, configuration)) {
                LinkedList<C> path = new LinkedList<>();
                // Walks parents back until it reaches the start object by reference and prepends
                // each step. For s0 → s1 → s2, with the watch false at s2, the path is [s1, s2].
                for (C c = configuration; c != start; c = parents.get(c)) path.addFirst(c);
                counterExampleHandler.accept(path);
                return;
            }
            for (A fireable : relation.fireableTransitionsFrom(configuration)) {
                IFiredTransition<C, A, O> fired = relation.fireOneTransition(configuration, fireable);
                // A fireable that yields no fired transition is skipped.
                if (fired == null) continue;
                for (C target : fired.getTargets()) {
                    // Only the first discovery sets a parent, so the path found has the fewest
                    // steps.
                    if (!parents.containsKey(target)) {
                        parents.put(target, configuration);
                        queue.add(target);
                    }
                }
            }
        }
    }

    /**
     * Shows "expression = value"; edits its expression in a text field.
     */
    class WatchCell extends ListCell<WatchExpression> {
        /**
         * One field and one menu per cell, reused as the cell is recycled for other items.
         */
        final TextField field = new TextField();
        final MenuItem find = new MenuItem("find counterexample");
        final ContextMenu menu = new ContextMenu(find);

        WatchCell() {
            field.setPromptText("atomic proposition");
            // Enter commits the raw text; the list's commit handler does the trimming.
            field.setOnAction(e -> commitEdit(new WatchExpression(field.getText())));
            // The item is read at click time, so the search uses whichever watch the cell shows at
            // that moment.
            find.setOnAction(e -> findCounterExample(getItem()));
        }

        @Override
        public void startEdit() {
            super.startEdit();
            // super.startEdit can refuse, for example on an empty cell, and then the cell keeps
            // its normal text.
            if (!isEditing()) return;
            field.setText(getItem().expression);
            setText(null);
            setGraphic(field);
            field.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Editing had replaced the text with the field, so the row is redrawn from its item.
            updateItem(getItem(), isEmpty());
        }

        @Override
        protected void updateItem(WatchExpression item, boolean empty) {
            super.updateItem(item, empty);
            // While editing, the field stays on screen; an item update would otherwise remove it.
            if (isEditing()) return;
            setGraphic(null);
            // Only the placeholder (or the text just committed on it) has no expression.
            boolean watch = !empty && item != null && !item.expression.isEmpty();
            // Renders like "ready = true". The placeholder row stays blank and is the row to edit
            // to add a watch.
            setText(watch ? item.expression + " = " + valueOf(item) : null);
            // The placeholder gets no context menu, so no search can run on an empty expression.
            setContextMenu(watch ? menu : null);
        }
    }
}
