/*
 * Wraps a ConfigurationTreeView in a titled pane labelled Configuration, with clickable icons in
 * its header. The tree gets its own properties, differences-only off and expanded on, and the
 * header icons toggle them through the tree's setters. Their tooltips follow the current state.
 * Event filters consume mouse releases on the header icons so a click on an icon is not also
 * handled as a toggle of the pane. addToolbarAction adds one more header icon and puts the same
 * action into the tree's context menu.
 */
package obp2.ui2.simulation.configuration;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import obp2.runtime.core.ITreeProjector;

import org.kordamp.ikonli.javafx.FontIcon;

import plug.utils.ui.fx.GuiFxUtils;

/**
 * A class to render a configuration tree
 *
 * @param <C> the configuration type
 */
public class ConfigurationTreeViewTitledPane<C, A, O> extends TitledPane {
    FontIcon expandConfigurationIcon = new FontIcon("gmi-expand-more:18:#2ecc71");
    FontIcon diffConfigurationIcon = new FontIcon("gmi-developer-mode:18:#2ecc71");
    HBox configurationToolbar = new HBox(expandConfigurationIcon, diffConfigurationIcon);
    ConfigurationTreeView<C, A, O> configurationTreeView;


    public ConfigurationTreeViewTitledPane(
            ObjectProperty<C> inCurrentConfiguration,
            ObjectProperty<ITreeProjector<C, A, O>> inRuntimeViewProperty
    ) {

        configurationTreeView = new ConfigurationTreeView<>(inCurrentConfiguration, inRuntimeViewProperty,
                new SimpleBooleanProperty(false), new SimpleBooleanProperty(true));
        setText("Configuration");
        setContent(configurationTreeView);
        setGraphic(configurationToolbar);
        setExpanded(true);

        expandConfigurationIcon.setOnMouseClicked(e -> {
            configurationTreeView.setExpandedTree(!configurationTreeView.expandedTree.get());
            // The arrow turns half a turn per click, alternating between 0 and 180 degrees; the
            // angle is kept on the icon itself rather than read from expandedTree.
            expandConfigurationIcon.setRotate((expandConfigurationIcon.getRotate() + 180) % 360);
        });

        // The tooltip text follows the tree's property, so it also changes when the context menu
        // toggles it.
        StringBinding expandBinding = Bindings.createStringBinding(() -> configurationTreeView.expandedTree.get() ? "Collapse tree" : "Expand tree", configurationTreeView.expandedTree);
        GuiFxUtils.addTooltip(expandBinding, expandConfigurationIcon);
        GuiFxUtils.addButtonEffects(expandConfigurationIcon);

        diffConfigurationIcon.setOnMouseClicked(e -> {
            configurationTreeView.setShowDifferencesOnly(!configurationTreeView.showDifferencesOnly.get());
        });
        StringBinding diffBinding = Bindings.createStringBinding(() -> configurationTreeView.showDifferencesOnly.get() ? "Show all items" : "Show only differences", configurationTreeView.showDifferencesOnly);
        GuiFxUtils.addTooltip(diffBinding, diffConfigurationIcon);

        GuiFxUtils.addButtonEffects(diffConfigurationIcon);
        // Filters run before the pane's own mouse handling, so consuming the release here keeps
        // the pane open or closed when either icon is clicked.
        addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {

            EventTarget target = e.getTarget();
            if (target.equals(expandConfigurationIcon) || target.equals(diffConfigurationIcon)) {
                e.consume();
            }
        });


    }

    /**
     * Each call registers another release filter, one for its own icon. The tree's context menu
     * gets the same entry, so the action can be reached from both places.
     */
    public void addToolbarAction(String iconDescription, StringBinding text, Consumer<Event> value) {
        FontIcon icon = new FontIcon(iconDescription);
        configurationToolbar.getChildren().add(icon);
        // The click's MouseEvent is handed to the consumer as a plain Event.
        icon.setOnMouseClicked(value::accept);
        GuiFxUtils.addTooltip(text, icon);
        GuiFxUtils.addButtonEffects(icon);
        addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            EventTarget target = e.getTarget();
            if (target.equals(icon)) {
                e.consume();
            }
        });
        if(configurationTreeView!=null)
            configurationTreeView.addContextMenuAction(iconDescription, text, value);

    }


}
