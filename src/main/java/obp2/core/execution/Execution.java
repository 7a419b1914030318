/*
 * Runs one model exploration on a background thread and tracks its lifecycle through Status.
 * initialize() gets a fresh language module from the supplier, builds a state space manager with
 * the chosen transition storage, and asks the ControllerProviderFunction for a controller. run()
 * then starts runnerThread, which registers event handlers on the controller's announcer and calls
 * execute(). Those handlers turn end, violation and final-state events into a FINISHED status, an
 * end time, a recorded violation and trace store contents. Accessors and control methods lock the
 * instance, as the handlers do, and reset() or hardReset() return it to CREATED.
 */
package obp2.core.execution;

import announce4j.Announcer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import obp2.algorithms.verifiers.deadlock.FinalStateDetected;
import obp2.core.IConfiguration;
import obp2.core.IGraphAccess;
import obp2.core.IStateSpaceManager;
import obp2.events.ExecutionEndedEvent;
import obp2.events.PropertyEvent;
import obp2.runtime.core.ILanguageModule;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.ITreeProjector;
import obp2.simulation.trace_storage.TraceStore;
import obp2.statespace.SimpleStateSpaceManager;
import obp2.statespace.graph.FullTransitionStorage;
import obp2.statespace.graph.ParentTransitionStorage;

import plug.utils.graph.algorithms.DijkstraShortestPath;

public class Execution implements AutoCloseable {

    /**
     * Chooses which storage initialize() configures on the state space manager; NONE matches no
     * switch case and keeps the manager's default, and only FULL and PARENT let the final-state
     * handler rebuild a counterexample path.
     */
    public enum TransitionStorageType {
        NONE,
        COUNTING,
        PARENT,
        FULL
    }

    public enum Status {
        CREATED,
        INITIALIZED,
        RUNNING,
        PAUSED,
        STOPPED,  // set when the execution was asked to stop
        FINISHED, // set when end of execution is reached
        FAILED    // set when an exception occurred
    }

    public enum VerificationStatus {
        SATISFIED,
        VIOLATED,
        UNKNOWN
    }

    public enum CompletenessStatus {
        /**
         * The result (if available) is *definitive*.<p>
         * -> obtained State Space can be analyzed <br>
         * </p>
         */
        COMPLETE,
        /**
         * The result (if available) is *incomplete*.<p>
         * -> obtained State Space can lead to wrong results <br>
         * </p>
         */
        INCOMPLETE
    }

    /**
     * Written both by the control methods and by handlers on the runner thread; status() reads it
     * under the instance lock.
     */
    public Status status = Status.CREATED;

    protected final String name;

    /**
     * Called on every initialize(), so each attempt after a reset or a failure works with a newly
     * supplied module.
     */
    Supplier<ILanguageModule> moduleSupplier;
    ControllerProviderFunction controllerProvider;

    ITransitionRelation transitionRelation;
    ITreeProjector runtimeView;
    IExecutionController controller;
    TransitionStorageType transitionStorageType;

    /**
     * Replaced by a new empty store on reset() and hardReset(), so a caller holding the old
     * reference keeps the previous run's trace.
     */
    public TraceStore traceStore = new TraceStore();

    protected Thread thread;
    /**
     * Holds the Throwable from a failed initialize(), run() or controller.execute(); the reset
     * methods clear it.
     */
    Throwable exception;
    /**
     * Set only by the PropertyEvent handler when a property is not verified; while it is non-null,
     * a FINISHED execution reports VIOLATED.
     */
    PropertyEvent violation;

    public Execution(String name, Supplier<ILanguageModule> moduleSupplier, ControllerProviderFunction controllerProvider) {
        // Defaults to PARENT storage, which still lets a deadlock trace be rebuilt by walking
        // parent links.
        this(name, moduleSupplier, controllerProvider,TransitionStorageType.PARENT);
    }

    public Execution(String name, Supplier<ILanguageModule> moduleSupplier, ControllerProviderFunction controllerProvider,TransitionStorageType transitionStorageType) {
        this.name = name;
        this.moduleSupplier = moduleSupplier;
        this.controllerProvider = controllerProvider;
        this.transitionStorageType = transitionStorageType;
    }

