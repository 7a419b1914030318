/*
 * Builds the state-only synchronous product of a Kripke structure and a Büchi automaton, where
 * each product step pairs one Kripke step with one Büchi transition whose guard holds on that
 * step's Kripke target. Start configurations have a null Kripke part, so the first step takes the
 * Kripke initial configurations as its targets. fireableTransitionsFrom already fires the Kripke
 * side and packs each result with a Büchi transition. fireOneTransition then only reads the stored
 * Kripke target and fires the Büchi side.
 */
package obp2.language.buchikripke.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import obp2.core.IBuchiConfiguration;
import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.defaults.DefaultLanguageService;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

public class KRIPKE2TBA_TBA_ProductSemantics extends DefaultLanguageService<KripkeBuchiConfiguration,  Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void>  implements ITransitionRelation<KripkeBuchiConfiguration,Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void> {
	public KRIPKE2TBA_TBA_ProductSemantics(KripkeBuchiLanguageModule languageModule) {
		setModule(languageModule);
	}

	/**
	 * Both accessors cast the module, so this service only works when it is set up with a
	 * KripkeBuchiLanguageModule, as the constructor does.
	 */
	protected ITransitionRelation getKripkeTransitionRelation() {
		return ((KripkeBuchiLanguageModule)getModule()).kripke.getTransitionRelation();
	}

	protected ITransitionRelation getBuchiTransitionRelation() {
		return ((KripkeBuchiLanguageModule)getModule()).buchi.getTransitionRelation();
	}

	@Override
	public Set<KripkeBuchiConfiguration> initialConfigurations() {
		// One product start per Büchi initial state; the Kripke part stays null until the first
		// step picks a Kripke initial configuration.
		final Set<? extends IBuchiConfiguration> buchiInitialSet = getBuchiTransitionRelation().initialConfigurations();
		final Set<KripkeBuchiConfiguration> result = new HashSet<KripkeBuchiConfiguration>();
		for(IBuchiConfiguration b:buchiInitialSet) {
			KripkeBuchiConfiguration kbc = new KripkeBuchiConfiguration();
			kbc.kripke=null;
			kbc.buchiState=b;
			result.add(kbc);
		}
		return result;
	}


	@Override
	public Collection<Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>> fireableTransitionsFrom(KripkeBuchiConfiguration source) {
		Collection<Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>> fireables = new ArrayList<>();
		// A null Kripke part marks a start configuration: each Kripke initial configuration
		// becomes a target, with a null action.
		if(source.kripke==null) {
			getKripkeBuchiSynchronousTransitions(source, getKripkeTransitionRelation().initialConfigurations(), null, fireables);
			return fireables;
		}
		
		Collection<Object> fireableTransitions = getKripkeTransitionRelation().fireableTransitionsFrom(source.kripke);
		// Counts the Kripke steps still usable; with two fireables that are both blocked, it ends
		// at zero and the stutter branch below runs.
		int numberOfFireableTransitions = fireableTransitions.size();
		for(Object kripkeFireable : fireableTransitions) {
			IFiredTransition<IConfiguration, ?, ?> kripkeTransition = getKripkeTransitionRelation().fireOneTransition(source.kripke, kripkeFireable);
			// A null fired transition is dropped only when the Kripke relation reports blocking
			// transitions, and it then stops counting as fireable.
			if(kripkeTransition == null && getKripkeTransitionRelation().hasBlockingTransitions()) {
				numberOfFireableTransitions--;
				continue;
			}
			getKripkeBuchiSynchronousTransitions(source, kripkeTransition.getTargets(), kripkeTransition.getAction(), fireables);
		}
		
		if(numberOfFireableTransitions == 0) { // Kripke stutters if no more possible transitions
			// The stutter keeps the Kripke state as its own target, so the Büchi automaton can
			// still move while the Kripke side stays put.
			getKripkeBuchiSynchronousTransitions(source, Collections.singleton(source.kripke), StutteringTransition.instance, fireables);
		}
		
		
		return fireables;
	}

	@Override
	public IFiredTransition<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void> fireOneTransition(
			KripkeBuchiConfiguration source, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition> transition) {
		KripkeBuchiConfiguration myNewState = source.createCopy();
		
		// Each pair built by getKripkeBuchiSynchronousTransitions holds exactly one Kripke target,
		// so the first one is the new Kripke state; the Kripke side is not fired again here.
		myNewState.kripke = transition.a.getTargets().iterator().next();
		// The Büchi transition fires from the source Büchi state, and its first target becomes the
		// product's Büchi state.
		IFiredTransition<? extends IBuchiConfiguration, ?, ?> buchiTransition = getBuchiTransitionRelation().fireOneTransition(source.buchiState, transition.b);
		myNewState.buchiState = buchiTransition.getTarget(0);
		return new FiredTransition<>(source, myNewState, transition);
	}

	/**
	 * Appends one pair per Kripke target and per Büchi transition from source.buchiState whose
	 * guard holds on that target's valuation; two targets and three passing transitions give six
	 * pairs.
	 */
	void getKripkeBuchiSynchronousTransitions(KripkeBuchiConfiguration source,
			Collection<IConfiguration> kripkeTargets, Object kripkeFireable,
			Collection<Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>> outFireables) {
		IAtomicPropositionsEvaluator kripkeEvaluator = ((KripkeBuchiLanguageModule)getModule()).kripke.getAtomicPropositionEvaluator();
		for (IConfiguration target : kripkeTargets) {
			synchronized (((KripkeBuchiLanguageModule)getModule()).apValuationEvaluator) { // shared valuation: set and read it under the same lock
				((KripkeBuchiLanguageModule)getModule()).apValuationEvaluator.setValuation(kripkeEvaluator.getAtomicPropositionValuations(target));
				Collection<GuardedTransition> buchiTransitions = getBuchiTransitionRelation().fireableTransitionsFrom(source.buchiState);
				for (GuardedTransition transition : buchiTransitions) {
					// buchiEvaluator's default evaluator is apValuationEvaluator, so the valuation
					// set above decides each guard.
					if (((KripkeBuchiLanguageModule)getModule()).buchiEvaluator.evaluate(transition.getGuard())) {
						outFireables.add(new Pair(new FiredTransition(source.kripke, target, kripkeFireable), transition));
					}
				}
			}
		}
	}
}
