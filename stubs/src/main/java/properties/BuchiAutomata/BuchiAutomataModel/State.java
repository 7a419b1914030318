// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.BuchiAutomata.BuchiAutomataModel;

public class State {
    private final String name;

    public State(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
