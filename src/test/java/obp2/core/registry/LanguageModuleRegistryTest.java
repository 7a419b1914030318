/*
 * Checks that the shared LanguageModuleRegistry maps plugin names and file extensions to the Büchi
 * and Kripke-Büchi plugins. Paths without an extension give null, while unknown extensions throw.
 * getInstance makes a second thread wait for the plugins that the first thread is still loading.
 * The last test clears the singleton by reflection so that loading happens again inside the test.
 */
package obp2.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;

import obp2.language.buchi.runtime.BuchiPlugin;
import obp2.language.buchikripke.runtime.KripkeBuchiPlugin;

import org.junit.jupiter.api.Test;

class LanguageModuleRegistryTest {
    final LanguageModuleRegistry registry = LanguageModuleRegistry.getInstance();

    @Test
    void findsThePluginsByNameAndExtension() {
        assertEquals(BuchiPlugin.class, registry.getModuleByName("Büchi").getClass());
        assertEquals(KripkeBuchiPlugin.class, registry.getModuleByName("Kripke-Buchi").getClass());
        // Only the final suffix decides, so p.x.buchi picks the Büchi plugin; for a URI, the query
        // and fragment do not stop the kripkebuchi suffix from being found.
        assertEquals(BuchiPlugin.class, registry.getModuleByExtension(Paths.get("dir", "p.x.buchi")).getClass());
        assertEquals(KripkeBuchiPlugin.class,
                registry.getModuleByExtension(URI.create("file:///a/b/m.kripkebuchi?q=1#f")).getClass());
    }

    @Test
    void namesWithoutExtensionGiveNullAndUnknownExtensionsThrow() {
        assertNull(registry.getModuleByExtension(Paths.get("model")));
        // A name that is only a leading dot plus suffix is not treated as having an extension, so
        // .buchi also gives null.
        assertNull(registry.getModuleByExtension(Paths.get(".buchi")));
        assertNull(registry.getModuleByExtension((java.nio.file.Path) null));
        RuntimeException e = assertThrows(RuntimeException.class, () -> registry.getModuleByExtension(Paths.get("m.unknown")));
        assertEquals("Could not load the languagePlugin for m.unknown", e.getMessage());
    }

    /** A caller that comes while the first one is still loading the plugins waits for them. */
    @Test
    void aCallerDuringLoadingGetsTheLoadedPlugins() throws Exception {
        Field instance = LanguageModuleRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static instance field to null makes the next getInstance call load the
        // plugins from scratch.
        instance.set(null, null);
        Object[] seen = {null};
        Thread second = new Thread(() -> seen[0] = LanguageModuleRegistry.getInstance().getModuleByName("Büchi"));
        PrintStream out = System.out;
        // The first println made while getInstance runs starts the second thread and gives it up
        // to 200 ms, so its own getInstance call arrives while loading is still in progress.
        System.setOut(new PrintStream(out) {
            @Override
            public void println(String line) {
                if (second.getState() == Thread.State.NEW) {
                    second.start();
                    try {
                        second.join(200);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                super.println(line);
            }
        });
        try {
            LanguageModuleRegistry.getInstance();
        } finally {
            // Restores the real stream even if loading throws, so later tests print normally.
            System.setOut(out);
        }
        second.join();
        assertInstanceOf(BuchiPlugin.class, seen[0]);
    }
}
