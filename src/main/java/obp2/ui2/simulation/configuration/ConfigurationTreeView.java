/*
 * Shows a projected configuration as a JavaFX tree and sizes the view to fit what is visible. When
 * the bound configuration changes, updateTree asks the current ITreeProjector for a TreeItem model
 * and copies difference marks and expansion from the previous root's model. buildTreeItem then
 * wraps that model into JavaFX tree items, skipping unchanged children when showDifferencesOnly is
 * set. The show-differences and expanded-tree properties, toggled from the context menu or by an
 * owner, rebuild or re-expand the tree, and each change resets the preferred size from
 * contentWidth and contentHeight. The userChangedExpandedStatus flag is set by expand clicks and
 * cleared by a tree-wide toggle; it decides whether expandedTree still drives newly built nodes.
 */
package obp2.ui2.simulation.configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.TreeItem;

import org.kordamp.ikonli.javafx.FontIcon;

public class ConfigurationTreeView<C, A, O> extends TreeView<TreeItem> {
    /**
     * if true, only nodes that differ from the previous configuration are shown (default false)
     */
    BooleanProperty showDifferencesOnly = new SimpleBooleanProperty(false);

    /**
     * Writes into the property the constructor stored, which the caller may share, so the rebuild
     * listener registered on it runs when the value changes.
     */
    public void setShowDifferencesOnly(boolean showDifferencesOnly) {
        this.showDifferencesOnly.set(showDifferencesOnly);
    }

    /**
     * if true, the tree is fully expanded.
     */
    BooleanProperty expandedTree = new SimpleBooleanProperty(false);

    public void setExpandedTree(boolean expandedTree) {
        this.expandedTree.set(expandedTree);
    }

    /**
     * set to true if the user clicked to open/close a leaf
     */
    boolean userChangedExpandedStatus = false;

    /**
     * the context menu
     */
    ContextMenu contextMenu;

    /**
     * cache of images
     */
    Map<String, Image> imageMap = new HashMap<>();

    /**
     * to render each item of the tree configuration
     */
    private class ConfigurationItemTreeCell extends TreeCell<TreeItem> {


