/*
 * Default fired transition with exactly one target and an optional payload. It is a value object:
 * two firings with the same parts are equal and hash alike, so they can be compared across calls.
 */
package obp2.core.defaults;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import obp2.core.IFiredTransition;

public class FiredTransition<C, A, O> implements IFiredTransition<C, A, O> {
    private final C source;
    private final List<C> targets;
    private final A action;
    private final O payload;

    /**
     * With this constructor the payload is null.
     */
    public FiredTransition(C source, C target, A action) {
        this(source, target, action, null);
    }

    public FiredTransition(C source, C target, A action, O payload) {
        this.source = source;
        // The single target sits in an immutable one-element list, so getTargets always has size
        // one.
        this.targets = Collections.singletonList(target);
        this.action = action;
        this.payload = payload;
    }

    @Override
    public C getSource() {
        return source;
    }

    @Override
    public Collection<C> getTargets() {
        return targets;
    }

    @Override
    public C getTarget(int index) {
        // Only index 0 exists; any other index makes the list throw IndexOutOfBoundsException.
        return targets.get(index);
    }

    @Override
    public A getAction() {
        return action;
    }

    @Override
    public O getPayload() {
        return payload;
    }

    /**
     * Fireables are compared across calls, so equality covers the four parts; the payload is
     * compared deeply, since a payload may be an array.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FiredTransition)) return false;
        FiredTransition<?, ?, ?> that = (FiredTransition<?, ?, ?>) o;
        return Objects.equals(source, that.source) && targets.equals(that.targets)
                && Objects.equals(action, that.action) && Objects.deepEquals(payload, that.payload);
    }

    @Override
    public int hashCode() {
        // The payload is hashed deeply to match the deepEquals in equals, so two equal arrays give
        // the same hash. For a null payload the second term is Arrays.deepHashCode of a one-null
        // array, which is 31.
        return 31 * Objects.hash(source, targets, action) + Arrays.deepHashCode(new Object[] {payload});
    }

    @Override
    public String toString() {
        // Prints, for example, s0 -[a]-> [s1], with the target shown as a list.
        return source + " -[" + action + "]-> " + targets;
    }
}
