// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.BuchiAutomata.analysis;

import java.util.Set;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.State;

public class AcceptAllExtractor {
    public static Set<State> acceptAllSet(BuchiDeclaration buchi) {
        throw new UnsupportedOperationException("not yet");
    }
}
