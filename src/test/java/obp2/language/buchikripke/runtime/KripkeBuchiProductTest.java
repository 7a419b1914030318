/*
 * Tests the Kripke-Büchi product, which combines a Kripke model read from a .kripke JSON file with
 * the Büchi automaton of a property, under the SE_KRIPKE_TBA or KRIPKE2TBA_TBA semantics.
 * Descriptions and models are written into a temporary directory and loaded through
 * LanguageModuleRegistry. check runs an AcceptanceCycleVerifier inside an Execution and returns
 * its verdict, and reachable lists the product breadth-first. The tests cover the deadlock
 * proposition and stuttering, the marshaller, the tree view and the accept-all set, and Blocking,
 * a wrapper whose fireOneTransition gives null for chosen actions.
 */
package obp2.language.buchikripke.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import obp2.algorithms.verifiers.buchi.AcceptanceCycleVerifier;
import obp2.core.IFiredTransition;
import obp2.core.execution.Execution;
import obp2.core.execution.Execution.VerificationStatus;
import obp2.core.registry.LanguageModuleRegistry;
import obp2.language.buchi.runtime.BuchiPlugin;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.IMarshaller;
import obp2.runtime.core.ITreeProjector;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.LanguageModule;
import obp2.runtime.core.defaults.DefaultLanguageService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings({"unchecked", "rawtypes"})
class KripkeBuchiProductTest {
    // Resolved against the working directory, which must contain the examples folder.
    static final Path REQUESTS = Paths.get("examples", "requests.kripke");
    @TempDir
    Path dir;

    static KripkeBuchiLanguageModule load(Path description) {
        return (KripkeBuchiLanguageModule) (ILanguageModule) LanguageModuleRegistry.getLanguageModule(description);
    }

    // Writes d.kripkebuchi with modelPath, a single property p and, only when semantics is
    // non-null, a semantics entry; every call overwrites the same file.
    Path description(String modelPath, String property, String semantics) throws Exception {
        return Files.writeString(dir.resolve("d.kripkebuchi"), "{\"modelPath\": \"" + modelPath + "\", \"properties\": {\"p\": \""
                + property + "\"}" + (semantics == null ? "" : ", \"semantics\": \"" + semantics + "\"") + "}");
    }

    // Writes m.kripke with the given states object and s0 as the only initial state.
    Path model(String states) throws Exception {
        return Files.writeString(dir.resolve("m.kripke"), "{\"initial\": [\"s0\"], \"states\": {" + states + "}}");
    }

    // run().join() blocks until the verifier finishes, so verificationStatus is read only after
    // the verdict is known; a failed initialize makes run return null.
    static VerificationStatus check(Supplier<ILanguageModule> supplier) throws Exception {
        Execution execution = new Execution("check", supplier, (relation, manager) -> new AcceptanceCycleVerifier<>(relation, manager));
        execution.initialize();
        execution.run().join();
        return execution.verificationStatus();
    }

    // The property text becomes the single definition p, and the model is loaded through the
    // registry each time the supplier is called.
    static VerificationStatus check(Path model, String property) throws Exception {
        return check(KripkeBuchiPlugin.getModelSupplier("p", "p = " + property, () -> LanguageModuleRegistry.getLanguageModule(model)));
    }

