/*
 * Functional interface that builds the execution controller from a loaded transition relation and
 * a state space manager; initialize() calls it once per attempt.
 */
package obp2.core.execution;

import obp2.core.IConfiguration;
import obp2.core.IStateSpaceManager;
import obp2.runtime.core.ITransitionRelation;

@FunctionalInterface
public interface ControllerProviderFunction {
    IExecutionController<? extends IConfiguration, Object> createController(ITransitionRelation transitionRelation, IStateSpaceManager stateSpaceManager);
}
