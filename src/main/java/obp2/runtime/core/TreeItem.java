/*
 * Node of a view tree with a name, an optional icon, children and two view flags. When a new tree
 * replaces an earlier one for the same object, updateDifferentStatus marks what changed and
 * updateExpanded carries over which nodes were open. Both walk the two trees in step, matching
 * children by position.
 */
package obp2.runtime.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named node of the tree that shows a configuration, a fireable or a payload.
 */
public class TreeItem {
    public String name;
    public String icon;
    private final List<TreeItem> children;
    private boolean expanded = false;
    /**
     * Starts true, so an item that has never been compared counts as changed.
     */
    private boolean different = true;

    public TreeItem(String name) {
        this(name, new ArrayList<>());
    }

    public TreeItem(String name, TreeItem[] children) {
        // The array is copied into a new list that can grow, whereas the list constructor keeps
        // the list it is given.
        this(name, new ArrayList<>(Arrays.asList(children)));
    }

    public TreeItem(String name, List<TreeItem> children) {
        this.name = name;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<TreeItem> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isDifferent() {
        return different;
    }

    /**
     * Different when there is no previous item, the name changed or a child is different;
     * children are matched by position.
     */
    public void updateDifferentStatus(TreeItem previous) {
        // A change anywhere below marks every ancestor. For example, with previous children [a, b]
        // and new children [a, b, c], c has no match, so both c and this item are different even
        // if the names agree.
        different = previous == null || !name.equals(previous.name);
        for (int i = 0; i < children.size(); i++) {
            TreeItem child = children.get(i);
            child.updateDifferentStatus(matching(previous, i));
            different |= child.isDifferent();
        }
    }

    /**
     * Takes the expanded flags of the matching previous items, children matched by position.
     */
    public void updateExpanded(TreeItem previous) {
        // With no previous item the expanded flag is left as it is, which is false for a new item.
        if (previous == null) return;
        expanded = previous.expanded;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).updateExpanded(matching(previous, i));
        }
    }

    private static TreeItem matching(TreeItem previous, int index) {
        // Null when there is no previous item or it has fewer children, which leaves the child and
        // its whole subtree unmatched.
        return previous == null || index >= previous.children.size() ? null : previous.children.get(index);
    }
}
