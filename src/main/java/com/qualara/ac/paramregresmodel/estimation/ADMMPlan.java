package com.qualara.ac.paramregresmodel.estimation;

import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

import java.util.List;

public class ADMMPlan extends ParallelExecutionPlan implements IterationDataPointer
{
	private boolean isOrigData=false;
	
	/**
	 * ADMMPlan
	 * @param exePlanList
	 * @param isOrigData
	 */
	public ADMMPlan(List<ExecutionPlan> exePlanList, boolean isOrigData){
		super(exePlanList);
		this.isOrigData = isOrigData;
	}

	@Override
	public Source[] readDataFromInputs() {
		//when not using the original data, read from iteration source 1 instead of item 0
		if(!isOrigData){
			Source[] res = new Source[1];
			res[0] = new IterationSource(){

				@Override
				public int get() {
					return 1;
				}			
			};
			return res;
		}else{
			return null;
		}		
	}

}
