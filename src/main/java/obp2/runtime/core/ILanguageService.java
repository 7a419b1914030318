/*
 * Back-reference from a service to its module, set after construction through setModule so that
 * each can refer to the other.
 */
package obp2.runtime.core;

/**
 * A service of a language module (transition relation, tree projector, marshaller...), which
 * knows the module it belongs to.
 */
public interface ILanguageService<C, A, O> {
    ILanguageModule<C, A, O> getModule();

    void setModule(ILanguageModule<C, A, O> module);
}
