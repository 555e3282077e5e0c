/*
 * Splits a flattened parallel plan into one DirectorWork copy per item and gathers the items'
 * outcomes. Each copy carries its own listener, which records success, error or cancel into state
 * shared by all items and then fires the done callback. Items report from executor threads, so the
 * shared fields are volatile or concurrent. Progress from all items is averaged before it is
 * passed to the parent listener. build must run before any item reports progress, because it sizes
 * the progress array.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class ParallelPlanPrep {
    private final static Logger log = Logger.getLogger(ParallelPlanPrep.class);
    /* for progress notification */
    private volatile float[] progs = null;
    private float oldProg = 0.0f;
    /* parallel results queue */
    private volatile ConcurrentLinkedQueue<DirectorExecutionResults> parResults = 
        new ConcurrentLinkedQueue<DirectorExecutionResults>();

    private volatile boolean canceled;
    private volatile Throwable error;
    
    public DirectorExecutionResults results() {
        return DirectorExecutionResults.aggregate(parResults);
    }
    
    public boolean isCanceled() {
        return canceled;
    }
    
    public boolean isError() {
        return error != null;
    }

    public Throwable error() {
        return error;
    }

    public Collection<DirectorWork> build(final DirectorWork runnerData,
                                          Collection<ExecutionPlan> plan, 
                                          final Function1Unit<Tuple2<ExecutionPlan, Integer>> doneSig) {
        progs = new float[plan.size()];
        List<DirectorWork> its = new ArrayList<DirectorWork>();
        int idx = 0;
        for (final ExecutionPlan e : plan) {
             final int fidx = idx;
             DirectorExecutionListener listener = new DirectorExecutionListener() {
                @Override
                public void onCancel() {
                    canceled = true;
                    doneSig.apply(new Tuple2<ExecutionPlan, Integer>(e, fidx));
                }

                @Override
                public void onError(Throwable cause) {
                    // A later error replaces an earlier one, so only the last failure reaches the
                    // runner.
                    error=cause;
                    doneSig.apply(new Tuple2<ExecutionPlan, Integer>(e, fidx));
                }

                @Override
                public void onSuccess(DirectorExecutionResults result) {
                    log.debug("Got parallel result: " + result);
                    parResults.add(result);
                    doneSig.apply(new Tuple2<ExecutionPlan, Integer>(e, fidx));
                }
                @Override
                public void onProgress(float progress) {
                    // Progress reports carry no completion signal; only success, error and cancel
                    // release the done callback.
                    progs[fidx] = progress;
                    notifyProgress(runnerData);
                }

                @Override
                public void onMessage(String moduleId, String entityId, Message message) {
                    // Messages bypass the item and go straight to the parent work's listener.
                    runnerData.getExecutionListener().onMessage(moduleId, entityId, message);
                }
            };
            // Item index i gets iteration number i out of the item count and the context path with
            // i appended, e.g. three items under p get p/0, p/1 and p/2.
            its.add(new DirectorWork.Builder(runnerData)
                        .setNumIteration(plan.size())
                        .setIterationNum(fidx)
                        .setExecutionListener(listener)
                        .setExecutionPlan(e)
                        .setContextPath(runnerData.getContextPath().appendPart(String.valueOf(idx)))
                        .build());
            idx++;
        }
        return its;
    }

    /*
     * average over parallel executions and notify client on progress.
     */
    private synchronized void notifyProgress(DirectorWork it) {
        // Example: four items at 0.5, 0.5, 0 and 0 sum to 1.0. If that is above the last reported
        // sum, the listener gets 1.0 / 4 = 0.25. The comparison uses sums, not averages.
        float sum = 0.0f;
        for (float f : progs) {
            sum += f;
        }
        // Only increases are reported, so a reported progress never decreases; the check and
        // report are synchronized across item threads.
        if (sum > oldProg) {
            oldProg = sum;
            it.getExecutionListener().onProgress(sum/progs.length);
        }
    }
}
