/*
 * Event carrying the configuration at which an exploration found no successor, together with the
 * object that announced it.
 */
package obp2.algorithms.verifiers.deadlock;

import obp2.core.IConfiguration;

/**
 * Announced when an exploration reaches a configuration with no successor.
 */
public class FinalStateDetected {
    private final Object source;
    private final IConfiguration finalState;

    public FinalStateDetected(Object source, IConfiguration finalState) {
        this.source = source;
        this.finalState = finalState;
    }

    public IConfiguration getFinalState() {
        return finalState;
    }
}
