// Stand-in for a model-language plug-in (one a user would install beside the program): a state
// of an explicit Kripke structure.
package obp2.language.kripke.runtime;

import java.util.ArrayList;
import java.util.List;

import obp2.core.IConfiguration;

public class KripkeState implements IConfiguration {
    final String name;
    final List<String> labels = new ArrayList<>();
    final List<String> next = new ArrayList<>();

    KripkeState(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KripkeState && name.equals(((KripkeState) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
