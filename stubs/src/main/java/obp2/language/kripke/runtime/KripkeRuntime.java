// Stand-in for a model-language plug-in (one a user would install beside the program): the
// transition relation of an explicit Kripke structure, with its evaluator, view and marshaller.
package obp2.language.kripke.runtime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.IMarshaller;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.TreeItem;
import obp2.runtime.core.defaults.DefaultLanguageService;

/**
 * A fireable is the name of a next state; firing it goes to that state. A state with no next
 * state is a deadlock. An atom is true in the states that carry it as a label.
 */
public class KripkeRuntime extends DefaultLanguageService<KripkeState, String, byte[]>
        implements ITransitionRelation<KripkeState, String, byte[]>, IAtomicPropositionsEvaluator,
        ITreeProjector<KripkeState, String, byte[]>, IMarshaller<KripkeState, String, byte[]> {
    private final Map<String, KripkeState> states;
    private final Set<KripkeState> initial = new LinkedHashSet<>();
    private String[] atoms = new String[0];

    KripkeRuntime(Map<String, KripkeState> states, Collection<String> initial) {
        this.states = states;
        for (String name : initial) this.initial.add(state(name));
        for (KripkeState state : states.values()) state.next.forEach(this::state);
    }

    /** The state of that name; an unknown name throws. */
    KripkeState state(String name) {
        KripkeState state = states.get(name);
        if (state == null) throw new IllegalArgumentException("Unknown Kripke state: " + name);
        return state;
    }

    @Override
    public Set<KripkeState> initialConfigurations() {
        return initial;
    }

    @Override
    public Collection<String> fireableTransitionsFrom(KripkeState source) {
        return new ArrayList<>(source.next);
    }

    @Override
    public IFiredTransition<KripkeState, String, byte[]> fireOneTransition(KripkeState source, String action) {
        return new FiredTransition<>(source, state(action), action);
    }

    @Override
    public void registerAtomicPropositions(String[] atomicPropositions) {
        atoms = atomicPropositions;
    }

    @Override
    public boolean[] getAtomicPropositionValuations(Object target) {
        boolean[] valuation = new boolean[atoms.length];
        for (int i = 0; i < atoms.length; i++) valuation[i] = ((KripkeState) target).labels.contains(atoms[i]);
        return valuation;
    }

    @Override
    public boolean[] getAtomicPropositionValuations(Object source, Object fireable, Object payload, Object target) {
        return getAtomicPropositionValuations(target);
    }

    @Override
    public TreeItem projectConfiguration(KripkeState configuration) {
        TreeItem item = new TreeItem(configuration.name);
        configuration.labels.forEach(label -> item.getChildren().add(new TreeItem(label)));
        return item;
    }

    @Override
    public TreeItem projectFireable(String fireable) {
        return new TreeItem("go " + fireable);
    }

    @Override
    public TreeItem projectPayload(byte[] payload) {
        return new TreeItem("");
    }

    @Override
    public byte[] serializeConfiguration(KripkeState configuration) {
        return configuration.name.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] serializeFireable(String fireable) {
        return fireable.getBytes(StandardCharsets.UTF_8);
    }

    /** No payload gives no byte; a payload (the product's stutter step) is written after a 1. */
    @Override
    public byte[] serializeOutput(byte[] output) {
        if (output == null) return new byte[0];
        byte[] buffer = new byte[output.length + 1];
        buffer[0] = 1;
        System.arraycopy(output, 0, buffer, 1, output.length);
        return buffer;
    }

    @Override
    public KripkeState deserializeConfiguration(byte[] buffer) {
        return state(new String(buffer, StandardCharsets.UTF_8));
    }

    @Override
    public String deserializeFireable(byte[] buffer) {
        return new String(buffer, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] deserializeOutput(byte[] buffer) {
        return buffer.length == 0 ? null : Arrays.copyOfRange(buffer, 1, buffer.length);
    }
}