        /**
         * Icons are loaded once per path at 16x16, keeping the ratio and smoothing, then reused
         * from imageMap. Each cell still gets its own ImageView, because a node can have only one
         * scene-graph parent. Names of nodes marked different are blue and the rest black. Empty
         * or null cells clear both text and graphic because cells are reused while scrolling.
         */
        @Override
        protected void updateItem(TreeItem item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty && item != null) {
                if (item.getIcon() != null && !item.getIcon().isEmpty()) {
                    String iconPath = item.getIcon();
                    Image image = imageMap.get(iconPath);
                    if (image == null) {
                        imageMap.put(iconPath,
                                image = new Image(iconPath,
                                        16, 16, true, true));
                    }
                    setGraphic(new ImageView(image));
                } else setGraphic(null);
                setText(item.getName());
                if (item.isDifferent())
                    setTextFill(Color.BLUE);
                else
                    setTextFill(Color.BLACK);
            } else {
                setText(null);
                setGraphic(null);
            }
        }

    }

    public ConfigurationTreeView(
            ObjectProperty<C> inCurrentConfiguration,
            ObjectProperty<ITreeProjector<C, A, O>> inRuntimeViewProperty,
            BooleanProperty inShowDifferencesProperty,
            BooleanProperty inExpandedTreeProperty) {
        // Replaces the default properties so the context menu and the owner toggle the same
        // property objects; the listeners below are registered on these replacements, not on the
        // initialisers.
        showDifferencesOnly = inShowDifferencesProperty;
        expandedTree=inExpandedTreeProperty;
        // a cell factory
        setCellFactory(treeView -> new ConfigurationItemTreeCell());

        // Each new configuration is projected with whichever projector is current at that moment;
        // the projector property has no listener, so changing it alone does not redraw.
        inCurrentConfiguration.addListener((observable, oldValue, newValue) -> {
            updateTree(newValue, inRuntimeViewProperty.get());
        });
        showDifferencesOnly.addListener((observable, oldValue, newValue) -> {
            // Rebuilds from the existing root's model, so filtering reuses the difference flags
            // from the last update and no new projection is made.
            setRoot(buildTreeItem(getRoot()== null ? null : getRoot().getValue()));
            setPrefSize(contentWidth(), contentHeight());
        });
        expandedTree.addListener((observable, oldValue, newValue) -> {
            expandCollapseTreeView(getRoot());
            setPrefSize(contentWidth(), contentHeight());

            // Cleared after the tree-wide expand or collapse so later rebuilds follow expandedTree
            // again, until the user opens or closes a node by hand.
            userChangedExpandedStatus = false;
        });
        // add a listener to capture when the user open/close a leaf
        setOnMouseClicked(e -> {
            // Any click may have opened or closed a node, so the preferred size is recomputed.
            setPrefSize(contentWidth(), contentHeight());
        });
        // add a context menu
        contextMenu = new ContextMenu();

        MenuItem showDifferencesMenuItem = new MenuItem();
        showDifferencesMenuItem.setOnAction(e -> {
            setShowDifferencesOnly(!showDifferencesOnly.get());
        });
        showDifferencesMenuItem.textProperty().bind(Bindings.createStringBinding(() -> showDifferencesOnly.get() ? "Show all items" : "Show only differences", showDifferencesOnly));

        MenuItem expandTreeMenuItem = new MenuItem();
        expandTreeMenuItem.setOnAction(e -> {
            setExpandedTree(!expandedTree.get());
        });
        expandTreeMenuItem.textProperty().bind(Bindings.createStringBinding(() -> expandedTree.get() ? "Collapse tree" : "Expand tree", expandedTree));

        contextMenu.getItems().addAll(showDifferencesMenuItem, expandTreeMenuItem);

        // The menu opens at the screen position of the request, owned by the window of the node
        // that received it.
        setOnContextMenuRequested(e -> contextMenu.show(((Node) e.getTarget()).getScene().getWindow(), e.getScreenX(), e.getScreenY()));

        // The root is hidden, so its children are the top rows; expandCollapseTreeView and
        // computeHeight both check this setting.
        setShowRoot(false);
    }

    /**
     * Adds an icon entry whose text follows the given binding; does nothing while contextMenu is
     * null.
     */
    public void addContextMenuAction(String iconDescription, StringBinding text, Consumer<Event> value) {
        if(contextMenu==null)
            return;

        FontIcon icon = new FontIcon(iconDescription);
        MenuItem item = new MenuItem("", icon);
        item.textProperty().bind(text);
        item.setOnAction((e) -> value.accept(e));
        contextMenu.getItems().add(item);

    }

    /**
     * Sets every non-leaf node below the root to the expandedTree value. The hidden root is
     * skipped, because collapsing it would hide every row. Leaves end the recursion.
     */
    private void expandCollapseTreeView(javafx.scene.control.TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            if (item != getRoot() ||
                    isShowRoot()) {
                item.setExpanded(expandedTree.get());
            }
            for (javafx.scene.control.TreeItem<?> child : item.getChildren()) {
                expandCollapseTreeView(child);
            }
        }
    }


    /**
     * rebuild the whole tree view
     */
    void updateTree(C inConfiguration, ITreeProjector<C, A, O> inRuntimeView) {
        // The previous model is read before the root is replaced, so differences and expansion can
        // be carried over from it.
        TreeItem currentConfigurationItem = getRoot() == null ? null : getRoot().getValue();

        if (inConfiguration == null) {

            setRoot(null);
            setPrefSize(contentWidth(), contentHeight());
            return;
        }
        TreeItem newConfigurationItem = inRuntimeView.projectConfiguration(inConfiguration);

        // A first configuration has no earlier state, so its top level starts expanded.
        if (currentConfigurationItem == null) {
            newConfigurationItem.setExpanded(true);
        }
        // Both calls compare against the previous model, which is null on the first update.
        newConfigurationItem.updateDifferentStatus(currentConfigurationItem);
        newConfigurationItem.updateExpanded(currentConfigurationItem);

        setRoot(buildTreeItem(newConfigurationItem));
        // Overrides the value buildTreeItem chose, so the hidden root's expansion follows the
        // model alone: with expandedTree true and the model collapsed, the root ends up collapsed.
        getRoot().setExpanded(newConfigurationItem.isExpanded());
        setPrefSize(contentWidth(), contentHeight());
    }

    /**
     * convert a config item into a FX javafx.scene.control.TreeItem
     */
    javafx.scene.control.TreeItem<TreeItem> buildTreeItem(TreeItem configurationItem) {
        // A null model gives a null root, which the size methods treat as an empty tree.
        if (configurationItem == null)
            return null;
        if (configurationItem.getChildren().isEmpty())
            return new javafx.scene.control.TreeItem<>(configurationItem);
        javafx.scene.control.TreeItem<TreeItem> subtree = new javafx.scene.control.TreeItem<>(configurationItem);
        // A branch opens if its model says so, or if expandedTree is on and no node has been
        // toggled by hand since the last tree-wide toggle. For example, expandedTree true with the
        // flag false opens every branch.
        subtree.setExpanded((!userChangedExpandedStatus && expandedTree.get()) || configurationItem.isExpanded());
        // Added after the initial setExpanded, so building does not raise the flag. Later changes,
        // whether by hand or from expandCollapseTreeView, are written back into the model for the
        // next updateTree to carry over.
        subtree.expandedProperty().addListener((observable, oldValue, newValue) -> {
            userChangedExpandedStatus = true;
            configurationItem.setExpanded(newValue);
            setPrefSize(contentWidth(), contentHeight());
        });
        Collection<javafx.scene.control.TreeItem<TreeItem>> children = subtree.getChildren();
        for (TreeItem subitem : configurationItem.getChildren()) {
            // Under showDifferencesOnly an unchanged child is skipped together with its whole
            // subtree.
            if (showDifferencesOnly.get() && !subitem.isDifferent())
                continue;
            children.add(buildTreeItem(subitem));
        }
        return subtree;
    }


    /**
     * compute the width of the tree
     *
     * @return the width containing all expanded items
     */
    public double contentWidth() {
        javafx.scene.control.TreeItem<TreeItem> root = getRoot();
        if (root == null) {
            // An empty tree still gets a small fixed width.
            return 25;
        }

        return computeWidth(root, 0);
    }

    /**
     * compute the whole width needed to display a node
     *
     * @param item  original item to compute width
     * @param depth depth of the item
     * @return the width needed to display the item, subtree included
     */
    protected double computeWidth(javafx.scene.control.TreeItem<TreeItem> item, int depth) {
        // Estimate of 20 pixels margin, 10 per depth level and 8 per character: a 12-character
        // name at depth 2 gives 20+20+96 = 136. Only expanded nodes let their children count, and
        // the widest row wins.
        double width = 20 + depth * 10 + item.getValue().getName().length() * 8;
        if (item.isExpanded()) {
            for (javafx.scene.control.TreeItem<TreeItem> child : item.getChildren()) {
                width = Math.max(width, computeWidth(child, depth + 1));
            }
        }
        return width;
    }

    /**
     * @return the height needed to show the whole tree
     */
    double contentHeight() {
        javafx.scene.control.TreeItem<TreeItem> root = getRoot();
        if (root == null) {
            return 15;
        }
        return computeHeight(root, 0) + 15;
    }

    /**
     * @param item  original item to compute the height
     * @param depth depth of the item
     * @return the height needed to render the item
     */
    double computeHeight(javafx.scene.control.TreeItem<TreeItem> item, int depth) {
        double height = 20;
        // Each visible row counts 20 and the hidden root counts 0. For example, an expanded hidden
        // root with three collapsed children gives 60, and contentHeight adds 15 for 75.
        if (depth == 0 && !isShowRoot()) height = 0;
        if (item.isExpanded()) {
            for (javafx.scene.control.TreeItem<TreeItem> child : item.getChildren()) {
                height += computeHeight(child, depth + 1);
            }

        }

        return height;
    }
}
