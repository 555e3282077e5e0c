package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;

/**
 * Representative series selection: the tse mapper keys each series by its nearest cluster and the
 * representative-series reducer keeps the series nearest to the centre of each cluster; both take
 * the cluster centres as shared data.
 */
public class RepSeriesSelectMRPlan extends TSEPlan {
	private ACSerializable centers;

	public RepSeriesSelectMRPlan(MutableParameters params, TSESettings settings, ACSerializable centers) {
		super(params, settings);
		this.centers = centers;
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("tse_mapper");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("tse_reducer_rep");
	}

	private ExecutionStream stream(String componentId) {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", componentId, "tse", params)));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		builder.setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>("0",
				AFUtils.toTraversableBuilder(ComponentUtils.asRecordChannel("sharedDataChannel", centers))));
		return builder.build();
	}
}
