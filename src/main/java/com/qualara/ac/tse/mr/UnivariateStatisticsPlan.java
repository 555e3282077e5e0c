/*
 * Plans a map-only statistics job: a tse_container_mapper reads the given container, supplied to
 * the stream as application input container 1, and writes straight to the application; no reduce
 * stream is built, yet the reducer hint is always 1.
 */
package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;

public class UnivariateStatisticsPlan extends TSEPlan {
	private ContainerChannel tsdpContainer = null;

	public UnivariateStatisticsPlan(MutableParameters params, TSESettings settings, ContainerChannel tsdpContainer) {
		super(params, settings);
		this.tsdpContainer = tsdpContainer;
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(
				ComponentUtils.createStreamComponent("0", "tse_container_mapper", "tse", params))
		);
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		// The double-brace form builds an anonymous IdMapping subclass whose initializer maps id 1
		// to the container this plan holds when getMapStream runs.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){{mapId("1", tsdpContainer);}};
		builder.setApplicationInputContainers(contMap);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}
	
	@Override
	public Integer getNumReducersHint() {
		Integer result = 1;
		return result;
	}
}
