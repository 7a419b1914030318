// Stand-in for plug.utils (outside code that can't be had): a graph read through its successors.
package plug.utils.graph;

import java.util.Collection;

public interface ISuccessorGraph<V> {
    Collection<V> getSuccessors(V vertex);
}
