/*
 * Default module that holds the services given to its constructor and returns them unchanged.
 * Building it also wires every service that implements ILanguageService back to this module. A
 * transition relation can then reach, for example, the accepting predicate through getModule.
 */
package obp2.runtime.core;

import java.util.function.Predicate;

public class LanguageModule<C, A, O> implements ILanguageModule<C, A, O> {
    protected ITransitionRelation<C, A, O> transitionRelation;
    protected IAtomicPropositionsEvaluator atomicPropositionEvaluator;
    protected IAtomicPropositionsProvider atomicPropositionsProvider;
    protected ITreeProjector<C, A, O> treeProjector;
    protected IMarshaller<C, A, O> marshaller;
    protected Predicate<C> isAcceptingPredicate;

    /**
     * Leaves every service null, including the accepting predicate, and wires nothing; subclasses
     * may fill the protected fields.
     */
    public LanguageModule() {
    }

    /**
     * Every given service that is a language service gets this module as its module.
     */
    @SuppressWarnings("unchecked")
    public LanguageModule(ITransitionRelation<C, A, O> transitionRelation,
                          IAtomicPropositionsEvaluator atomicPropositionEvaluator,
                          IAtomicPropositionsProvider atomicPropositionsProvider,
                          ITreeProjector<C, A, O> treeProjector,
                          IMarshaller<C, A, O> marshaller,
                          Predicate<C> isAccepting) {
        this.transitionRelation = transitionRelation;
        this.atomicPropositionEvaluator = atomicPropositionEvaluator;
        this.atomicPropositionsProvider = atomicPropositionsProvider;
        this.treeProjector = treeProjector;
        this.marshaller = marshaller;
        this.isAcceptingPredicate = isAccepting;
        // The predicate is not in this list, since it is not a service. An object given for two
        // roles, such as a runtime that is also the provider, receives setModule twice with the
        // same module.
        for (Object service : new Object[] {transitionRelation, atomicPropositionEvaluator, atomicPropositionsProvider, treeProjector, marshaller}) {
            // A null service fails instanceof and is skipped, so any of the services may be null.
            if (service instanceof ILanguageService) {
                ((ILanguageService<C, A, O>) service).setModule(this);
            }
        }
    }

    @Override
    public ITransitionRelation<C, A, O> getTransitionRelation() {
        return transitionRelation;
    }

    @Override
    public ITreeProjector<C, A, O> getTreeProjector() {
        return treeProjector;
    }

    @Override
    public IMarshaller<C, A, O> getMarshaller() {
        return marshaller;
    }

    @Override
    public IAtomicPropositionsEvaluator getAtomicPropositionEvaluator() {
        return atomicPropositionEvaluator;
    }

    @Override
    public IAtomicPropositionsProvider getAtomicPropositionsProvider() {
        return atomicPropositionsProvider;
    }

    @Override
    public Predicate<C> getAcceptingPredicate() {
        return isAcceptingPredicate;
    }

    /**
     * The module closes none of its services.
     */
    @Override
    public void close() throws Exception {
    }
}
