/*
 * Turns property text into Büchi automaton language modules. Text from a string, a file path or a
 * JSON resource at a URI becomes an ANTLR input stream. LTL2Buchi turns that stream into a
 * BuchiDeclaration chosen by property name, and the last getLanguageModule overload assembles the
 * runtime, view and marshaller around that declaration. The supplier methods defer this work until
 * the module is requested and rethrow checked failures as RuntimeException.
 */
package obp2.language.buchi.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ILanguagePlugin;
import obp2.runtime.core.LanguageModule;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.ANTLRInputStream;

import properties.BuchiAutomata.BuchiAutomataModel.AcceptingState;
import properties.BuchiAutomata.BuchiAutomataModel.BuchiDeclaration;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.LTL.transformations.LTL2Buchi;

public class BuchiPlugin implements ILanguagePlugin<URI, BuchiConfiguration, GuardedTransition, Void> {
    @Override
    public String getName() {
        return "Büchi";
    }

    @Override
    public String[] getExtensions() {
        return new String[] {
                ".buchi"
        };
    }

    public static LanguageModule<BuchiConfiguration, GuardedTransition, Void> getLanguageModule(String propertiesString, String propertyName) throws Exception {
        ANTLRInputStream is = new ANTLRInputStream(propertiesString);
        return getLanguageModule(is, propertyName);
    }

    public static LanguageModule<BuchiConfiguration, GuardedTransition, Void> getLanguageModule(Path propertiesPath, String propertyName) throws Exception {
        ANTLRFileStream is = new ANTLRFileStream(propertiesPath.toAbsolutePath().toString());
        return getLanguageModule(is, propertyName);
    }

    public static LanguageModule<BuchiConfiguration, GuardedTransition, Void> getLanguageModule(ANTLRInputStream properties, String propertyName) throws Exception {
        // The converter is given a writer on standard output.
        LTL2Buchi converter = new LTL2Buchi(new PrintWriter(System.out));
        BuchiDeclaration buchi = converter.getBuchiDeclaration(propertyName, properties);

        return getLanguageModule(buchi);
    }

    public static LanguageModule<BuchiConfiguration, GuardedTransition, Void> getLanguageModule(BuchiDeclaration buchi) {
        // The same runtime object is passed twice to the LanguageModule constructor below.
        BuchiRuntime runtime = new BuchiRuntime(buchi);
        BuchiRuntimeView runtimeView = new BuchiRuntimeView();
        BuchiMarshaller marshaller = new BuchiMarshaller(buchi);

        return new LanguageModule<>(runtime,
                null,
                runtime,
                runtimeView,
                marshaller,
                c -> (c.buchiState instanceof AcceptingState)
        );
    }

    /**
     * Parses the file once and returns one entry per declaration, keyed by its name, without
     * building any module yet.
     */
    public static Map<String, Supplier<ILanguageModule>> getLanguageModuleSupplierMap(Path propertiesPath) throws Exception {
        ANTLRFileStream is = new ANTLRFileStream(propertiesPath.toAbsolutePath().toString());
        LTL2Buchi converter = new LTL2Buchi(new PrintWriter(System.out));

        Collection<BuchiDeclaration> buchiDeclarations = converter.getBuchiDeclarations(is);
        // LinkedHashMap keeps the declarations in the order the converter returns them; a repeated
        // name keeps its first position but maps to the last declaration.
        Map<String, Supplier<ILanguageModule>> modules = new LinkedHashMap<>();
        for (BuchiDeclaration decl : buchiDeclarations) {
            modules.put(
                    decl.getName(),
                    () -> getLanguageModule(decl)
            );
        }
        return modules;
    }

    @Override
    public ILanguageModule<BuchiConfiguration, GuardedTransition, Void> getRuntime(URI uri) {
        try {
            ObjectMapper mapper = new ObjectMapper();

            // The URI must point to JSON with a properties map and a propertyName, bound through
            // BuchiResource.
            BuchiResource description = mapper.readValue(uri.toURL(), BuchiResource.class);
            return getLanguageModule(description.getPropertiesString(), description.getPropertyName());
        } catch (Exception e) {
            // Any parse or conversion failure surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Function<URI, ILanguageModule<BuchiConfiguration, GuardedTransition, Void>> languageModuleFunction() {
        return this::getRuntime;
    }

    @Override
    public Supplier<ILanguageModule<BuchiConfiguration, GuardedTransition, Void>> languageModuleSupplier(Path propertiesPath, String propertyName) {
        // Nothing is read or converted until get() is called, and the file is read again on every
        // call.
        return () -> {
            try {
                return getLanguageModule(propertiesPath, propertyName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Override
    public boolean isOmegaRegular() {
        return true;
    }
}
