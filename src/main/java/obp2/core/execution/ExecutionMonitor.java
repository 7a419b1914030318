/*
 * Pause and stop flags shared between a controller that polls canContinue and the code that drives
 * it. Every method holds the object's lock, and resume and hasToFinish wake a controller blocked
 * in canContinue.
 */
package obp2.core.execution;

public class ExecutionMonitor implements IExecutionMonitor {
    private boolean paused = false;
    private boolean finished = false;

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    @Override
    public synchronized void hasToFinish() {
        finished = true;
        notifyAll();
    }

    @Override
    public synchronized boolean canContinue() {
        // A loop, not an if, so a wakeup that finds the pause still set waits again; a finish
        // request ends the wait even while paused.
        while (paused && !finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and tells the controller to stop.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // finished is never cleared, so once hasToFinish has been called every later poll answers
        // false.
        return !finished;
    }
}
