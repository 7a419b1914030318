/*
 * Picks a verifier from the language module registered for the model file's extension. It runs the
 * check to completion while the main thread waits, prints the details and verdict, and only then
 * starts JavaFX with the simulator showing that same Execution. The exit code is 1 on wrong
 * arguments and 2 when the check fails.
 */
package obp2.ui2;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import obp2.algorithms.verifiers.buchi.AcceptanceCycleVerifier;
import obp2.algorithms.verifiers.deadlock.DeadlockVerifier;
import obp2.core.execution.Execution;
import obp2.core.registry.LanguageModuleRegistry;
import obp2.runtime.core.ILanguagePlugin;
import obp2.ui2.simulation.ui.PlugSimulationUI;

/**
 * Checks a model (acceptance cycles for an omega-regular language, else deadlocks), prints the
 * verdict, then opens the simulator on the result.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: obp2.ui2.Main MODEL_FILE");
            System.exit(1);
        }
        Execution execution = check(Paths.get(args[0]), System.out);
        if (execution == null) System.exit(2);
        PlugSimulationUI ui = new PlugSimulationUI();
        ui.setExecution(execution);
        // Platform.startup starts the FX toolkit and runs the block on the FX thread, where the
        // Stage has to be created. The UI object itself was built earlier on the main thread.
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setTitle("OBP2 " + args[0]);
            stage.setScene(new Scene((Parent) ui.getMainComponent(), 1100, 700));
            stage.show();
        });
    }

    /**
     * Runs the check of the model to its end and prints its details and verdict; on a failure,
     * prints it and gives null.
     */
    static Execution check(Path model, PrintStream out) throws InterruptedException {
        ILanguagePlugin<?, ?, ?, ?> plugin;
        try {
            // A lookup that throws is printed and gives null, which main turns into exit code 2. A
            // lookup that returns null without throwing still goes on, with the deadlock verifier.
            plugin = LanguageModuleRegistry.getInstance().getModuleByExtension(model);
        } catch (RuntimeException e) {
            out.println(e);
            return null;
        }
        // The factory receives the relation and manager that the Execution builds. An unknown
        // plugin, or one that is not omega-regular, gets the deadlock verifier.
        Execution execution = new Execution(model.toString(), LanguageModuleRegistry.getLanguageModuleSupplier(model),
                plugin != null && plugin.isOmegaRegular()
                        ? (relation, manager) -> new AcceptanceCycleVerifier<>(relation, manager)
                        : (relation, manager) -> new DeadlockVerifier<>(relation, manager));
        execution.initialize();
        Thread thread = execution.run();
        // run() may return no thread; joining makes every result read below final.
        if (thread != null) thread.join();
        // A missing thread counts as a failure even without an exception, and then prints "Failed:
        // null".
        if (execution.getException() != null || thread == null) {
            out.println("Failed: " + execution.getException());
            return null;
        }
        out.println(execution.getDetails());
        // Prints the status, followed by the violation's name when there is one, for example
        // "VIOLATED deadlock".
        out.println(execution.verificationStatus()
                + (execution.getViolation() == null ? "" : " " + execution.getViolation().getName()));
        return execution;
    }
}