    /** Every configuration reachable in the product, breadth-first. */
    static Set<KripkeBuchiConfiguration> reachable(ITransitionRelation relation) {
        // seen.add is false for configurations already met, so each one enters the queue once; a
        // product step always has its target at index 0.
        Set<KripkeBuchiConfiguration> seen = new HashSet<>(relation.initialConfigurations());
        ArrayDeque<KripkeBuchiConfiguration> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty()) {
            KripkeBuchiConfiguration c = queue.poll();
            for (Object f : relation.fireableTransitionsFrom(c)) {
                KripkeBuchiConfiguration t = (KripkeBuchiConfiguration) relation.fireOneTransition(c, f).getTarget(0);
                if (seen.add(t)) queue.add(t);
            }
        }
        return seen;
    }

    @Test
    void descriptionsLoadThroughTheRegistryUnderTheirSemantics() throws Exception {
        KripkeBuchiLanguageModule stateEvent = load(Paths.get("examples", "never-fails.kripkebuchi"));
        assertInstanceOf(SE_KRIPKE_TBA_ProductSemantics.class, stateEvent.getTransitionRelation());
        // The Kripke part's initial set prints as [idle], so idle is its only initial state.
        assertEquals("[idle]", stateEvent.kripke.getTransitionRelation().initialConfigurations().toString());
        KripkeBuchiLanguageModule stateOnly = load(Paths.get("examples", "grant-then-idle.kripkebuchi"));
        assertInstanceOf(KRIPKE2TBA_TBA_ProductSemantics.class, stateOnly.getTransitionRelation());
        // With an absolute modelPath and no semantics entry, the product still uses SE_KRIPKE_TBA.
        KripkeBuchiLanguageModule absolute = load(description(REQUESTS.toAbsolutePath().toString(), "[] !|error|", null));
        assertInstanceOf(SE_KRIPKE_TBA_ProductSemantics.class, absolute.getTransitionRelation());
        assertEquals("[idle]", absolute.kripke.getTransitionRelation().initialConfigurations().toString());
    }

    @Test
    void modelSuppliersBuildOneFreshProductPerPropertyInOrder() throws Exception {
        Path properties = Files.writeString(dir.resolve("p.ltl"), "noError = [] !|error|\ngrantThenIdle = [] (|grant| -> X |idle|)\n");
        Supplier<ILanguageModule> fromPaths = KripkeBuchiPlugin.getModelSupplier("noError", properties, REQUESTS);
        // Each get builds a new product, so separate checks do not share a module object.
        assertNotSame(fromPaths.get(), fromPaths.get());
        assertEquals(VerificationStatus.VIOLATED, check(fromPaths));
        // The model may also be given as a registry supplier instead of a path.
        assertEquals(VerificationStatus.VIOLATED, check(KripkeBuchiPlugin.getModelSupplier("noError", properties,
                LanguageModuleRegistry.getLanguageModuleSupplier(REQUESTS))));
        // q refers to p, defined on the line before it in the same property text.
        assertEquals(VerificationStatus.SATISFIED, check(KripkeBuchiPlugin.getModelSupplier("q",
                "p = |idle|\nq = [] (|grant| -> X p)", LanguageModuleRegistry.getLanguageModuleSupplier(REQUESTS))));

        Map<String, Supplier<ILanguageModule>> map = KripkeBuchiPlugin.getLanguageModuleSupplierMap(REQUESTS, properties);
        // The map keeps the order of the properties file.
        assertEquals(List.of("noError", "grantThenIdle"), List.copyOf(map.keySet()));
        assertEquals(VerificationStatus.VIOLATED, check(map.get("noError")));
        assertEquals(VerificationStatus.SATISFIED, check(map.get("grantThenIdle")));
    }

    @Test
    void deadlockHoldsOnlyOnTheStutteringStepAndAtomsKeepTheirOrder() throws Exception {
        // chain holds on the four-state cycle s0 to s3 below, because each labelled state is
        // followed by the required label and no state is a dead end.
        String chain = "[] ((|p| -> X |q|) && !|deadlock| && (|q| -> X |r|))";
        Path cycle = model("\"s0\": {\"labels\": [\"p\"], \"next\": [\"s1\"]}, \"s1\": {\"labels\": [\"q\"], \"next\": [\"s2\"]},"
                + "\"s2\": {\"labels\": [\"r\"], \"next\": [\"s3\"]}, \"s3\": {\"labels\": [], \"next\": [\"s0\"]}");
        assertEquals(VerificationStatus.SATISFIED, check(cycle, chain));
        Path stuck = model("\"s0\": {\"labels\": [], \"next\": [\"s1\"]}, \"s1\": {\"labels\": [\"end\"], \"next\": []}");
        // In stuck, s1 has no successor: [] !|deadlock| is violated, but deadlock holds only where
        // end holds, that is at s1.
        assertEquals(VerificationStatus.VIOLATED, check(stuck, "[] !|deadlock|"));
        assertEquals(VerificationStatus.SATISFIED, check(stuck, "[] (|deadlock| -> |end|)"));

        KripkeBuchiLanguageModule module = (KripkeBuchiLanguageModule) KripkeBuchiPlugin.getModelSupplier("p", "p = [] !|deadlock|",
                () -> LanguageModuleRegistry.getLanguageModule(stuck)).get();
        for (KripkeBuchiConfiguration c : reachable(module.getTransitionRelation())) {
            for (Object f : module.getTransitionRelation().fireableTransitionsFrom(c)) {
                // Every product step carries the Kripke step as field a of a Pair; its action is
                // StutteringTransition.instance exactly when the Kripke state is the dead end s1.
                IFiredTransition kripkeStep = (IFiredTransition) ((plug.utils.Pair) f).a;
                assertEquals(c.kripke.toString().equals("s1"), kripkeStep.getAction() == StutteringTransition.instance);
            }
        }
    }

    @Test
    void stateOnlyStartsWithoutKripkePartAndRefusesDeadlock() throws Exception {
        KripkeBuchiLanguageModule module = load(Paths.get("examples", "grant-then-idle.kripkebuchi"));
        ITransitionRelation relation = module.getTransitionRelation();
        ITreeProjector view = module.getTreeProjector();
        for (Object initial : relation.initialConfigurations()) {
            // Under this semantics the product starts with no Kripke state, and the view shows
            // <not present> as the second child. The first step, named Buchi initial transition,
            // moves the Kripke part into idle.
            assertNull(((KripkeBuchiConfiguration) initial).kripke);
            assertEquals("<not present>", view.projectConfiguration(initial).getChildren().get(1).name);
            for (Object f : relation.fireableTransitionsFrom(initial)) {
                assertEquals("Buchi initial transition", view.projectFireable(f).name);
                assertEquals("idle", ((KripkeBuchiConfiguration) relation.fireOneTransition(initial, f).getTarget(0)).kripke.toString());
            }
        }
        assertEquals(VerificationStatus.SATISFIED, check(() -> load(Paths.get("examples", "grant-then-idle.kripkebuchi"))));
        // Asking for |deadlock| under state-only semantics fails at load time with a message
        // naming the proposition.
        RuntimeException e = assertThrows(RuntimeException.class, () -> load(description(REQUESTS.toAbsolutePath().toString(), "[] !|deadlock|", "state-only")));
        assertTrue(String.valueOf(e.getMessage()).contains("The state-only composition semantics does not support the |deadlock| atomic proposition"));
    }

    @Test
    void marshallerViewAndAcceptAllCoverEveryProductStep() throws Exception {
        KripkeBuchiLanguageModule module = load(Paths.get("examples", "never-fails.kripkebuchi"));
        ITransitionRelation relation = module.getTransitionRelation();
        ITreeProjector view = module.getTreeProjector();
        IMarshaller marshaller = module.getMarshaller();
        // acceptAll is shared by all isInAcceptAll calls and grows as the walk goes on.
        Set<Object> acceptAll = new HashSet<>();
        boolean stuttered = false, acceptedAll = false;
        for (KripkeBuchiConfiguration c : (Set<KripkeBuchiConfiguration>) reachable(relation)) {
            // Marshalling must round-trip to equal configurations and fireables; the view shows
            // büchi as the first child and the Kripke state name as the second.
            assertEquals(c, marshaller.deserializeConfiguration(marshaller.serializeConfiguration(c)));
            assertEquals("büchi", view.projectConfiguration(c).getChildren().get(0).name);
            assertEquals(c.kripke.toString(), view.projectConfiguration(c).getChildren().get(1).name);
            boolean inAcceptAll = KripkeBuchiPlugin.isInAcceptAll(c, module, acceptAll);
            // Only configurations whose Kripke state is failed may be in the accept-all set, and
            // at least one must be.
            assertTrue(!inAcceptAll || c.kripke.toString().equals("failed"));
            acceptedAll |= inAcceptAll;
            for (Object f : relation.fireableTransitionsFrom(c)) {
                assertEquals(f, marshaller.deserializeFireable(marshaller.serializeFireable(f)));
                boolean stutter = ((IFiredTransition) ((plug.utils.Pair) f).a).getAction() == StutteringTransition.instance;
                String name = view.projectFireable(f).name;
                // Stuttering steps are named with a Stuttering prefix and ordinary ones with go;
                // the final assertion requires at least one stutter somewhere in the product.
                assertTrue(name.startsWith(stutter ? "Stuttering\n/\\\n" : "go "), name);
                stuttered |= stutter;
            }
        }
        assertTrue(stuttered && acceptedAll);
    }

    /** The requests model where firing toward the given states gives no target. */
    static class Blocking extends DefaultLanguageService implements ITransitionRelation {
        final ITransitionRelation inner;
        final Collection<String> blocked;
        /**
         * Reported by hasBlockingTransitions; the product refuses a null fireOneTransition result
         * when this is false.
         */
        final boolean declared;

        Blocking(ILanguageModule kripke, Collection<String> blocked, boolean declared) {
            inner = kripke.getTransitionRelation();
            this.blocked = blocked;
            this.declared = declared;
        }

        public Set initialConfigurations() { return inner.initialConfigurations(); }
        public Collection fireableTransitionsFrom(Object source) { return inner.fireableTransitionsFrom(source); }
        public IFiredTransition fireOneTransition(Object source, Object action) {
            // A null result marks the step as blocked; actions listed in blocked are never passed
            // on to the inner relation.
            return blocked.contains(action) ? null : inner.fireOneTransition(source, action);
        }
        public boolean hasBlockingTransitions() { return declared; }
    }

    static Supplier<ILanguageModule> blocking(String property, Collection<String> blocked, boolean declared, KripkeBuchiLanguageModule.Semantics semantics) {
        return () -> {
            try {
                ILanguageModule kripke = LanguageModuleRegistry.getLanguageModule(REQUESTS);
                // Wraps Blocking as a language module, keeping the Kripke evaluator, projector and
                // marshaller and passing null for the two other parts.
                ILanguageModule relation = new LanguageModule(new Blocking(kripke, blocked, declared), kripke.getAtomicPropositionEvaluator(),
                        null, kripke.getTreeProjector(), kripke.getMarshaller(), null);
                return new KripkeBuchiLanguageModule(relation, BuchiPlugin.getLanguageModule("p = " + property, "p"), semantics);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    void blockedKripkeTransitionsAreLeftOutOrStutter() throws Exception {
        for (KripkeBuchiLanguageModule.Semantics semantics : KripkeBuchiLanguageModule.Semantics.values()) {
            // With failed blocked and declared, [] !|error| holds under every semantics.
            assertEquals(VerificationStatus.SATISFIED, check(blocking("[] !|error|", List.of("failed"), true, semantics)));
        }
        // With failed and granted both blocked, [] !|deadlock| is violated under SE_KRIPKE_TBA, so
        // blocked steps can leave the Kripke part with nothing to fire.
        assertEquals(VerificationStatus.VIOLATED, check(blocking("[] !|deadlock|", List.of("failed", "granted"), true,
                KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA)));
        ITransitionRelation undeclared = blocking("[] !|error|", List.of("failed"), false, KripkeBuchiLanguageModule.Semantics.SE_KRIPKE_TBA)
                .get().getTransitionRelation();
        for (Object idle : undeclared.initialConfigurations()) {
            for (Object f : undeclared.fireableTransitionsFrom(idle)) {
                // When blocking is not declared, listing the steps from the first target after
                // idle throws, and the message says the model does not have blocking transitions.
                Object waiting = undeclared.fireOneTransition(idle, f).getTarget(0);
                RuntimeException e = assertThrows(RuntimeException.class, () -> undeclared.fireableTransitionsFrom(waiting));
                assertTrue(e.getMessage().contains("does not have blocking transitions"));
            }
        }
    }
}
