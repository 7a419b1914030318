/*
 * Exercises BuchiPlugin, which turns a named property into a Büchi automaton for its negation,
 * exposed as an ILanguageModule with transition relation, accepting predicate, tree projector,
 * marshaller and atomic propositions. Properties come from strings, .ltl files read line by line,
 * or .buchi JSON files loaded through LanguageModuleRegistry, and a property may refer to names
 * defined earlier. The helpers initial and labels read the single initial state and the names of
 * its outgoing edges. The last test walks a Kripke-Büchi product to check the accept-all set.
 */
package obp2.language.buchi.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import obp2.core.registry.LanguageModuleRegistry;
import obp2.language.buchikripke.runtime.KripkeBuchiPlugin;
import obp2.runtime.core.ILanguageModule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings({"rawtypes", "unchecked"})
class BuchiPluginTest {
    // Returns the one initial configuration; the assertion fails if the automaton has none or
    // several.
    static Object initial(ILanguageModule m) {
        Set<?> initials = m.getTransitionRelation().initialConfigurations();
        assertEquals(1, initials.size());
        return initials.iterator().next();
    }

    static List<String> labels(ILanguageModule m, Object c) {
        List<String> labels = new ArrayList<>();
        // Names come from the tree projector in the order fireableTransitionsFrom returns them, so
        // the tests compare ordered lists.
        for (Object a : m.getTransitionRelation().fireableTransitionsFrom(c)) labels.add(m.getTreeProjector().projectFireable(a).getName());
        return labels;
    }

    // Expected edges for [] |a|: a self-loop on true, and a step to s1 on !|a|, the first
    // violation.
    static final List<String> ALWAYS_A = List.of("s0-[true]->s0", "s0-[!|a|]->s1");

    @Test
    void exploresTheAutomatonOfTheNegatedProperty() throws Exception {
        ILanguageModule m = BuchiPlugin.getLanguageModule("p = [] |a|", "p");
        Object s0 = initial(m);
        assertEquals("s0", m.getTreeProjector().projectConfiguration(s0).getName());
        assertFalse(m.getAcceptingPredicate().test(s0));
        assertEquals(ALWAYS_A, labels(m, s0));
        // Index 1 is the !|a| edge, following the order in ALWAYS_A.
        Object violation = new ArrayList<>(m.getTransitionRelation().fireableTransitionsFrom(s0)).get(1);
        Object s1 = m.getTransitionRelation().fireOneTransition(s0, violation).getTarget(0);
        assertTrue(m.getAcceptingPredicate().test(s1));
        assertEquals(List.of("s1-[true]->s1"), labels(m, s1));
        assertEquals(List.of("a"), m.getAtomicPropositionsProvider().getAtomicPropositions());

        // Ids round trip through the module's own marshaller.
        assertEquals(s1, m.getMarshaller().deserializeConfiguration(m.getMarshaller().serializeConfiguration(s1)));
        // assertSame rather than assertEquals: the deserialized fireable must be the very edge
        // object of the automaton, not just an equal copy.
        assertSame(violation, m.getMarshaller().deserializeFireable(m.getMarshaller().serializeFireable(violation)));
    }

    @Test
    void readsPropertyFilesInOrderWithEarlierNames(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("p.ltl"), "safe = [] |a|\nlive = <> |b|\nboth = (safe && live) -> X false\n");
        Map<String, Supplier<ILanguageModule>> modules = BuchiPlugin.getLanguageModuleSupplierMap(file);
        // The keys come back in file order, so the map keeps insertion order.
        assertEquals(List.of("safe", "live", "both"), new ArrayList<>(modules.keySet()));
        ILanguageModule safe = modules.get("safe").get();
        assertEquals(ALWAYS_A, labels(safe, initial(safe)));

        ILanguageModule live = BuchiPlugin.getLanguageModule(file, "live");
        assertEquals(List.of("s0-[!|b|]->s1"), labels(live, initial(live)));
        ILanguageModule both = new BuchiPlugin().languageModuleSupplier(file, "both").get();
        // both defines no atoms of its own, so its propositions are those of safe and live, which
        // it names from earlier lines.
        assertEquals(List.of("a", "b"), both.getAtomicPropositionsProvider().getAtomicPropositions());
        assertEquals(List.of("s0-[|a|]->s0", "s0-[|a| && |b|]->s1"), labels(both, initial(both)));
    }

    @Test
    void loadsBuchiFilesThroughTheRegistry(@TempDir Path dir) throws Exception {
        ILanguageModule m = LanguageModuleRegistry.getLanguageModule(Paths.get("examples", "infinitely-often.buchi"));
        assertEquals(List.of("s0-[true]->s0", "s0-[!|a|]->s1"), labels(m, initial(m)));

        // A .buchi file is JSON holding a properties map and the propertyName to load.
        Path file = Files.writeString(dir.resolve("c.buchi"), "{\"properties\": {\"t\": \"true\", \"f\": \"false\"}, \"propertyName\": \"t\"}");
        ILanguageModule t = LanguageModuleRegistry.getLanguageModule(file);
        // The automaton for true has no edges at all, while the one for false below reaches s1 on
        // true.
        assertEquals(List.of(), labels(t, initial(t)));
        ILanguageModule f = BuchiPlugin.getLanguageModule("t = true\nf = false", "f");
        assertEquals(List.of("s0-[true]->s1"), labels(f, initial(f)));
    }

    @Test
    void syntaxErrorsAndUnknownNamesAreNamed() {
        // Each message names the offending token, the end of the line, or the undefined name.
        assertEquals("Syntax error at ')'", assertThrows(IllegalArgumentException.class,
                () -> BuchiPlugin.getLanguageModule("p = (|a| U |b|))", "p")).getMessage());
        assertEquals("Syntax error: unexpected end of line", assertThrows(IllegalArgumentException.class,
                () -> BuchiPlugin.getLanguageModule("p = |a| &&", "p")).getMessage());
        assertEquals("Unknown name 'q'", assertThrows(IllegalArgumentException.class,
                () -> BuchiPlugin.getLanguageModule("p = [] q", "p")).getMessage());
    }

    @Test
    void productConfigurationsPastAViolationAreInTheAcceptAllSet() {
        ILanguageModule product = KripkeBuchiPlugin.getModelSupplier("p", "p = [] !|error|",
                () -> LanguageModuleRegistry.getLanguageModule(Paths.get("examples", "requests.kripke"))).get();
        // isInAcceptAll fills acceptAll as the walk goes on; one automaton state ends up in it,
        // and exactly one product configuration of the requests model with [] !|error| is found
        // inside it.
        Set<Object> acceptAll = new HashSet<>();
        List<Object> todo = new ArrayList<>(product.getTransitionRelation().initialConfigurations());
        Set<Object> inAcceptAll = new HashSet<>();
        for (int i = 0; i < todo.size(); i++) {
            Object c = todo.get(i);
            if (KripkeBuchiPlugin.isInAcceptAll(c, product, acceptAll)) inAcceptAll.add(c);
            for (Object a : product.getTransitionRelation().fireableTransitionsFrom(c)) {
                Object t = product.getTransitionRelation().fireOneTransition(c, a).getTarget(0);
                if (!todo.contains(t)) todo.add(t);
            }
        }
        assertEquals(1, acceptAll.size());
        assertEquals(1, inAcceptAll.size());
    }
}
