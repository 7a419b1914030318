/*
 * Event that records only which object announced it.
 */
package obp2.events;

/**
 * Announced when an exploration ran out of configurations.
 */
public class ExecutionEndedEvent {
    private final Object source;

    public ExecutionEndedEvent(Object source) {
        this.source = source;
    }
}
