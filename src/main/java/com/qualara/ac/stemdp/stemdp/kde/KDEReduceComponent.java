/*
 * Sets up the shared location reducer for the KDE job. The descriptor registers it as KDE_reducer
 * of the stemdp module. The overrides give the base class its output data channel, its range
 * record channel and the names of the density bounds.
 */
package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.stemdp.stemdp.base.LocationReduceComponent;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Reduce step of the KDE job.
 */
public class KDEReduceComponent extends LocationReduceComponent {

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "KDE_reducer", "reducer component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	protected String dataChannelName() {
		return "kdeReducerDataChannel";
	}

	@Override
	protected String rangeChannelName() {
		return "findKdeRangeRecordChannel";
	}

	@Override
	protected String[] valueRangeNames() {
		// The lower bound's name comes first and the upper bound's name second.
		return new String[] { "minKdeVal", "maxKdeVal" };
	}
}
