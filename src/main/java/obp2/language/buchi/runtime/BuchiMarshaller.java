/*
 * Maps automaton states and transitions to integer ids so that a configuration or a fireable
 * transition can be stored as a single int in a byte array. Ids are handed out in first-seen order
 * by the serialize methods, and the deserialize methods look them up in the reverse maps. Decoding
 * therefore only works on bytes produced earlier by this same instance. Outputs are Void, so they
 * serialize to an empty array and deserialize to null.
 */
package obp2.language.buchi.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import obp2.runtime.core.IMarshaller;
import obp2.runtime.core.defaults.DefaultLanguageService;

import plug.utils.marshaling.Marshaller;
import plug.utils.marshaling.Unmarshaller;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.BuchiAutomata.BuchiAutomataModel.State;

public class BuchiMarshaller extends DefaultLanguageService<BuchiConfiguration, GuardedTransition, Void> implements IMarshaller<BuchiConfiguration, GuardedTransition, Void> {

    BuchiDeclaration buchi;

    public BuchiMarshaller(BuchiDeclaration buchi) {
        this.buchi = buchi;
    }

    /**
     * Keyed by object identity rather than equals, so two equal but distinct State objects get
     * separate ids.
     */
    Map<State, Integer> state2id = new IdentityHashMap<>();
    Map<Integer, State> id2state = new HashMap<>();

    /**
     * Returns null for an id this instance never assigned.
     */
    State getState(int id) {
        return id2state.get(id);
    }

    /**
     * Next id to hand out; it starts at 0, so the first state seen gets 0, the second 1, and so
     * on.
     */
    int stateID = 0;
    int getStateID(State state) {
        // A state seen before keeps its id, so serializing the same state twice gives identical
        // bytes.
        Integer id = state2id.get(state);
        if (id != null)
            return id;
        // Both maps are filled together so that the reverse lookup in getState finds every id
        // handed out here.
        state2id.put(state, stateID);
        id2state.put(stateID, state);
        // Post-increment returns the id just stored and advances the counter for the next new
        // state.
        return stateID++;
    }

    /**
     * Same identity-keyed scheme as for states, with a separate id counter, so a state and a
     * transition can share an id value.
     */
    Map<GuardedTransition, Integer> transition2id = new IdentityHashMap<>();
    Map<Integer, GuardedTransition> id2transition = new HashMap<>();

    GuardedTransition getTransition(int id) {
        return id2transition.get(id);
    }

    int transitionID = 0;
    int getTransitionID(GuardedTransition transition) {
        Integer id = transition2id.get(transition);
        if (id != null)
            return id;
        transition2id.put(transition, transitionID);
        id2transition.put(transitionID, transition);
        return transitionID++;
    }

    @Override
    public byte[] serializeConfiguration(BuchiConfiguration configuration) {
        // Assigns the state an id as a side effect if it is new.
        int stateID = getStateID(configuration.buchiState);

        // Sized for exactly one int.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Integer.BYTES);
        try {
            Marshaller.writeInt(stateID, bos);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so callers get null instead of bytes.
        return null;
    }

    @Override
    public byte[] serializeFireable(GuardedTransition fireable) {
        int transitionID = getTransitionID(fireable);

        ByteArrayOutputStream bos = new ByteArrayOutputStream(Integer.BYTES);
        try {
            Marshaller.writeInt(transitionID, bos);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] serializeOutput(Void output) {
        return new byte[0];
    }

    @Override
    public BuchiConfiguration deserializeConfiguration(byte[] buffer) {
        try {
            // Reads only the leading int, so any trailing bytes are ignored.
            int stateID = Unmarshaller.readInt(new ByteArrayInputStream(buffer));
            // The configuration wraps whatever getState returns, which is null for an id this
            // instance never assigned.
            return new BuchiConfiguration(getState(stateID));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException.
        return null;
    }

    @Override
    public GuardedTransition deserializeFireable(byte[] buffer) {
        try {
            int transitionID = Unmarshaller.readInt(new ByteArrayInputStream(buffer));
            // Returns null for an id this instance never assigned.
            return getTransition(transitionID);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Void deserializeOutput(byte[] buffer) {
        return null;
    }
}
