/*
 * Shows the actions that can be fired from the configuration of the current trace entry, and lets
 * the user fire one. The list is rebuilt by a binding each time the current entry changes. A
 * second binding works out which of those actions already lead to a child entry, and each cell
 * gets that set to mark them. A double-click, a cell's callback or the random button all go
 * through fireCallback. fireCallback writes the fired transition to outFiredTransition for another
 * component to consume.
 */
package obp2.ui2.simulation.fireables;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SetProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;

import obp2.core.IFiredTransition;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceEntry;
import obp2.simulation.trace_storage.TraceStore;

import org.kordamp.ikonli.javafx.FontIcon;

import plug.utils.ui.fx.GuiFxUtils;

public class FireableTransitionsView<C, A, O> extends StackPane {

	private final ObjectProperty<ITransitionRelation<C, A, O>> transitionRelationProperty;
	private final ObjectProperty<IFiredTransition<C, A, O>> outFiredTransition;
	protected final Random rnd = new Random();
	ObjectProperty<TraceEntry<C, A, O>> currentEntry;
	/**
	 * Bound in the constructor, so it is only replaced by the binding and is never edited
	 * directly.
	 */
	protected ListProperty<A> fireableTransitions = new SimpleListProperty<>();

	protected final ListView<A> listView;
	ObjectProperty<TraceStore<C, A, O>> traceStore;

	public FireableTransitionsView(ObjectProperty<TraceEntry<C, A, O>> inCurrentEntry,
			ObjectProperty<ITransitionRelation<C, A, O>> inTransitionRelationProperty,
			ObjectProperty<ITreeProjector<C, A, O>> inRuntimeViewProperty,
			ObjectProperty<IFiredTransition<C, A, O>> outFiredTransition,
			ObjectProperty<TraceStore<C, A, O>> inTraceStore) {

		currentEntry = inCurrentEntry;
		transitionRelationProperty = inTransitionRelationProperty;
		this.outFiredTransition = outFiredTransition;
		traceStore = inTraceStore;

		setBackground(Background.EMPTY);

		// Compute the set of fireable transitions from current configuration.
		fireableTransitions.bind(Bindings.createObjectBinding(this::fireableTransitionsFromCallback, currentEntry));

		// Compute the set of already fired (and stored) transitions from
		// current entry.
		SetProperty<A> alreadyFiredSet = new SimpleSetProperty<>();
		// Depends on both the entry and the list, because the set is a filter over
		// fireableTransitions and must be rebuilt after that list changes.
		alreadyFiredSet
				.bind(Bindings.createObjectBinding(this::alreadyFiredCallback, currentEntry, fireableTransitions));

		// A button to fire one randomly selected transition
		Button stepRandomButton = new Button("", new FontIcon("typ-arrow-shuffle:20:darkgreen"));
		stepRandomButton.setPickOnBounds(false);
		stepRandomButton.setId("fireRandom");
		stepRandomButton.setTooltip(new Tooltip("Fire Random Transition"));
		GuiFxUtils.addButtonEffects(stepRandomButton);
		stepRandomButton.setOnAction((event) -> {
			int numberOfFireables = fireableTransitions.size();

			// Handle the 0 transition case
			if (numberOfFireables < 1) {
				return;
			}

			// If there are transitions, compute a random index to choose a
			// transition
			int index = rnd.nextInt(numberOfFireables);
			fireCallback(fireableTransitions.get(index));
		});

		// disable the button if there are no fireable transitions
		fireableTransitions.addListener((observable, oldValue, newValue) -> {
			// Runs only when the list value changes, so the button starts out enabled until the
			// first change arrives.
			stepRandomButton.setDisable(newValue == null || newValue.isEmpty());
		});

		listView = new ListView<>(fireableTransitions);
		// Each cell gets the same fire callback and already-fired set, so firing from a cell
		// behaves like a double-click.
		listView.setCellFactory((ListView<A> v) -> new FireableTransitionCell<>(this::fireCallback, inRuntimeViewProperty, alreadyFiredSet));

		listView.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				// If nothing is selected the item is null, and fireCallback ignores it.
				fireCallback(listView.getSelectionModel().getSelectedItem());
			}
		});

		getChildren().addAll(listView, stepRandomButton);
		// The StackPane overlays the button on the list, pinned to the right and vertically
		// centred.
		setAlignment(stepRandomButton, Pos.CENTER_RIGHT);
	}

	/**
	 * Builds the fireable list, or an empty list when there is no entry or it has no
	 * configuration. With blocking transitions, each candidate is fired on trial from the source.
	 * Candidates that give null or no targets are removed through the iterator from the collection
	 * the relation returned. For example, if a fires to two targets and b to none, only a stays.
	 */
	private ObservableList<A> fireableTransitionsFromCallback() {

		ITransitionRelation<C, A, O> transitionRelation = transitionRelationProperty.get();
		TraceEntry<C, A, O> entry = currentEntry.get();
		if (entry == null) {
			return FXCollections.emptyObservableList();
		}
		C source = entry.getConfiguration();
		if (source == null) {
			return FXCollections.emptyObservableList();
		}
		Collection<A> fireables = transitionRelation.fireableTransitionsFrom(source);

		if (transitionRelation.hasBlockingTransitions()) {
			Iterator<A> iterator = fireables.iterator();
			while (iterator.hasNext()) {
				A fireable = iterator.next();
				IFiredTransition<C, A, O> fired = transitionRelation.fireOneTransition(source, fireable);
				if (fired == null || fired.getTargets().isEmpty()) {
					iterator.remove();
				}
			}
		}
		return FXCollections.observableArrayList(fireables);
	}

	/**
	 * Gives the fireables whose action equals the action of some child of the current entry. For
	 * example, children reached by a and b with fireables a and c give {a}. The cost is fireables
	 * times children.
	 */
	private ObservableSet<A> alreadyFiredCallback() {
		TraceEntry<C, A, O> entry = currentEntry.get();
		if (entry == null) {
			return FXCollections.emptyObservableSet();
		}

		final Set<A> set = fireableTransitions.stream().filter(fireable -> {
			for (TraceEntry<C, A, O> child : entry.getChildren()) {
				if (fireable.equals(child.getAction())) {
					return true;
				}
			}
			return false;
		}).collect(Collectors.toSet());

		return FXCollections.observableSet(set);
	}

	/**
	 * Fires the action from the current entry's configuration and publishes the result. It does
	 * nothing when there is no entry or no action.
	 */
	private void fireCallback(A transition) {
		ITransitionRelation<C, A, O> transitionRelation = transitionRelationProperty.get();
		if (currentEntry.get() == null || transition == null) {
			return;
		}
		outFiredTransition.set(
				transitionRelation.fireOneTransition(currentEntry.get().getConfiguration(), transition));
	}
}