    @Override public synchronized void close() throws Exception {
        if (transitionRelation != null) transitionRelation.getModule().close();
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized Status status() {
        return status;
    }

    public synchronized PropertyEvent getViolation() {
        return violation;
    }

    public synchronized Throwable getException() {
        return exception;
    }


    /**
     * initialize() returns at once unless the status is CREATED or FAILED, so during or after a
     * run this returns the existing relation.
     */
    public ITransitionRelation getTransitionRelation() {
        if (status != Status.INITIALIZED) initialize();
        return transitionRelation;
    }

    public synchronized ITreeProjector getRuntimeView() {
        if (status != Status.INITIALIZED) initialize();
        return runtimeView;
    }

    protected long loadingTime = 0;
    @SuppressWarnings("unchecked")
    public synchronized void initialize() {
        // Only a fresh or failed execution loads; once INITIALIZED or later, a call does nothing.
        if (!(status == Status.CREATED || status == Status.FAILED)) return;
        try {
            long startLoading = System.currentTimeMillis();
            // A module left open by a failed attempt is closed before a new one is loaded.
            if (status == Status.FAILED && transitionRelation != null) transitionRelation.getModule().close();
            // Any Throwable from here on, including one from the supplier or the controller
            // provider, is stored in exception and leaves the status FAILED.
            ILanguageModule<?, ?, ?> languageModule = moduleSupplier.get();
            transitionRelation = languageModule.getTransitionRelation();
            runtimeView = languageModule.getTreeProjector();

            SimpleStateSpaceManager manager = new SimpleStateSpaceManager();
            switch (transitionStorageType){
                case FULL: manager.fullTransitionStorage();
                    break;
                case PARENT: manager.parentTransitionStorage();
                    break;
                case COUNTING: manager.countingTransitionStorage();
                    break;
            }

            controller = controllerProvider.createController(transitionRelation, manager);
            // Covers module loading plus controller creation; if this attempt throws, the value
            // from an earlier attempt is kept.
            loadingTime = System.currentTimeMillis() - startLoading;
        } catch (Throwable e) {
            exception = e;
            status = Status.FAILED;
            return;
        }

        // A null relation or controller fails the attempt without recording an exception.
        if (transitionRelation == null || controller == null) {
            status = Status.FAILED;
        } else {
            status = Status.INITIALIZED;
        }
    }

    /**
     * Returns the started thread, or null when the execution is not INITIALIZED or the thread
     * could not start.
     */
    public synchronized Thread run() {
        if (status != Status.INITIALIZED) return null;
        try {
            thread = new Thread(this::runnerThread);
            status = Status.RUNNING;
            thread.start();
        } catch (Throwable e) {
            exception = e;
            // After a failed start the module is closed; an error while closing is only printed,
            // and the status still becomes FAILED.
            if (transitionRelation != null) try {
                transitionRelation.getModule().close();
            } catch (Exception ee){
                ee.printStackTrace();
            }
            status = Status.FAILED;
            return null;
        }
        return thread;
    }

    /**
     * pause, resume and stop only signal the controller's monitor and record the new status; each
     * does nothing outside its expected source status, for example resume() acts only from PAUSED.
     */
    public synchronized void pause() {
        if (status != Status.RUNNING) return;
        controller.getMonitor().pause();
        status = Status.PAUSED;
    }

    public synchronized void resume() {
        if (status != Status.PAUSED) return;
        controller.getMonitor().resume();
        status = Status.RUNNING;
    }

    public synchronized void stop() {
        if (status != Status.PAUSED && status != Status.RUNNING) return;
        controller.getMonitor().hasToFinish();
        status = Status.STOPPED;
    }

    /**
     * Allowed only from STOPPED, FAILED or FINISHED, so a running exploration must be stopped
     * first; if closing the module throws, the execution becomes FAILED and nothing else is
     * cleared.
     */
    public synchronized void reset() {
        if (status != Status.STOPPED && status != Status.FAILED && status != Status.FINISHED) return;
        if (transitionRelation != null) {
            try {
                transitionRelation.getModule().close();
            } catch (Exception e) {
                exception = e;
                status = Status.FAILED;
                return;
            }
        }
        // Drops the run results so statistics read zero and the next initialize() builds a new
        // controller; transitionRelation is left in place for that call to replace.
        controller = null;
        traceStore = new TraceStore();
        endTime = 0;
        startTime = 0;
        exception = null;
        violation = null;
        thread = null;
        acceptAllSet.clear();
        checkAcceptAll = true;
        status = Status.CREATED;
    }

    /**
     * Unlike reset(), this works from any status. It first asks a live controller to finish, then
     * closes the module; a Throwable along the way leaves the execution FAILED with the remaining
     * fields unchanged.
     */
    public synchronized void hardReset() {
        try {
            if (controller != null) controller.getMonitor().hasToFinish();
            if (transitionRelation != null) transitionRelation.getModule().close();
            controller = null;
            traceStore = new TraceStore();
            endTime = 0;
            startTime = 0;
            exception = null;
            violation = null;
            thread = null;
            acceptAllSet.clear();
            checkAcceptAll = true;
        } catch (Throwable e) {
            exception = e;
            status = Status.FAILED;
            return;
        }
        status = Status.CREATED;
    }

    /** Workaround to obtain a correct counterexample for Kripke-Buchi configurations */
    boolean firstAcceptAllOK = false;
    Set<Object> acceptAllSet = new HashSet<>();
    boolean checkAcceptAll = true;
    /**
     * Filter over a counterexample. For a KripkeBuchiConfiguration it calls the plugin's static
     * isInAcceptAll through reflection, passing the module and acceptAllSet. Configurations
     * outside accept-all are kept, the first one inside is kept, and later ones are dropped: a
     * trace A, X1, X2 with X1 and X2 inside keeps A and X1.
     */
    boolean notInAcceptAll(Object c){
        if (!checkAcceptAll) return true;
        if(c.getClass().getCanonicalName().equals("obp2.language.buchikripke.runtime.KripkeBuchiConfiguration")){
            try {
                Class kripkeBuchiPluginClass = Class.forName("obp2.language.buchikripke.runtime.KripkeBuchiPlugin");
                Method isInAcceptAllMethod = kripkeBuchiPluginClass.getMethod("isInAcceptAll",Object.class, Object.class, Set.class);
                boolean isInAcceptAll = (boolean) isInAcceptAllMethod.invoke(null, c, transitionRelation.getModule(), acceptAllSet);
                // A set that is still empty after the call turns checking off until the next
                // reset.
                if (acceptAllSet.isEmpty()) {
                    checkAcceptAll = false;
                    return true;
                }
                if (!isInAcceptAll)
                    return true;
                else {
                    // The PropertyEvent handler clears firstAcceptAllOK before each filtering
                    // pass, so only the first accept-all configuration of that pass survives.
                    if (firstAcceptAllOK)
                        return false;
                    firstAcceptAllOK = true;
                    return true;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
                // If the plugin class or method cannot be reached or the call throws, checking is
                // switched off and every configuration is kept.
                checkAcceptAll = false;
                return true;
            }
        }
        return true;
    }

    void runnerThread() {
        // Handlers are registered before execute() starts, so no event from the exploration is
        // missed.
        Announcer announcer = controller.getAnnouncer();

        // The handlers run on this thread and take the lock the accessors and stop() take.
        //  Execution ended when there is no more configurations
        announcer.when(ExecutionEndedEvent.class, (sender, event) -> {
            synchronized (this) {
                endTime = System.currentTimeMillis();
                status = Status.FINISHED;
                traceStore.noCounterExample();
            }
        });

        //  Execution ended when property is violated
        announcer.when(PropertyEvent.class, (sender, event) -> {
            // Only a property that is not verified ends the run here; verified events are ignored.
            // The counterexample, filtered by notInAcceptAll, is stored with the transition
            // relation supplying the transition between each source and target.
            if (!event.isVerified()) synchronized (this) {
                controller.getMonitor().hasToFinish();
                violation = event;
                endTime = System.currentTimeMillis();
                status = Status.FINISHED;
                // Reinitialize the flag for the next check
                firstAcceptAllOK = false;
                traceStore.addSteps(Collections.emptyList(), event.getCounterExample().stream()
                        .filter(this::notInAcceptAll).collect(Collectors.toList()),
                        transitionRelation::transitionFromSourceToTarget);
                traceStore.setHasCounterExample();
            }
        });

        //  Execution ended when there is no more transitions
        announcer.when(FinalStateDetected.class, (sender, event) -> {
            // A configuration with no outgoing transitions stops the exploration, and the path
            // that leads to it becomes a deadlock counterexample.
            controller.getMonitor().hasToFinish();
            endTime = System.currentTimeMillis();
            SimpleStateSpaceManager stateSpaceManager = (SimpleStateSpaceManager) controller.getStateSpaceManager();
            // Stays null for NONE or COUNTING storage, so the deadlock is reported without a path.
            List<IConfiguration> counterExample = null;
            if( stateSpaceManager.transitionStorage instanceof FullTransitionStorage) {
                // With full storage, this computes the shortest path from the initial
                // configurations to the final state over the stored graph.
                counterExample = new DijkstraShortestPath().getShortestPath(stateSpaceManager.getGraphView(),
                        stateSpaceManager.initialConfigurations(),
                        event.getFinalState());
            }
            else if (stateSpaceManager.transitionStorage instanceof ParentTransitionStorage){
                counterExample = new ArrayList<>();
                counterExample.add(event.getFinalState());
                IGraphAccess<IConfiguration, Object, Object> graph = stateSpaceManager.getGraphView();
                IConfiguration parent;
                for(IConfiguration current = event.getFinalState();
                    current != null && !stateSpaceManager.initialConfigurations().contains(current);
                    current = parent){
                    parent = graph.getParent(current);
                    if (parent != null) counterExample.add(parent);
                }
                Collections.reverse(counterExample);
            }

            // Announced on the same announcer, so the PropertyEvent handler above records it as
            // the violation and sets FINISHED.
            PropertyEvent deadlock = new PropertyEvent(controller, false, "deadlock", counterExample);
            controller.getAnnouncer().announce(deadlock);
        });

        try {
            // Start exploration
            synchronized (this) {
                startTime = System.currentTimeMillis();
            }
            controller.execute();
        } catch (Throwable e) {
            // A controller failure ends the run as FAILED with an end time, so getElapsedTime()
            // stops growing.
            synchronized (this) {
                exception = e;
                endTime = System.currentTimeMillis();
                status = Status.FAILED;
            }
        }
    }

    //  Time stamps
    protected long startTime = 0, endTime = 0;



    //  Statistics

    public synchronized long getElapsedTime() {
        // startTime 0 means the run has not started, and endTime 0 means it is still going; a
        // start of 1000 and an end of 1500 give 500 ms.
        if (startTime == 0) return 0;
        if (endTime == 0) return System.currentTimeMillis() - startTime;
        return endTime - startTime;
    }
    public synchronized long getLoadingTime() {
        return loadingTime;
    }

    public synchronized BigInteger configurationCount() {
        if (controller == null) return BigInteger.ZERO;
        return controller.configurationCount();
    }

    public synchronized BigInteger stepCount() {
        if (controller == null) return BigInteger.ZERO;
        return controller.stepCount();
    }

    /**
     * A FINISHED run with 10 configurations, 0 steps and 5 ms gives "Finished 10 configurations in
     * 5 ms". RUNNING and PAUSED get no prefix, and a zero configuration count returns only the
     * prefix.
     */
    public synchronized String getDetails() {

        if(status == Status.CREATED) return "initializing";
        if(status == Status.INITIALIZED) return "no results";

        StringBuilder result =  new StringBuilder();
        if(status == Status.FAILED || status == Status.STOPPED) result.append("Incomplete ");
        if(status == Status.FINISHED) result.append("Finished ");

        BigInteger size = configurationCount();

        if(size.equals(BigInteger.ZERO)) return result.toString();


        result.append(size + " configurations ");
        BigInteger stepCount = stepCount();
        if(!stepCount.equals(BigInteger.ZERO)) result.append( stepCount+ " transitions ");
        result.append( "in " + getElapsedTime() + " ms");

        return result.toString();
    }

    public synchronized VerificationStatus verificationStatus() {
        // Any status other than FINISHED, including STOPPED, gives UNKNOWN; a deadlock counts as a
        // violation because it arrives as a PropertyEvent.
        if(status != Status.FINISHED) return VerificationStatus.UNKNOWN;
        if(violation == null) return VerificationStatus.SATISFIED;
        return VerificationStatus.VIOLATED;
    }

    public synchronized CompletenessStatus resultStatus() {
        if(status == Status.FINISHED) return CompletenessStatus.COMPLETE;
        return CompletenessStatus.INCOMPLETE;
    }

    public synchronized IGraphAccess getGraphView(){
        // Null before initialize() or after a reset, when there is no controller.
        if(controller == null || controller.getStateSpaceManager() == null) return null;
        return controller.getStateSpaceManager().getGraphView();
    }

}
