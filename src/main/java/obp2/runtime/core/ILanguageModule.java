/*
 * Bundle of services for one loaded model, reached through its getters. Being AutoCloseable, it
 * can be used in try-with-resources to release what the model holds.
 */
package obp2.runtime.core;

import java.util.function.Predicate;

/**
 * A loaded model: its transition relation and the services around it.
 */
public interface ILanguageModule<C, A, O> extends AutoCloseable {
    ITransitionRelation<C, A, O> getTransitionRelation();

    ITreeProjector<C, A, O> getTreeProjector();

    IMarshaller<C, A, O> getMarshaller();

    IAtomicPropositionsEvaluator getAtomicPropositionEvaluator();

    IAtomicPropositionsProvider getAtomicPropositionsProvider();

    /**
     * Tells the accepting configurations, for the modules that have them (Büchi); else null.
     */
    Predicate<C> getAcceptingPredicate();
}
