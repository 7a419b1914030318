/*
 * Base service that stores the module reference; getModule returns null until setModule is called,
 * which LanguageModule's full constructor does.
 */
package obp2.runtime.core.defaults;

import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ILanguageService;

public class DefaultLanguageService<C, A, O> implements ILanguageService<C, A, O> {
    private ILanguageModule<C, A, O> module;

    @Override
    public ILanguageModule<C, A, O> getModule() {
        return module;
    }

    @Override
    public void setModule(ILanguageModule<C, A, O> module) {
        this.module = module;
    }
}
