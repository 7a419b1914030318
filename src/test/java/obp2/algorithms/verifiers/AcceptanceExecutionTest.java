/*
 * Runs the acceptance-cycle verifier end to end with parent-only storage. The inputs are example
 * Kripke-Büchi descriptions and small models written to a temporary directory. verdict turns a
 * compact state syntax into a Kripke JSON file plus a description pointing at it, with a single
 * property "p". The checks cover verdicts, the counterexample kept in the trace store, and a reset
 * that reruns to the same trace.
 */
package obp2.algorithms.verifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import obp2.algorithms.verifiers.buchi.AcceptanceCycleVerifier;
import obp2.core.execution.Execution;
import obp2.core.execution.Execution.TransitionStorageType;
import obp2.core.execution.Execution.VerificationStatus;
import obp2.core.registry.LanguageModuleRegistry;
import obp2.language.buchikripke.runtime.KripkeBuchiConfiguration;
import obp2.simulation.trace_storage.TraceEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcceptanceExecutionTest {
    @TempDir
    Path dir;

    /**
     * Initialization and the wait for the run happen in the shared runToEnd helper.
     */
    static Execution acceptanceCheck(Path description) throws InterruptedException {
        Execution execution = new Execution(description.toString(), LanguageModuleRegistry.getLanguageModuleSupplier(description),
                (relation, manager) -> new AcceptanceCycleVerifier<>(relation, manager), TransitionStorageType.PARENT);
        return DeadlockExecutionTest.runToEnd(execution);
    }

    static List<String> kripkeTrace(Execution execution) {
        List<String> names = new ArrayList<>();
        // Walking back from the last entry and inserting at the front gives a root-first list.
        for (TraceEntry<?, ?, ?> e = execution.traceStore.getLastEntry(); e != null; e = e.getParent()) {
            // Only the Kripke part of each product configuration is kept; the Büchi state is
            // dropped.
            names.add(0, String.valueOf(((KripkeBuchiConfiguration) e.getConfiguration()).kripke));
        }
        return names;
    }

    @Test
    void theViolatedExampleStopsItsTraceWhereItEntersAcceptAllAndResetRepeatsIt() throws Exception {
        Execution execution = acceptanceCheck(Paths.get("examples", "never-fails.kripkebuchi"));
        List<List<String>> traces = new ArrayList<>();
        for (int run = 0; run < 2; run++) {
            assertEquals(VerificationStatus.VIOLATED, execution.verificationStatus());
            assertEquals("acceptance cycle", execution.getViolation().getName());
            assertTrue(execution.traceStore.hasCounterExample());
            List<String> trace = kripkeTrace(execution);
            // Only the first two states and the last one are fixed; the middle of the trace may
            // vary.
            assertEquals(List.of("idle", "waiting"), trace.subList(0, 2));
            assertEquals("failed", trace.get(trace.size() - 1));
            assertTrue(((KripkeBuchiConfiguration) execution.traceStore.getLastEntry().getConfiguration()).buchiState.isAccepting());
            // The violation's counterexample holds more entries than the path stored in the trace
            // store.
            assertTrue(execution.getViolation().getCounterExample().size() > trace.size());
            traces.add(trace);
            // Every pass resets and reruns. The second pass therefore checks a rerun, and the
            // third run is executed but not checked.
            execution.reset();
            DeadlockExecutionTest.runToEnd(execution);
        }
        // Both passes must give the same trace, so the search has to be deterministic.
        assertEquals(traces.get(0), traces.get(1));
    }

    @Test
    void theExampleThatHoldsIsSatisfied() throws Exception {
        Execution execution = acceptanceCheck(Paths.get("examples", "grant-then-idle.kripkebuchi"));
        assertEquals(VerificationStatus.SATISFIED, execution.verificationStatus());
        assertEquals(Execution.CompletenessStatus.COMPLETE, execution.resultStatus());
        assertFalse(execution.traceStore.hasCounterExample());
    }

    /** States as "name:label,label>next,next"; the first is initial. Checked under state-only semantics. */
    VerificationStatus verdict(String property, String... states) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String state : states) {
            // The -1 limit keeps a trailing empty part, so "s2:go>" gives an empty next list. For
            // "s0:req>s1,s2" the name is s0, the labels are "req" and next is "s1,s2". A state
            // without ":" or ">" throws here.
            String[] nameRest = state.split(":"), labelsNext = nameRest[1].split(">", -1);
            // For example "s0:req>s1,s2" becomes "s0": {"labels": ["req"], "next": ["s1", "s2"]}.
            json.append(json.length() == 0 ? "" : ",").append('"').append(nameRest[0]).append("\": {\"labels\": ").append(list(labelsNext[0]))
                    .append(", \"next\": ").append(list(labelsNext[1])).append('}');
        }
        // The initial state is always "s0", so the state named s0 is the initial one whatever its
        // position.
        Files.writeString(dir.resolve("m.kripke"), "{\"initial\": [\"s0\"], \"states\": {" + json + "}}");
        Path description = Files.writeString(dir.resolve("d.kripkebuchi"),
                "{\"modelPath\": \"m.kripke\", \"properties\": {\"p\": \"" + property + "\"}, \"semantics\": \"state-only\"}");
        return acceptanceCheck(description).verificationStatus();
    }

    static String list(String names) {
        // "a,b" gives ["a", "b"], and "" gives [].
        return names.isEmpty() ? "[]" : "[\"" + String.join("\", \"", names.split(",")) + "\"]";
    }

    @Test
    void safety() throws Exception {
        // In the first model bad is reached by s0 → s1 → s2. In the second, s2 is unreachable from
        // s0.
        assertEquals(VerificationStatus.VIOLATED, verdict("[] !|bad|", "s0:>s1", "s1:>s2", "s2:bad>s0"));
        assertEquals(VerificationStatus.SATISFIED, verdict("[] !|bad|", "s0:>s1", "s1:>s0", "s2:bad>s2"));
    }

    @Test
    void liveness() throws Exception {
        // In the first model, after req the run can move to s2 and loop there without ack. In the
        // second, s2 leads to s1, where ack holds.
        assertEquals(VerificationStatus.VIOLATED, verdict("[] (|req| -> <> |ack|)", "s0:req>s1,s2", "s1:ack>s0", "s2:>s2"));
        assertEquals(VerificationStatus.SATISFIED, verdict("[] (|req| -> <> |ack|)", "s0:req>s1,s2", "s1:ack>s0", "s2:>s1"));
    }

    @Test
    void until() throws Exception {
        // s2 has no successor. In the first model wait holds until go does. In the second, s1 has
        // neither label. In the third, wait holds forever and go never does.
        assertEquals(VerificationStatus.SATISFIED, verdict("|wait| U |go|", "s0:wait>s1", "s1:wait>s2", "s2:go>"));
        assertEquals(VerificationStatus.VIOLATED, verdict("|wait| U |go|", "s0:wait>s1", "s1:>s2", "s2:go>"));
        assertEquals(VerificationStatus.VIOLATED, verdict("|wait| U |go|", "s0:wait>s0"));
    }
}
