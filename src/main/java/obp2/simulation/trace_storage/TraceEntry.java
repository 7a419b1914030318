package obp2.simulation.trace_storage;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import plug.utils.Pair;

/**
 * The entry of a trace tree.
 *
 * @param <C> Type of the configuration of the references LTS.
 * @param <A> Type of the action of the references LTS.
 * @param <O> Type of the output of the references LTS.
 */
public class TraceEntry<C, A, O> {
    private final TraceEntry<C, A, O> parent;
    private final C configuration;
    private final Pair<A, O> transition;
    private final Set<TraceEntry<C, A, O>> children;

    public TraceEntry(final TraceEntry<C, A, O> parent, final C configuration, final Pair<A, O> transition) {
        this.children = new HashSet<>();
        this.parent = parent;
        this.configuration = configuration;
        this.transition = transition;
        // Creating an entry with a parent adds it to that parent's children, so the tree is linked
        // both ways by construction; this comes last, as the entry is hashed by its configuration.
        if (parent != null) this.parent.addChild(this);
    }

    public TraceEntry(final TraceEntry<C, A, O> parent, final C configuration) {
        this(parent, configuration, null);
    }

    public TraceEntry(final C configuration) {
        this(null, configuration);
    }

    public void addChild(final TraceEntry<C, A, O> child) {
        this.children.add(child);
    }

    /**
     * Returns the live set, so changes to it change this entry's children.
     */
    public Set<TraceEntry<C, A, O>> getChildren() {
        return this.children;
    }

    public TraceEntry<C, A, O> getParent() {
        return this.parent;
    }

    public C getParentConfiguration() {
        return this.parent == null ? null : this.parent.getConfiguration();
    }

    public C getConfiguration() {
        return this.configuration;
    }

    /**
     * Null for a root or for any entry built without a transition.
     */
    public A getAction() {
        return this.transition == null ? null : this.transition.a;
    }

    public O getOutput() {
        return this.transition == null ? null : this.transition.b;
    }

    public Pair<A, O> getTransition() {
        return this.transition;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;

        final TraceEntry<?, ?, ?> that = (TraceEntry<?, ?, ?>) o;
        // The parent is compared by identity and the transition is ignored, so two entries under
        // one parent with equal configurations are equal and the parent's child set keeps only
        // one.
        return parent == that.parent && Objects.equals(configuration, that.configuration);
    }

    @Override
    public int hashCode() {
        // Uses the parent's configuration, which identical parents always share, so equal entries
        // get equal hashes.
        return Objects.hash(this.getParentConfiguration(), this.configuration);
    }

    @Override
    public String toString() {
        if (this.getParentConfiguration() != null) {
            return Integer.toHexString(this.getParentConfiguration().hashCode()) + " -> " + Integer.toHexString(this.configuration.hashCode());
        }
        return Integer.toHexString(this.configuration.hashCode());
    }
}
