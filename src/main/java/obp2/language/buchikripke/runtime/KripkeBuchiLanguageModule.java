/*
 * Assembles the product language module from a Kripke module and a Büchi module. It orders the
 * Büchi atomic propositions, registers them on the Kripke evaluator, and binds the Büchi guard
 * evaluator to a valuation evaluator keyed by the same atoms. The chosen semantics then decides
 * the transition relation, while the view, the marshaller and the accepting predicate are shared
 * by both semantics. The valuation evaluator doubles as the lock under which the Kripke
 * evaluator's registered atoms are changed and read.
 */
package obp2.language.buchikripke.runtime;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.LanguageModule;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.PropositionalLogic.interpreter.EvaluatorSpaghetti;
import properties.PropositionalLogic.interpreter.atom.AtomArrayValuationEvaluator;

public class KripkeBuchiLanguageModule extends LanguageModule<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration,Object,Object>,GuardedTransition>, Void>{
	/**
	 * Jackson reads "state-only" and "state-event" as these constants, and SE_KRIPKE_TBA is marked
	 * as the default for unknown names.
	 */
	public static enum Semantics {
		@JsonAlias("state-only") KRIPKE2TBA_TBA ,
		@JsonEnumDefaultValue @JsonAlias("state-event") SE_KRIPKE_TBA
	}
	

	public ILanguageModule kripke;
	public ILanguageModule buchi;
	public final EvaluatorSpaghetti buchiEvaluator = new EvaluatorSpaghetti();

	public final AtomArrayValuationEvaluator apValuationEvaluator;


	public KripkeBuchiLanguageModule(ILanguageModule kripke, ILanguageModule buchi, Semantics semantics) throws Exception {
		this.kripke = kripke;
		this.buchi = buchi;

		boolean hasDeadlockAtomicProposition = false;
		
		LinkedList<String> atoms = new LinkedList<>();
		Map<String, Integer> atomMap = new HashMap<>();
		int idx = 0;
		String firstAtom = null;
		// Builds the ordered atom list and the atom-to-index map, skipping nulls and duplicates.
		// "deadlock" never enters the list and takes index 0, while the first atom moves to the
		// end of the list with the next index, so each other atom's index is its list position
		// plus one. For p, q, deadlock: list [q, p], map q=1, p=2, deadlock=0.
		for (String atom : buchi.getAtomicPropositionsProvider().getAtomicPropositions()) {
			if (firstAtom == null && atom != null) {
				firstAtom = atom;
			}

			if (atom != null && !atomMap.containsKey(atom)) {
				if (atom.equals("deadlock")) {
					hasDeadlockAtomicProposition = true;
					atomMap.put(atom, 0);
					atomMap.put(firstAtom, idx++);

					if (!firstAtom.equals(atom)) {
						atoms.removeFirst();
						atoms.addLast(firstAtom);
					}
				}
				else {
					atoms.addLast(atom);
					atomMap.put(atom, idx++);
				}		
			}

		}

		final IAtomicPropositionsEvaluator kripkeEvaluator = kripke.getAtomicPropositionEvaluator();

		final String[] productAtoms = atoms.toArray(new String[0]);
		kripkeEvaluator.registerAtomicPropositions(productAtoms);
		apValuationEvaluator = new AtomArrayValuationEvaluator(atomMap);
		buchiEvaluator.setDefaultEvaluator(apValuationEvaluator);

		// Evaluates other atoms (a watch's) on the Kripke part. The semantics read the product's
		// atoms on the same Kripke evaluator, so they are registered again under their lock.
		atomicPropositionEvaluator = new IAtomicPropositionsEvaluator() {
			String[] atomicPropositions = new String[0];

			@Override
			public void registerAtomicPropositions(String[] atomicPropositions) {
				this.atomicPropositions = atomicPropositions;
			}

			@Override
			public boolean[] getAtomicPropositionValuations(Object target) {
				IConfiguration kripkeTarget = ((KripkeBuchiConfiguration) target).kripke;
				// The state-only start has no Kripke part yet: every atom is false.
				if (kripkeTarget == null) return new boolean[atomicPropositions.length];
				// Swaps in this evaluator's atoms and restores productAtoms before releasing the
				// lock, so product semantics that hold the same lock read with productAtoms
				// registered.
				synchronized (apValuationEvaluator) {
					kripkeEvaluator.registerAtomicPropositions(atomicPropositions);
					boolean[] valuation = kripkeEvaluator.getAtomicPropositionValuations(kripkeTarget);
					kripkeEvaluator.registerAtomicPropositions(productAtoms);
					return valuation;
				}
			}

			@Override
			public boolean[] getAtomicPropositionValuations(Object source, Object fireable, Object payload, Object target) {
				return getAtomicPropositionValuations(target);
			}
		};

		
		switch(semantics) {
		case KRIPKE2TBA_TBA:
			if(hasDeadlockAtomicProposition)				
				throw new RuntimeException("The state-only composition semantics does not support the |deadlock| atomic proposition");

			transitionRelation = new KRIPKE2TBA_TBA_ProductSemantics(this);
			break;
		case SE_KRIPKE_TBA:
			transitionRelation = new SE_KRIPKE_TBA_ProductSemantics(this, hasDeadlockAtomicProposition);
			break;
		}
		
		treeProjector = new KripkeBuchiRuntimeView(this);
		marshaller = new KripkeBuchiMarshaller(this);
		// A product configuration is accepting exactly when its Büchi part is.
		isAcceptingPredicate = (c) -> c.buchiState.isAccepting();
	}

	@Override
	public void close() throws Exception {
		kripke.close();
		buchi.close();
	}


}
