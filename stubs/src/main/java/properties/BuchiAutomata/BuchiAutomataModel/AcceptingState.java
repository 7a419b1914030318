// Stand-in for the properties library (outside code that can't be had): LTL to Büchi automata.
package properties.BuchiAutomata.BuchiAutomataModel;

public class AcceptingState extends State {
    public AcceptingState(String name) {
        super(name);
    }
}
