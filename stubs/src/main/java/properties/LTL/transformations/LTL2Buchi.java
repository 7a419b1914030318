// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.LTL.transformations;

import java.io.PrintWriter;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;

import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;

public class LTL2Buchi {
    private final PrintWriter messages;

    public LTL2Buchi(PrintWriter messages) {
        this.messages = messages;
    }

    public BuchiDeclaration getBuchiDeclaration(String name, ANTLRInputStream text) {
        throw new UnsupportedOperationException("LTL to Büchi: not yet");
    }

    public List<BuchiDeclaration> getBuchiDeclarations(ANTLRInputStream text) {
        throw new UnsupportedOperationException("LTL to Büchi: not yet");
    }

    public BuchiDeclaration getBuchiDeclaration(String text) {
        throw new UnsupportedOperationException("LTL to Büchi: not yet");
    }
}
