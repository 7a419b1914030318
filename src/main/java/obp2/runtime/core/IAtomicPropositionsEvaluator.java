/*
 * Evaluator contract: register the proposition names once, then ask for their truth values either
 * for one configuration or for one step.
 */
package obp2.runtime.core;

/**
 * Evaluates named atomic propositions on the steps of a transition relation.
 */
public interface IAtomicPropositionsEvaluator {
    /**
     * Sets the propositions to evaluate; valuations are given in this order.
     */
    void registerAtomicPropositions(String[] atomicPropositions);

    boolean[] getAtomicPropositionValuations(Object target);

    /**
     * The step form also sees the source, fireable and payload, for propositions that are about
     * transitions.
     */
    boolean[] getAtomicPropositionValuations(Object source, Object fireable, Object payload, Object target);
}
