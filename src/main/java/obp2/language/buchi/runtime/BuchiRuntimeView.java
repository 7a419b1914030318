/*
 * Projects Büchi configurations and transitions into trees for display. A configuration becomes a
 * single node named after its current state. A transition becomes a node labelled
 * "from-[guard]->to" with its source, guard and target as three child nodes.
 */
package obp2.language.buchi.runtime;

import obp2.runtime.core.TreeItem;
import obp2.runtime.core.defaults.DefaultTreeProjector;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.PropositionalLogic.transformations.PrettyPrinterInline;

public class BuchiRuntimeView extends DefaultTreeProjector<BuchiConfiguration, GuardedTransition, Void> {
    @Override
    public TreeItem projectConfiguration(BuchiConfiguration value) {
        return new TreeItem(value.buchiState.getName());
    }

    @Override
    public TreeItem projectFireable(GuardedTransition transition) {
        TreeItem from = new TreeItem(transition.getFrom().getName());
        // The guard is rendered inline so it fits on one line.
        TreeItem guard = new TreeItem(PrettyPrinterInline.print(transition.getGuard()));
        TreeItem to = new TreeItem(transition.getTo().getName());

        // For example, a transition from s0 to s1 whose guard prints as "a" is labelled
        // "s0-[a]->s1".
        String name = transition.getFrom().getName()
                    + "-[" + PrettyPrinterInline.print(transition.getGuard()) + "]->"
                    + transition.getTo().getName();
        return new TreeItem(name, new TreeItem[] {from, guard, to});
    }
}
