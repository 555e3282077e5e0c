/*
 * Picks one reducer from the current job's kind, then initializes it, runs it and returns its
 * result. The kinds are tested in order: time discretization, value discretization, pattern
 * mining, data output. A job flagged as more than one kind gets the first match. A job of none of
 * these kinds gets an empty channel iterator.
 */
package com.qualara.ac.ebtspe.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.mr.reducer.DataOutputProcessor;
import com.qualara.ac.ebtspe.mr.reducer.DataProcessor;
import com.qualara.ac.ebtspe.mr.reducer.PatternMiningProcessor;
import com.qualara.ac.ebtspe.mr.reducer.TimeDiscretProcessor;
import com.qualara.ac.ebtspe.mr.reducer.ValueDiscretProcessor;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * Runs the reducer of the current job over its records and gives the job's result.
 */
public class ReduceOutputBuilder
{
	public static Traversable<? extends RecordChannel> buildOutput(Setting setting,
			RecordChannel recordChannel, JobShareData jobShareData)
	{
		MapReduceJob job = setting.getCurrentJob();
		DataProcessor processor;
		if (job.isTimeDiscretJob())
		{
			processor = new TimeDiscretProcessor();
		}
		else if (job.isValueDiscretJob())
		{
			processor = new ValueDiscretProcessor();
		}
		else if (job.isPatternMiningJob())
		{
			processor = new PatternMiningProcessor();
		}
		else if (job.isDataOutputJob())
		{
			processor = new DataOutputProcessor();
		}
		else
		{
			return ComponentUtils.getEmptyChannelIter();
		}
		// The order is required: run works on what init set up, and getResult returns what run
		// built.
		processor.init(recordChannel, jobShareData, setting);
		processor.run();
		return processor.getResult();
	}
}
