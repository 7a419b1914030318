package obp2.core;

import plug.utils.graph.ISuccessorGraph;

/**
 * Read access to the transitions a state space manager recorded.
 */
public interface IGraphAccess<V, A, O> extends ISuccessorGraph<V> {
    /**
     * The recorded parent of a vertex, or null when none was recorded.
     */
    V getParent(V vertex);
}
