/*
 * Checks the life cycle of Execution when its model supplier throws: the supplier is not called
 * until initialize, a failure leaves the execution FAILED with the very exception kept, and reset
 * brings it back to CREATED so that a later initialize calls the supplier again.
 */
package obp2.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.UncheckedIOException;

import org.junit.jupiter.api.Test;

class ExecutionTest {
    @Test
    void aFailingSupplierLeavesFailedUntilReset() {
        UncheckedIOException failure = new UncheckedIOException(new java.io.IOException("no model"));
        // A one-element array lets the lambda count supplier calls; the count must still be 0
        // after construction.
        int[] calls = {0};
        Execution execution = new Execution("failing", () -> {
            calls[0]++;
            throw failure;
        }, (relation, manager) -> null);
        assertEquals("initializing", execution.getDetails());
        assertEquals(0, calls[0]);

        execution.initialize();
        assertEquals(Execution.Status.FAILED, execution.status());
        assertSame(failure, execution.getException());
        assertEquals("Incomplete ", execution.getDetails());
        assertEquals(Execution.VerificationStatus.UNKNOWN, execution.verificationStatus());
        // On a failed execution, run gives null instead of something to wait on.
        assertNull(execution.run());

        execution.reset();
        assertEquals(Execution.Status.CREATED, execution.status());
        assertNull(execution.getException());
        execution.reset();
        assertEquals(Execution.Status.CREATED, execution.status());
        execution.initialize();
        assertEquals(2, calls[0]);
    }
}
