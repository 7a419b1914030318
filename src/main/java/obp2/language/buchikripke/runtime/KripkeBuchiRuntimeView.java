/*
 * Builds display trees for product configurations and transitions by delegating each half to its
 * own projector: the Kripke projector comes from the module's Kripke language, and the Büchi one
 * is a new BuchiRuntimeView. Both projectors are created lazily on first use and cached in
 * transient fields. Transition labels join the Kripke and Büchi labels with a "/\" line between
 * them.
 */
package obp2.language.buchikripke.runtime;

import java.util.ArrayList;
import java.util.List;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.language.buchi.runtime.BuchiRuntimeView;
import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.TreeItem;
import obp2.runtime.core.defaults.DefaultTreeProjector;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

public class KripkeBuchiRuntimeView extends DefaultTreeProjector<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> {
	/**
	 * Transient caches, so after deserialization they are null and the getters rebuild them from
	 * the module.
	 */
	private transient ITreeProjector kripkeView;
	private transient ITreeProjector buchiView;
	
	public KripkeBuchiRuntimeView(KripkeBuchiLanguageModule languageModule) {
		this.setModule(languageModule);
	}
	
	public ITreeProjector getKripkeView() {
		if(kripkeView!=null) return kripkeView;
		return this.kripkeView = ((KripkeBuchiLanguageModule)getModule()).kripke.getTreeProjector();
	}

	public ITreeProjector getBuchiView() {
		if(buchiView!=null) return buchiView;
		return this.buchiView = new BuchiRuntimeView();
	}
	
	@Override
	public TreeItem projectConfiguration(KripkeBuchiConfiguration value) {
		List<TreeItem> children = new ArrayList<TreeItem>();
		// The Büchi state is wrapped in a "büchi" node so it reads as a sibling of the Kripke
		// subtree.
		TreeItem buchiProcess = new TreeItem("büchi", new TreeItem[] { getBuchiView().projectConfiguration(value.buchiState) } );
		buchiProcess.setExpanded(true);
		children.add(buchiProcess);
		if(value.kripke!=null) {
			TreeItem kripkeTree = getKripkeView().projectConfiguration(value.kripke);
			kripkeTree.setExpanded(true);
			children.add(kripkeTree);			
		} else {
			// A configuration may lack a Kripke part, and a placeholder keeps the tree shape
			// stable.
			children.add(new TreeItem("<not present>"));
		}
		return new TreeItem("", children);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public TreeItem projectFireable(
			Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition> transition) {
		Object action = transition.a.getAction();
		// The stuttering step has no Kripke action to project, so only the Büchi side is
		// described.
		if(action instanceof StutteringTransition) {
			TreeItem buchiTransitionDescription = getBuchiView().projectFireable(transition.b);
			return new TreeItem("Stuttering\n/\\\n"+buchiTransitionDescription.name, new TreeItem[] { new TreeItem("Buchi stuttering"), buchiTransitionDescription});
		}
		// This check must come before the Kripke projection so that a null action is never handed
		// to the Kripke projector.
		if(action==null) {
			return new TreeItem("Buchi initial transition");
		}
		TreeItem kripkeTransitionDescription = getKripkeView().projectFireable(action);
		TreeItem buchiTransitionDescription = getBuchiView().projectFireable(transition.b);
		return new TreeItem(kripkeTransitionDescription.name + "\n/\\\n" +  buchiTransitionDescription.name, new TreeItem[] { kripkeTransitionDescription, buchiTransitionDescription });
	}
}
