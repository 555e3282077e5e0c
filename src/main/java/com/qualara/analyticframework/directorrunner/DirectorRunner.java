/*
 * Runs a director's work through one or more iterations and turns each iteration's execution plan
 * into results. Each pass copies the original work with a new iteration number and context path.
 * It then swaps in input data named by the plan, either external data or results kept from earlier
 * iterations. Finally it dispatches on the plan type: parallel items go to the executor, delegate
 * plans go to a resolved director, and anything else goes to the caller's function. Iteration
 * results pass through the director's postAnalyze and are stored in a DirectorRunnerState shared
 * by all passes of one run, so later iterations can read earlier ones. Container output is merged
 * in and each result is closed before being returned.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorrunner.state.DirectorRunnerState;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Function0;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.futures.Futures;
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Responsible for runnning an iterative director.
 */
public class DirectorRunner {

    private final static Logger log = Logger.getLogger(DirectorRunner.class);

    /**
     * Executor running the parallel plan items.
     */
    protected ExecutorService ctx;

    /**
     * Submits parallel plan items to the executor.
     */
    private Futures futures;

    /**
     * Used to resolve delegate plans: it is passed to DelegatePlanResolver as its director
     * provider, so delegated directors are looked up through it.
     */
    private PluginProvider pluginProvider;

    /**
     * Volatile so a cancel from another thread is seen by the iteration loop. It is read only
     * after an iteration finishes, so the iteration in progress completes. Parallel items run with
     * the finish check disabled and never read it.
     */
    private volatile boolean canceled = false;

    /**
     * Constructs a DirectorRunner.
     *
     * @param ctx        an ExecutorService
     * @param pluginProvider  plugin provider to facilitate building and initializing directors.
     */
    public DirectorRunner(ExecutorService ctx, PluginProvider pluginProvider) {
        this.ctx = ctx;
        this.pluginProvider = pluginProvider;
        // Futures built on the same executor, so parallel plan items share the thread pool with
        // whatever else runs on ctx.
        this.futures = Futures.make(ctx);
    }

    /**
     * Cancel the overall execution: no further iterations of a running director are started.
     */
    public void cancel() {
        canceled = true;
    }

    public PluginProvider getPluginProvider() {
        return pluginProvider;
    }

    /**
     * Shuts down the executor.
     * Must be called after latest run.
     */
    public void shutDown() {
        // After shutdown the executor accepts no new tasks, so a later run whose plan is parallel
        // cannot submit its items.
        ctx.shutdown();
    }

    /**
     * Initialization happens at most once per work: an already initialized director is left alone,
     * otherwise the callback runs Initializer.initialize on this work.
     */
    private void initializeDirector(final DirectorWork iteration) {
        if (!iteration.isDirectorInitialized()) {
            iteration.initialize(new Function1<ExecutionDirector, Boolean>() {
                @Override
                public Boolean apply(ExecutionDirector arg) {
                    Initializer.initialize(iteration);
                    return true;
                }
            });
        }
    }

    /**
     * Runs the director of the given work. This is potentially iterative and may include parallel
     * or delegated steps; iterations repeat until an iterative director reports it is finished
     * or the runner is canceled.
     *
     * @param iteration     the work to run
     * @param f             a function `apply` representing a single director that may be in a plan
     * @return results      director results
     */
    public DirectorExecutionResults run(DirectorWork iteration, Function1<DirectorWork, DirectorExecutionResults> f) {
        return run(iteration, f, false);
    }

    /**
     * The do/while body always runs once. With ignoreFinishCheck true, as parallel items pass,
     * exactly one iteration runs. Otherwise a non-iterative director stops after one pass because
     * done returns true, and an iterative one repeats until it reports finished() or the runner is
     * canceled.
     */
    private DirectorExecutionResults run(
                final DirectorWork iteration,
                Function1<DirectorWork, DirectorExecutionResults> f, boolean ignoreFinishCheck) {
        DirectorRunnerState runnerState = new DirectorRunnerState();

        initializeDirector(iteration);

        DirectorExecutionResults results = null;

        do {
            // Each pass copies the original work, not the previous pass, so context paths are
            // siblings: a base path p yields p/0, p/1, p/2 rather than p/0/1.
            DirectorWork it = decorateIteration(iteration, runnerState);
            ExecutionPlan itExecPlan = it.getExecutionPlan();
            ExecutionDirector dir = it.getDirector();
            DirectorDescriptor descriptor = dir.getDescriptor();
            log.debug("Exec iteration " + it.iterationNum() + " : " + itExecPlan + ", " +
                    descriptor.getModuleId() + ":" + descriptor.getDirectorId());
            // runnerState is shared across passes, which is what lets an IterationSource in a
            // later plan read results stored by an earlier pass.
            results = runExecutionPlan(it, runnerState, f);
            // The counter is incremented only after runExecutionPlan stored results under the
            // current count, so pass 0's results are kept under key 0.
            runnerState.incrementIterationCount();
        } while (!ignoreFinishCheck && !canceled && !done(iteration.getDirector()));

        return results;
    }



