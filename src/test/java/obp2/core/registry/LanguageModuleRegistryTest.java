package obp2.core.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
        assertEquals(BuchiPlugin.class, registry.getModuleByExtension(Paths.get("dir", "p.x.buchi")).getClass());
        assertEquals(KripkeBuchiPlugin.class,
                registry.getModuleByExtension(URI.create("file:///a/b/m.kripkebuchi?q=1#f")).getClass());
    }

    @Test
    void namesWithoutExtensionGiveNullAndUnknownExtensionsThrow() {
        assertNull(registry.getModuleByExtension(Paths.get("model")));
        assertNull(registry.getModuleByExtension(Paths.get(".buchi")));
        assertNull(registry.getModuleByExtension((java.nio.file.Path) null));
        RuntimeException e = assertThrows(RuntimeException.class, () -> registry.getModuleByExtension(Paths.get("m.unknown")));
        assertEquals("Could not load the languagePlugin for m.unknown", e.getMessage());
    }
}
