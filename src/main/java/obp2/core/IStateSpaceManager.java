/*
 * Storage that verifiers fill while exploring. Initial configurations and transitions go in
 * through the add methods, whose boolean tells a new configuration from a known one. The recorded
 * graph is read back through getGraphView.
 */
package obp2.core;

import java.util.Set;

/**
 * Where a controller stores the configurations it reaches and the transitions it fires.
 */
public interface IStateSpaceManager<C, A, O> {
    /**
     * Records an initial configuration; true when it was not known yet.
     */
    boolean addInitialConfiguration(C configuration);

    /**
     * Records a fired transition; true when its target was not known yet.
     */
    boolean addTransition(C source, A action, C target);

    Set<C> initialConfigurations();

    IGraphAccess<C, A, O> getGraphView();
}