    /**
     * The iteration number is the current count and the total is the director's iteration hint,
     * which is 1 for non-iterative directors.
     */
    private DirectorWork decorateIteration(DirectorWork it, DirectorRunnerState runnerState) {
        final int finalCount = runnerState.getIterationCount();
        int maxIterations = maxIterations(it.getDirector());
        log.debug("Running iteration " + runnerState.getIterationCount() + " / " + maxIterations);
        return new DirectorWork.Builder(it)
                        .setIterationNum(finalCount)
                        .setNumIteration(maxIterations)
                        .setContextPath(it.getContextPath().appendPart(String.valueOf(finalCount)))
                        .build();
    }

    private DirectorExecutionResults runExecutionPlan(DirectorWork it,
                        DirectorRunnerState runnerState,
                        final Function1<DirectorWork, DirectorExecutionResults> f) {

        ExecutionPlan p = it.getExecutionPlan();
        ExecutionDirector director = it.getDirector();
        DirectorExecutionResults results = null;

        DirectorWork toRun = it;
        // Only plans carrying the IterationDataPointer mixin can replace the work's data; for
        // other plans, or when readDataFromInputs returns null, toRun stays the decorated work.
        if (p  instanceof IterationDataPointer) {
            IterationDataPointer idp = (IterationDataPointer) p;
            IterationDataPointer.Source[] inputs = idp.readDataFromInputs();
            if (inputs != null) {
                DataModel inputDM = toRun.getInputDataModel();
                List<DirectorExecutionResults> directorInputs = new ArrayList<DirectorExecutionResults>();
                // Sources that resolve to nothing are skipped silently. Each found source is
                // appended to the inputs, and the input data model is taken from its first DATA
                // result, so the last found source decides the model. For example, with sources
                // external "a" then iteration 0, both found, the data is the aggregate of both and
                // the model comes from iteration 0's results, falling back to the work's own model
                // if those hold no DATA result.
                for (IterationDataPointer.Source s : inputs) {
                    if (s instanceof  IterationDataPointer.ExternalSource) {
                        // check external input data
                        IterationDataPointer.ExternalSource es = (IterationDataPointer.ExternalSource) s;
                        String dataSourceName = es.get();
                        DirectorExecutionResults data = toRun.dataByName(dataSourceName);
                        if (data != null) {
                            inputDM = dmFromResults(data);
                            inputDM = inputDM == null ? toRun.getInputDataModel() : inputDM;
                            directorInputs.add(data);
                        }
                    } else if (s instanceof IterationDataPointer.IterationSource) {
                        // check internal parallel data from previous iteration
                        IterationDataPointer.IterationSource is = (IterationDataPointer.IterationSource) s;
                        int iterationNum = is.get();
                        DirectorExecutionResults iterationResults = runnerState.getIterationResults(iterationNum);
                        if (iterationResults != null) {
                            inputDM = dmFromResults(iterationResults);
                            inputDM = inputDM == null ? toRun.getInputDataModel() : inputDM;
                            for (DirectorExecutionResults.Result r : iterationResults) {
                                // Tags each stored result of that earlier iteration with its
                                // iteration number; the stored objects themselves are changed.
                                r.setIteration(iterationNum);
                            }
                            directorInputs.add(iterationResults);
                        }
                    }
                }

                // Once the plan names inputs, the work's data is replaced even if no source was
                // found, in which case it becomes the aggregate of an empty list.
                toRun = new DirectorWork.Builder(toRun)
                        .setData(DirectorExecutionResults.aggregate(directorInputs))
                        .setInputDataModel(inputDM)
                        .build();
            }
        }
        if (p instanceof ParallelExecutionPlan) {
            log.debug("$$ Director " + director + " run execution plan as parallel plan " + p);
            results = runParallelPlan(toRun, f);
        } else if ( p instanceof DelegateExecutionPlan) {
            log.debug("$$ Director " + director + " run delegate execution with plan " + p);
            results = runDelegateExecutionPlan(toRun, f);
        } else {
            log.debug("$$ Director " + director + " run execution with plan " + p);
            results = f.apply(toRun);
        }
        // postAnalyze runs before storing, so later IterationSource lookups see post-analyzed
        // results but not the container results added next.
        results = director.postAnalyze(results);
        runnerState.putIterationResults(runnerState.getIterationCount(), results);
        results = postProcessExecutionDirector(director, results);
        // Post-processing always returns a non-null DirectorExecutionResults, so this loop never
        // sees null; every result is closed before being handed back.
        for (final DirectorExecutionResults.Result result : results) {
            IOUtils.close(result);
        }
        log.debug("$$ Director " + director + " done execution plan " + p);
        return results;
    }

