// Stand-in for the announce4j library (outside code that can't be had): a synchronous event bus.
package announce4j;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Announcer {
    private final List<Object[]> listeners = new ArrayList<>();

    /**
     * Registers a listener for the events of the given class (and its subclasses).
     */
    public synchronized <E> void when(Class<E> type, BiConsumer<Object, E> listener) {
        listeners.add(new Object[] {type, listener});
    }

    /**
     * Calls every listener registered for the event's class, in registration order, on this thread.
     */
    @SuppressWarnings("unchecked")
    public void announce(Object event) {
        List<Object[]> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Object[] entry : current) {
            if (((Class<?>) entry[0]).isInstance(event)) {
                ((BiConsumer<Object, Object>) entry[1]).accept(this, event);
            }
        }
    }
}
