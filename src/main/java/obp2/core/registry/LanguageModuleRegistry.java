package obp2.core.registry;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ILanguagePlugin;

public class LanguageModuleRegistry {

    //Mapping of language names to language plugins.
    private final Map<String, ILanguagePlugin<?,?,?,?>> languageNameMap = new HashMap<>();
    //Mapping of file extensions to language plugins.
    private final Map<String, ILanguagePlugin<?,?,?,?>> extensionMap = new HashMap<>();

    private LanguageModuleRegistry() {}

    /**
     * The named languagePlugin can be fetched from the registry.
     * @param name the language name
     * @return languagePlugin with that name or null if it does not exist
     */
    public ILanguagePlugin<?,?,?,?> getModuleByName(String name) {
        return this.languageNameMap.get(name);
    }

    public ILanguagePlugin<?, ?, ?, ?> getModuleByExtension(URI fileURI) {
        // Only the URI's path part is used; scheme, query and fragment are ignored.
        return getModuleByExtension(Paths.get(fileURI.getPath()));
    }

    /**
     * Given a file path to an artifact written in a supported
     * language, the file extension is used to find and return
     * the correct languagePlugin for the file.
     * Throws an exception if it cannot find a plugin for the file
     * @param filePath, name that is null will return null
     * @return languagePlugin for the file
     */
    public ILanguagePlugin<?, ?, ?, ?> getModuleByExtension(Path filePath) {
        if (filePath == null) {
            return null;
        }
        String fileName = filePath.getFileName().toString();
        int dotIndex = fileName.lastIndexOf(".");
        // Names with no dot, or whose only dot is the first character, give null here, while an
        // unknown extension throws below.
        if (dotIndex < 1) {
            //We need to see at least one character before the period.
            return null;
        }
        // The extension keeps its leading dot and only the last one counts, so "m.x.y" looks up
        // ".y"; plugin extensions must be registered with the dot.
        String fileExtension = fileName.substring(dotIndex);
        ILanguagePlugin<?,?,?,?> plugin = this.extensionMap.get(fileExtension);
        //First check that we could find a plugin. If not, throw an error
        if (plugin == null) {
            throw new RuntimeException("Could not load the languagePlugin for " + filePath);
        }
        return plugin;
    }

    public static Supplier<ILanguageModule> getLanguageModuleSupplier(Path modelPath) {
        // The lookup and module creation are deferred until get() is called, and each call builds
        // a new module.
        return () -> getLanguageModule(modelPath);
    }

    public static ILanguageModule<Object, Object, Object> getLanguageModule(Path modelPath) {
        ILanguagePlugin<?, ?, ?, ?> plugin = LanguageModuleRegistry.getInstance().getModuleByExtension(modelPath);
        if (plugin == null) throw new RuntimeException("Could not load the languagePlugin for " + modelPath);
        return (ILanguageModule) plugin.languageModuleFunction().apply(modelPath.toUri());
    }

    public Collection<ILanguagePlugin> getModules() {
        return Collections.unmodifiableCollection(this.languageNameMap.values());
    }
    
    private static volatile LanguageModuleRegistry instance = null;
    /**
     * Registry is a singleton.
     * @return The single instance of this registry
     */
    public static LanguageModuleRegistry getInstance() {
        // Plugins are discovered once, on the first call; plugins added to the classpath later are
        // not seen.
        if (instance == null) {
            synchronized (LanguageModuleRegistry.class) {
                if (instance == null) {
                    LanguageModuleRegistry registry = new LanguageModuleRegistry();
                    //Load all the language plugins
                    for (ILanguagePlugin<?,?,?,?> languagePlugin : ServiceLoader.load(ILanguagePlugin.class)) {
                        System.out.println("Loading " + languagePlugin.getName() + " language plugin");
                        
                        registry.languageNameMap.put(languagePlugin.getName(), languagePlugin);

                        for (String extension: languagePlugin.getExtensions()) {
                            // Plugins are loaded in ServiceLoader order, and a later plugin with
                            // the same name or extension replaces the earlier mapping.
                            registry.extensionMap.put(extension, languagePlugin);
                        }

                    }
                    // Published only once filled, so a caller that skips the lock never sees it empty.
                    instance = registry;
                }
            }
        }
        return instance;
    }

}