    /**
     * Returns the data model of the first DATA result's record channel, or null when there is no
     * DATA result or the iterator is null.
     */
    private DataModel dmFromResults(DirectorExecutionResults data) {
        Iterator<DirectorExecutionResults.Result> it = data.iterator();
        while (it != null && it.hasNext()) {
            DirectorExecutionResults.Result res = it.next();
            if(res.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                return res.asRecordChannel().getDataModel();
            }
        }
        return null;
    }

    /**
     * Only a ContainerProducerDirector with a non-null channel adds output: its containers are
     * collected into one ContainersResult named after the channel and merged into the results, or
     * become the sole result when results is null. In every other case results are wrapped in a
     * new DirectorExecutionResults, which is empty when results is null.
     */
    private DirectorExecutionResults postProcessExecutionDirector(ExecutionDirector director,
                                    DirectorExecutionResults results) {
        if (director instanceof ContainerProducerDirector) {
            ContainerProducerDirector containerproducerDir = (ContainerProducerDirector) director;
            ContainerChannel channel = containerproducerDir.getContainerChannel();
            List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
            if (channel != null) {
                ContainerIterator it = channel.getContainerIterator();

                while (it.hasNext()) {
                    ReadableContainer oContainer = it.next();
                    if (log.isDebugEnabled()) {
                        // for debug read container during post process
                        // - do not open for non debug purposes it may be opened and closed within channel.
                        oContainer.open();
                        log.debug("Container: " + oContainer.getName());
                        IOUtils.close(oContainer);
                    }
                    outputContainers.add(oContainer);
                }
                ContainersResult containerResults = new ContainersResult(channel.getName(), outputContainers);

                results = results != null ? addContainerResults(results, containerResults) :
                    new DirectorExecutionResults(containerResults);
                return results;
            }
        }
        return results != null ? new DirectorExecutionResults(results) : new DirectorExecutionResults();
    }

    /**
     * The new container result comes first, followed by the existing results in order. Any earlier
     * container result with the same channel name is dropped and logged; null entries are kept.
     * For example, [DATA, CONTAINER out] merged with a new out gives [new out, DATA].
     */
    private DirectorExecutionResults addContainerResults(DirectorExecutionResults results,
                                                         ContainersResult containerResults) {
        List<DirectorExecutionResults.Result> ret = new ArrayList<DirectorExecutionResults.Result>();
        Iterator<DirectorExecutionResults.Result> it = results.iterator();
        ret.add(containerResults);
        while (it.hasNext()) {
            DirectorExecutionResults.Result r = it.next();
            if (r != null && r.getType().equals(DirectorExecutionResults.Result.ResultType.CONTAINER)) {
                ContainerChannel rc = r.asContainerChannel();
                if (! rc.getName().equals(containerResults.asContainerChannel().getName())) {
                    ret.add(r);
                } else {
                    log.warn("Container result overwrite " + rc.getName());
                }
            } else {
                ret.add(r);
            }
        }
        return new DirectorExecutionResults(ret);
    }

    /**
     * Depth-first, order preserving: P(a, P(b, c), d) becomes [a, b, c, d]. Delegate and plain
     * plans stay as leaves.
     */
    private static Collection<ExecutionPlan> flatten(ParallelExecutionPlan p) {
        List<ExecutionPlan> l = new ArrayList<ExecutionPlan>();
        for (ExecutionPlan e : p.plans()) {
            if (e instanceof ParallelExecutionPlan) {
                l.addAll(flatten((ParallelExecutionPlan) e));
            } else {
                l.add(e);
            }
        }
        return l;
    }

