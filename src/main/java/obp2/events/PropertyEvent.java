/*
 * Event reporting whether a named property holds, with the configurations of its counterexample.
 */
package obp2.events;

import java.util.Collections;
import java.util.List;

/**
 * The verdict on a named property; a violation carries its counterexample (possibly empty).
 */
public class PropertyEvent {
    private final Object source;
    private final boolean verified;
    private final String name;
    private final List<?> counterExample;

    public PropertyEvent(Object source, boolean verified, String name, List<?> counterExample) {
        this.source = source;
        // false means the property is violated; the acceptance cycle search reports a lasso this
        // way.
        this.verified = verified;
        this.name = name;
        // A null counterexample becomes an empty list, so getCounterExample never returns null.
        this.counterExample = counterExample == null ? Collections.emptyList() : counterExample;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getName() {
        return name;
    }

    public List<?> getCounterExample() {
        return counterExample;
    }
}
