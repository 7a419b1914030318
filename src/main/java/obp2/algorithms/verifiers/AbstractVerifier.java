/*
 * Base for the explorers that walk a transition relation and store what they reach in a state
 * space manager. A subclass implements execute: it calls successors to fire every fireable of a
 * configuration, then addInitial and addTransition to store the results. Those two helpers keep
 * the configuration count in step with the manager's answers, and successors keeps the step count.
 * Subclasses poll the monitor between steps and report results through the announcer.
 */
package obp2.algorithms.verifiers;

import announce4j.Announcer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.IStateSpaceManager;
import obp2.core.execution.ExecutionMonitor;
import obp2.core.execution.IExecutionController;
import obp2.core.execution.IExecutionMonitor;
import obp2.runtime.core.ITransitionRelation;

import plug.utils.Pair;

/**
 * What the verifiers share: the relation they explore, the manager they store it in, the monitor
 * they poll, the announcer they report on, and their counts.
 */
public abstract class AbstractVerifier<C extends IConfiguration, A> implements IExecutionController<C, A> {
    protected final Announcer announcer = new Announcer();
    protected final ITransitionRelation<C, A, Object> runtime;
    protected final IStateSpaceManager<C, A, Object> stateSpaceManager;
    /**
     * Made here, so each verifier has its own; whoever drives the run reaches it through
     * getMonitor to pause or stop it.
     */
    protected final IExecutionMonitor monitor = new ExecutionMonitor();
    /**
     * Both counts start at zero and only grow; volatile makes a reader on another thread see the
     * latest value written.
     */
    private volatile BigInteger configurationCount = BigInteger.ZERO;
    private volatile BigInteger stepCount = BigInteger.ZERO;

    protected AbstractVerifier(ITransitionRelation<C, A, Object> runtime, IStateSpaceManager<C, A, Object> stateSpaceManager) {
        this.runtime = runtime;
        this.stateSpaceManager = stateSpaceManager;
    }

    /**
     * Records an initial configuration; true (and counted) when it is new.
     */
    protected boolean addInitial(C configuration) {
        // A configuration the manager already knew is neither counted nor reported as new, so the
        // count equals the distinct configurations stored through these helpers.
        if (!stateSpaceManager.addInitialConfiguration(configuration)) return false;
        configurationCount = configurationCount.add(BigInteger.ONE);
        return true;
    }

    /**
     * Records a transition; true (and its target counted) when the target is new.
     */
    protected boolean addTransition(C source, A action, C target) {
        // The manager gets every transition, but only a new target is counted: edges a to b, then
        // c to b, count b once.
        if (!stateSpaceManager.addTransition(source, action, target)) return false;
        configurationCount = configurationCount.add(BigInteger.ONE);
        return true;
    }

    /**
     * Fires every fireable of the source; a firing with no target (a blocked one) is left out.
     */
    protected List<Pair<A, C>> successors(C source) {
        List<Pair<A, C>> successors = new ArrayList<>();
        for (A action : runtime.fireableTransitionsFrom(source)) {
            IFiredTransition<C, A, Object> fired = runtime.fireOneTransition(source, action);
            // A null firing is treated as blocked: it is skipped and not counted as a step.
            if (fired == null) continue;
            // One step is counted per firing, not per target, so a firing with two targets adds
            // one step but two pairs.
            stepCount = stepCount.add(BigInteger.ONE);
            for (C target : fired.getTargets()) successors.add(new Pair<>(action, target));
        }
        return successors;
    }

    @Override
    public Announcer getAnnouncer() {
        return announcer;
    }

    @Override
    public IStateSpaceManager<C, A, Object> getStateSpaceManager() {
        return stateSpaceManager;
    }

    @Override
    public ITransitionRelation<C, A, Object> getRuntime() {
        return runtime;
    }

    @Override
    public IExecutionMonitor getMonitor() {
        return monitor;
    }

    @Override
    public BigInteger configurationCount() {
        return configurationCount;
    }

    @Override
    public BigInteger stepCount() {
        return stepCount;
    }
}
