/*
 * Contract for running an execution over a transition relation, exposing its announcer,
 * state-space manager, monitor, and configuration and step counts.
 */
package obp2.core.execution;

import announce4j.Announcer;

import java.math.BigInteger;

import obp2.core.IStateSpaceManager;
import obp2.runtime.core.ITransitionRelation;

public interface IExecutionController<C, A>{
  
  public Announcer getAnnouncer();
  
  public IStateSpaceManager<C,A, Object> getStateSpaceManager();
  
  public ITransitionRelation<C,A,Object> getRuntime();
  
  public IExecutionMonitor getMonitor();

  public void execute();
  
  /**
   * Counts are returned as BigInteger, so they are not limited to the range of a long.
   */
  public BigInteger configurationCount();
  
  public BigInteger stepCount();
}
