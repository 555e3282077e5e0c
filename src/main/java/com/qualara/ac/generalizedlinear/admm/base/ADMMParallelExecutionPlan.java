package com.qualara.ac.generalizedlinear.admm.base;

import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

/**
 * ADMM's parallel execution plan
 * 
 *
 */
public class ADMMParallelExecutionPlan extends ParallelExecutionPlan implements IterationDataPointer {

    boolean tgtIsCat = false;
    boolean useSample = false;
    boolean hasCaseCount = false;
    
    /**
     * Creates a parallel plan over the given child plans.
     * 
     * @param plans
     *            A list of child plans
     * @param tgtIsCat target is categorical
     */
    public ADMMParallelExecutionPlan(Iterable<ExecutionPlan> plans, boolean tgtIsCat, boolean useSample, boolean hasCaseCount) {
        super(plans);
        this.tgtIsCat = tgtIsCat;
        this.useSample = useSample;
        this.hasCaseCount = hasCaseCount;
    }

    /**
     * 
     * @return data sources to read from inputs, or null when no sample is used
     */
    public Source[] readDataFromInputs() {
    	if(useSample){
    		Source[] res = new Source[1];
    		if(tgtIsCat){
    			res[0] =  (Source) new IterationSource() {
    				public int get() {
    					return 1;
    				};//sample position
    			};
    		}else{
    			res[0] = (Source) new IterationSource() {
    				public int get() {
    					return hasCaseCount ? 0 : 1;
    				};//sample position
    			};
    		}
    		return res;
    	}
        // Without sampling, no input sources are overridden.
        return null;
    }
}
