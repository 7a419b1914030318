/*
 * Write side for fired transitions; readers use the inherited graph-access methods.
 */
package obp2.statespace.graph;

import obp2.core.IGraphAccess;

/**
 * Keeps what a state space manager needs of the fired transitions; read back through IGraphAccess.
 */
public interface ITransitionStorage<V, A, O> extends IGraphAccess<V, A, O> {
    void addTransition(V source, A action, V target);
}
