/*
 * Control channel between an execution and its controller: pause and resume hold back and release
 * the controller at its next poll.
 */
package obp2.core.execution;

/**
 * Lets an Execution pause, resume and stop the controller that polls it.
 */
public interface IExecutionMonitor {
    void pause();

    void resume();

    /**
     * Asks the controller to stop; it leaves at its next poll.
     */
    void hasToFinish();

    /**
     * Polled by the controller between steps: blocks while paused, and answers false once the
     * controller has to finish.
     */
    boolean canContinue();
}
