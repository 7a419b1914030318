// Stand-in for plug.utils (outside code that can't be had): small JavaFX helpers.
package plug.utils.ui.fx;

import javafx.beans.binding.StringBinding;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;

public class GuiFxUtils {
    /** Installs on the node a tooltip whose text follows the binding. */
    public static void addTooltip(StringBinding text, Node node) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(text);
        Tooltip.install(node, tooltip);
    }

    /** Shows a shadow and a hand cursor while the mouse is over the node. */
    public static void addButtonEffects(Node node) {
        DropShadow shadow = new DropShadow();
        node.setCursor(Cursor.HAND);
        node.setOnMouseEntered(e -> node.setEffect(shadow));
        node.setOnMouseExited(e -> node.setEffect(null));
    }
}
