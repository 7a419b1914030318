/*
 * Entry point of a language: its name and extensions identify it. It builds modules either from an
 * in-memory model or from a file URI, and says whether it is omega-regular.
 */
package obp2.runtime.core;

import java.net.URI;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A language, found by the registry through its name and its file extensions.
 *
 * @param <M> what the language loads a module from
 */
public interface ILanguagePlugin<M, C, A, O> {
    String getName();

    /**
     * The extensions of the files of this language, with their dot (".buchi").
     */
    String[] getExtensions();

    ILanguageModule<C, A, O> getRuntime(M model);

    Function<URI, ILanguageModule<C, A, O>> languageModuleFunction();

    /**
     * By default, the named part is not chosen: the file is loaded as a whole, on each get.
     */
    default Supplier<ILanguageModule<C, A, O>> languageModuleSupplier(Path path, String name) {
        // The name is ignored, and since the function is called inside the supplier, every get
        // builds a new module.
        return () -> languageModuleFunction().apply(path.toUri());
    }

    boolean isOmegaRegular();
}
