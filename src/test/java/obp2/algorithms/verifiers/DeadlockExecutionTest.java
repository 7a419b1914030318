/*
 * Exercises Execution with the deadlock verifier. It checks verdicts and counterexample traces
 * under each transition storage type, configuration and transition counts, and the pause, resume,
 * stop, reset and hard reset lifecycle on a large generated ring. It also checks that a missing
 * model file fails. The runToEnd helper is shared with the acceptance test.
 */
package obp2.algorithms.verifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import obp2.algorithms.verifiers.deadlock.DeadlockVerifier;
import obp2.core.execution.Execution;
import obp2.core.execution.Execution.Status;
import obp2.core.execution.Execution.TransitionStorageType;
import obp2.core.registry.LanguageModuleRegistry;
import obp2.simulation.trace_storage.TraceEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeadlockExecutionTest {
    static final Path REQUESTS = Paths.get("examples", "requests.kripke");
    @TempDir
    Path dir;

    static Execution deadlockCheck(Path model, TransitionStorageType storage) {
        return new Execution(model.toString(), LanguageModuleRegistry.getLanguageModuleSupplier(model),
                (relation, manager) -> new DeadlockVerifier<>(relation, manager), storage);
    }

    static Execution runToEnd(Execution execution) throws InterruptedException {
        execution.initialize();
        // Joining blocks until the exploration thread ends, so every result read afterwards is
        // final.
        execution.run().join();
        return execution;
    }

    static List<String> trace(Execution execution) {
        List<String> names = new ArrayList<>();
        // Root-first list of the configuration texts along the stored path.
        for (TraceEntry<?, ?, ?> e = execution.traceStore.getLastEntry(); e != null; e = e.getParent()) {
            names.add(0, e.getConfiguration().toString());
        }
        return names;
    }

    /** A ring of n states, each also able to stay: no deadlock. */
    Path ring(int n) throws IOException {
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each state's only successor is (i + 1) % n. For n = 3 that gives s0 → s1 → s2 → s0,
            // and for n = 1 it gives s0 → s0.
            states.append(i == 0 ? "" : ",").append("\"s").append(i).append("\": {\"labels\": [], \"next\": [\"s")
                    .append((i + 1) % n).append("\"]}");
        }
        // The file name is fixed, so each test directory holds one ring at a time.
        return Files.writeString(dir.resolve("ring.kripke"), "{\"initial\": [\"s0\"], \"states\": {" + states + "}}");
    }

    @Test
    void theDeadlockIsFoundWithItsPathUnderParentAndFullStorage() throws Exception {
        for (TransitionStorageType storage : List.of(TransitionStorageType.PARENT, TransitionStorageType.FULL)) {
            Execution execution = runToEnd(deadlockCheck(REQUESTS, storage));
            assertEquals(Execution.VerificationStatus.VIOLATED, execution.verificationStatus());
            assertEquals(Execution.CompletenessStatus.COMPLETE, execution.resultStatus());
            assertEquals("deadlock", execution.getViolation().getName());
            assertEquals(List.of("idle", "waiting", "failed"), trace(execution));
            assertTrue(execution.traceStore.hasCounterExample());
        }
        Execution counting = runToEnd(deadlockCheck(REQUESTS, TransitionStorageType.COUNTING));
        assertEquals(Execution.VerificationStatus.VIOLATED, counting.verificationStatus());
        // Counting storage keeps no parents, so the counterexample is empty and nothing is written
        // to the trace store.
        assertTrue(counting.getViolation().getCounterExample().isEmpty());
        assertNull(counting.traceStore.getLastEntry());
    }

    @Test
    void aModelWithoutDeadlockIsSatisfiedAndCounted() throws Exception {
        Execution execution = runToEnd(deadlockCheck(ring(3), TransitionStorageType.PARENT));
        assertEquals(Execution.VerificationStatus.SATISFIED, execution.verificationStatus());
        assertEquals(Execution.CompletenessStatus.COMPLETE, execution.resultStatus());
        // Three states and three transitions; the edge back to the already known s0 still counts
        // as a transition.
        assertEquals(BigInteger.valueOf(3), execution.configurationCount());
        assertEquals(BigInteger.valueOf(3), execution.stepCount());
        assertTrue(execution.getDetails().matches("Finished 3 configurations 3 transitions in \\d+ ms"), execution.getDetails());
        // Once finished, the elapsed time no longer changes between reads.
        assertEquals(execution.getElapsedTime(), execution.getElapsedTime());
        assertFalse(execution.traceStore.hasCounterExample());
    }

    @Test
    void pauseResumeStopResetAndHardReset() throws Exception {
        // 200,000 states with no transition storage, large enough that pause and stop land in the
        // middle of the run.
        Execution execution = deadlockCheck(ring(200_000), TransitionStorageType.NONE);
        execution.initialize();
        // A reset right after initialize leaves the status at INITIALIZED.
        execution.reset();
        assertEquals(Status.INITIALIZED, execution.status());
        Thread thread = execution.run();
        execution.pause();
        assertEquals(Status.PAUSED, execution.status());
        Thread.sleep(50);
        // The count stays the same across 50 ms, which shows the paused run is not exploring.
        BigInteger count = execution.configurationCount();
        Thread.sleep(50);
        assertEquals(count, execution.configurationCount());
        execution.reset();
        // A reset while paused leaves the status at PAUSED.
        assertEquals(Status.PAUSED, execution.status());
        execution.resume();
        // Stopping right after resume ends the thread before every state is reached, so the result
        // is incomplete and unknown.
        execution.stop();
        thread.join();
        assertEquals(Status.STOPPED, execution.status());
        assertEquals(Execution.CompletenessStatus.INCOMPLETE, execution.resultStatus());
        assertEquals(Execution.VerificationStatus.UNKNOWN, execution.verificationStatus());
        assertTrue(execution.getDetails().startsWith("Incomplete "));
        assertTrue(execution.configurationCount().intValue() < 200_000);

        // A reset after stop goes back to CREATED with zero counts, and runToEnd then initializes
        // again and explores all 200,000 states.
        execution.reset();
        assertEquals(Status.CREATED, execution.status());
        assertEquals(BigInteger.ZERO, execution.configurationCount());
        runToEnd(execution);
        assertEquals(Execution.VerificationStatus.SATISFIED, execution.verificationStatus());
        assertEquals(BigInteger.valueOf(200_000), execution.configurationCount());

        // A hard reset also returns to CREATED, and the details read "initializing".
        execution.hardReset();
        assertEquals(Status.CREATED, execution.status());
        assertEquals("initializing", execution.getDetails());
    }

    @Test
    void aMissingModelFileFails() {
        Execution execution = deadlockCheck(dir.resolve("missing.kripke"), TransitionStorageType.PARENT);
        // initialize reports the failure through the status and the stored exception instead of
        // throwing.
        execution.initialize();
        assertEquals(Status.FAILED, execution.status());
        assertInstanceOf(java.io.UncheckedIOException.class, execution.getException());
    }
}
