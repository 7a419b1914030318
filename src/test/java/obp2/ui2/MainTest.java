/*
 * Runs Main.check on the requests model and checks its last two output lines: the verdict and the
 * run statistics.
 */
package obp2.ui2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MainTest {
    @Test
    void theVerdictOfRequestsIsADeadlock() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.check(Paths.get("examples", "requests.kripke"), new PrintStream(out, true));
        // \R matches any line break, so platform line endings do not matter.
        String[] lines = out.toString().split("\\R");
        assertEquals("VIOLATED deadlock", lines[lines.length - 1]);
        assertEquals(true, lines[lines.length - 2].matches("Finished 4 configurations 4 transitions in \\d+ ms"), lines[lines.length - 2]);
    }
}