    /**
     * The latch is sized to the flattened item count, and every item's listener counts it down
     * once on success, error or cancel. An empty plan gives a zero latch, so the wait returns at
     * once with an empty aggregate.
     */
    private DirectorExecutionResults runParallelPlan(final DirectorWork it,
                                                     final Function1<DirectorWork, DirectorExecutionResults> f) {

        ParallelExecutionPlan par = (ParallelExecutionPlan) it.getExecutionPlan();
        final ParallelPlanPrep prep = new ParallelPlanPrep();
        DirectorExecutionResults results = null;

        Collection<ExecutionPlan> parallelPlans = flatten(par);
        final int size = parallelPlans.size();
        log.info("Parallel plan size " + size);
        final CountDownLatch latch = new CountDownLatch(size);

        Collection<DirectorWork> built = prep.build(it, parallelPlans,
            new Function1Unit<Tuple2<ExecutionPlan,Integer>>() {
                @Override
                public void apply(Tuple2<ExecutionPlan, Integer> tpl) {
                    latch.countDown();
                    log.info("Parallel plan item " + tpl._1() + " finished for execution plan "
                                    + tpl._2() + ". Notification received. Remained: " + latch.getCount());
                }
            });

        for (final DirectorWork i : built) {
            futures.future(new Function0<Void>() {
                @Override
                public Void apply() {
                    log.info("Run a new iteration from parallel plan. It num: : " + i.iterationNum() + " from max iterations : " +
                                    i.numIterations());
                    try {
                        // Each item runs exactly one iteration of its own copy of the work. Its
                        // listener is the one ParallelPlanPrep attached, so success or failure
                        // both reach prep and release one latch count.
                        DirectorExecutionResults itrerationResults = run(i, f, true);
                        i.getExecutionListener().onSuccess(itrerationResults);
                    } catch (Exception e) {
                        log.info("Iteration " + i.iterationNum() + " failed with  ", e);
                        i.getExecutionListener().onError(e);
                        return null;
                    } finally {
                        log.info("Exit apply iteration from parralel plan. It num: : " + i.iterationNum() +
                                        " from max iterations : " + i.numIterations() + " Remained: " + latch.getCount());
                    }
                    return null;
                }
            });
        }

        // An interrupt ends the wait early; the interrupt flag is restored and the run fails
        // instead of reading results before all items finish.
        await(latch);
        log.debug("$$ Done waiting latch ");
        // all execution plan items were processed here; collect results to be top level result.
        if (prep.isCanceled()) {
            it.getExecutionListener().onCancel();
        } else if (prep.isError()) {
            Throwable t = prep.error();
            if ( t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } else {
            results = prep.results();
        }
        return results;
    }

    /**
     * Runs the delegated work through the full iteration loop with finish checks. Any exception,
     * including one from resolving or running it, is logged and yields null, which then goes to
     * the outer director's postAnalyze.
     */
    private DirectorExecutionResults runDelegateExecutionPlan(final DirectorWork di,
                    final Function1<DirectorWork, DirectorExecutionResults> f) {

        DelegateExecutionPlan deleg = (DelegateExecutionPlan) di.getExecutionPlan();
        DirectorWork delegateIteration = new DelegatePlanResolver(pluginProvider).resolveDelegate(di, deleg);
        DirectorExecutionResults results = null;
        try {
            results = run(delegateIteration, f);
        } catch (Exception e) {
            log.error("RuntimeException on running iteration " + di.iterationNum(), e);
        } finally {
            log.info("Exit apply iteration from delegate plan.");
        }
        return results;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }


    // given an iterative director check maximum iterations on that director instance.
    private static int maxIterations(ExecutionDirector director) {
        return isIterative(director) ? ((IterativeExecutionDirector)  director).getNumIterationsHint() : 1;
    }

    private static boolean isIterative(ExecutionDirector dir) {
        return dir instanceof IterativeExecutionDirector;
    }

    /**
     * Non-iterative directors count as done after their first pass, which limits them to a single
     * iteration.
     */
    private static boolean done(ExecutionDirector director) {
        return isIterative(director) ? ((IterativeExecutionDirector) director).finished() : true;
    }
}
