/*
 * Computes the synchronous product of a Kripke transition relation with a Büchi automaton, where
 * each product step pairs one fired Kripke transition with one Büchi transition whose guard holds.
 * Successor generation fires each Kripke fireable, sets the module's shared atomic-proposition
 * evaluator to the valuation of that step, and keeps the Büchi transitions whose guards then
 * evaluate to true. When no Kripke step can fire, a stuttering step that keeps the Kripke state is
 * used instead. fireOneTransition then applies a chosen pair by taking the Kripke target and
 * firing the Büchi transition.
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
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.defaults.DefaultLanguageService;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

public class SE_KRIPKE_TBA_ProductSemantics extends DefaultLanguageService<KripkeBuchiConfiguration,Pair<IFiredTransition<IConfiguration, Object, Object>,GuardedTransition>,Void> implements ITransitionRelation< KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>,GuardedTransition>, Void> {

	/**
	 * When true, every valuation handed to the evaluator gets an extra leading slot 0 for the
	 * deadlock proposition.
	 */
	boolean hasDeadlockAtomicProposition = false;
	
	public SE_KRIPKE_TBA_ProductSemantics(KripkeBuchiLanguageModule languageModule, boolean hasDeadlockAtomicProposition) {
		this.setModule(languageModule);
		this.hasDeadlockAtomicProposition = hasDeadlockAtomicProposition;
	}
	
	protected ITransitionRelation<IConfiguration, Object, ?> getKripkeTransitionRelation() {
		return ((KripkeBuchiLanguageModule) getModule()).kripke.getTransitionRelation();
	}
	
	protected ITransitionRelation<IBuchiConfiguration, GuardedTransition, ?> getBuchiTransitionRelation() {
		return ((KripkeBuchiLanguageModule) getModule()).buchi.getTransitionRelation();
	}

	@Override
	public Set<KripkeBuchiConfiguration> initialConfigurations() {
		Set<KripkeBuchiConfiguration> result = new HashSet<KripkeBuchiConfiguration>();
		// This is a cartesian product, so two Kripke and three Büchi initial states give up to six
		// product states.
		for(IConfiguration cKripke : getKripkeTransitionRelation().initialConfigurations()) {
			for(IBuchiConfiguration cBuchi : getBuchiTransitionRelation().initialConfigurations()) {
				KripkeBuchiConfiguration kbc = new KripkeBuchiConfiguration();
				kbc.kripke = cKripke;
				kbc.buchiState = cBuchi;
				result.add(kbc);
			}
		}
		return result;
	}

	/**
	 * Chooses how the stuttering step is valued: with the Kripke state's own propositions, or,
	 * when false, with an all-false array.
	 */
	boolean evaluateStutteringStep = true;
	
	@Override
	public Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> fireableTransitionsFrom(
			KripkeBuchiConfiguration source) {
		Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> synchronousFireables = new ArrayList<Pair<IFiredTransition<IConfiguration, Object, Object>,GuardedTransition>>();
		
		Collection<Object> kFireableTransitions = getKripkeTransitionRelation().fireableTransitionsFrom(source.kripke);
		// This count drops once for each blocked Kripke fireable, and it decides below whether
		// stuttering is needed.
		int numberOfFireableTransitions = kFireableTransitions.size();
		for(Object kripkeFireable : kFireableTransitions) {
			IFiredTransition<IConfiguration, ?, ?> kripkeTransition = getKripkeTransitionRelation().fireOneTransition(source.kripke, kripkeFireable);
			// transitions from source that don't lead to anywhere are not executable 
			if(kripkeTransition==null || kripkeTransition.getTargets()==null || kripkeTransition.getTargets().isEmpty()) {
				if(getKripkeTransitionRelation().hasBlockingTransitions()) {
					numberOfFireableTransitions--;
					continue;
				}
				throw new RuntimeException("The runtime "+getKripkeTransitionRelation()+" does not have blocking transitions, yet it didn't produce a target when firing "+kripkeFireable+" in "+source.kripke);
			}
			getKripkeBuchiSynchronousTransitions(source, kripkeTransition, synchronousFireables);
		}

		// A value of zero covers both no Kripke fireables at all and all of them blocked. For
		// example, three fireables that all yield no target give 3-3=0, which leads to a
		// stuttering step.
		if(numberOfFireableTransitions==0) {
			getKripkeBuchiSynchronousTransitions(source, StutteringTransition.instance, synchronousFireables);
		}
		
		return synchronousFireables;
	}

	@Override
	public IFiredTransition<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> fireOneTransition(
			KripkeBuchiConfiguration source,
			Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition> transition) {
		KripkeBuchiConfiguration myNewState = source.createCopy();
		// The pair's Kripke transition was built with a single target in
		// getKripkeBuchiSynchronousTransitions, so its first target is the successor.
		myNewState.kripke = transition.a.getTargets().iterator().next();
		IFiredTransition<? extends IBuchiConfiguration, ?, ?> buchiTransition = getBuchiTransitionRelation().fireOneTransition(source.buchiState, transition.b);
		// Only the first Büchi target is used.
		myNewState.buchiState = buchiTransition.getTarget(0);
		return new FiredTransition<>(source, myNewState, transition);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void getKripkeBuchiSynchronousTransitions(KripkeBuchiConfiguration source, Object kripkeFiredTransition, Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> outFireables) {
		Object kripkeFireable = null;
		Object kripkePayload = null;
		boolean isDeadlock = false;
		Collection<IConfiguration> kripkeTargets;
		// The stuttering step stays in place: its target is the current Kripke state, its payload
		// is an empty byte array, and the marker instance serves as the action that the view
		// recognises.
		if(kripkeFiredTransition==StutteringTransition.instance) {
			kripkeFireable = kripkeFiredTransition;
			kripkePayload = new byte[0];
			kripkeTargets = Collections.singleton(source.kripke);
			isDeadlock = true;
		} else {
			IFiredTransition<IConfiguration,Object,Object> transition = (IFiredTransition<IConfiguration,Object,Object>)kripkeFiredTransition;
			kripkeFireable = transition.getAction();
			kripkePayload = transition.getPayload();
			kripkeTargets = transition.getTargets();
		}
		// Each Kripke target yields its own set of product transitions, so a nondeterministic
		// Kripke step with two targets is checked twice against the Büchi guards.
		for(IConfiguration kripkeTarget : kripkeTargets) {
			KripkeBuchiLanguageModule m = (KripkeBuchiLanguageModule) getModule();
			// The lock is held from setting the valuation until every guard is evaluated, so
			// concurrent callers cannot overwrite the shared valuation before buchiEvaluator reads
			// it.
			synchronized (m.apValuationEvaluator) {
				if(!isDeadlock) {
					// Passes null as the action when the action object is the fired transition
					// itself.
					boolean[] valuation = getValuation(source, kripkeFireable==kripkeFiredTransition?null:kripkeFireable, kripkePayload, kripkeTarget);
					if(!hasDeadlockAP()) {
						m.apValuationEvaluator.setValuation(valuation); // TODO allow passing of valuations by arguments to avoid reliance on side-effects.
					} else {
						// Shifts the Kripke valuation right by one, so [a, b] becomes [false, a,
						// b].
						boolean[] v = new boolean[valuation.length+1];
						v[0] = false; // deadlock = false
						System.arraycopy(valuation, 0, v, 1, valuation.length);
						m.apValuationEvaluator.setValuation(v);
					}
				} else {
					// TODO how to evaluate a deadlock ? 
					if (evaluateStutteringStep) {
						// need a real move. Apply state APs to provide the evaluator a chance to set "something"
						boolean[] valuation = getValuation(source, null, null, kripkeTarget);
						if(!hasDeadlockAP()) {
							m.apValuationEvaluator.setValuation(valuation); // TODO allow passing of valuations by arguments to avoid reliance on side-effects.
						} else {
							boolean[] v = new boolean[valuation.length+1];
							v[0] = true; // deadlock = true
							System.arraycopy(valuation, 0, v, 1, valuation.length);
							m.apValuationEvaluator.setValuation(v);
						}
					} else {
						// The array is sized from the evaluator's own proposition list rather than
						// from a Kripke valuation. When the deadlock proposition exists it is
						// taken to be slot 0.
						boolean[] valuation = new boolean[m.apValuationEvaluator.atomicPropositions.size()];
						if(hasDeadlockAP()) {
							valuation[0] = true;
						}
						m.apValuationEvaluator.setValuation(valuation);
					}
				}
				Collection<GuardedTransition> buchiTransitions = getBuchiTransitionRelation().fireableTransitionsFrom(source.buchiState);
				for(GuardedTransition buchiTransition : buchiTransitions) {
					// Guards are evaluated against the valuation just set on the shared evaluator.
					if(m.buchiEvaluator.evaluate(buchiTransition.getGuard())) {
						// The Kripke half is rebuilt as a single-target transition from the source
						// state to this one target, which fireOneTransition relies on.
						outFireables.add(new Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>(new FiredTransition(source.kripke, kripkeTarget, kripkeFireable, kripkePayload), buchiTransition));
					}
				}
			}
		}
	}

	private boolean[] getValuation(KripkeBuchiConfiguration source, Object kripkeFireable, Object kripkePayload, IConfiguration kripkeTarget) {
		// The Kripke language's evaluator computes the valuation from the source state, the
		// action, the payload and the target.
		return ((KripkeBuchiLanguageModule)getModule()).kripke.getAtomicPropositionEvaluator()
				.getAtomicPropositionValuations(source.kripke, kripkeFireable, kripkePayload, kripkeTarget);
	}

	boolean hasDeadlockAP() {
		return this.hasDeadlockAtomicProposition;
	}
}
