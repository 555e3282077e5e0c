/*
 * Sets up the shared location reducer for the count job. The descriptor registers it as
 * count_reducer of the stemdp module. The overrides give the base class its output data channel,
 * its range record channel and the names of the count bounds.
 */
package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.stemdp.stemdp.base.LocationReduceComponent;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Reduce step of the count job.
 */
public class CountReduceComponent extends LocationReduceComponent {

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "count_reducer", "reducer component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	protected String dataChannelName() {
		return "countReducerOutChannel";
	}

	@Override
	protected String rangeChannelName() {
		return "findCountRangeRecordChannel";
	}

	@Override
	protected String[] valueRangeNames() {
		// The lower bound's name comes first and the upper bound's name second.
		return new String[] { "minCountVal", "maxCountVal" };
	}
}
