package com.qualara.ac.stpscore.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.ppmscore.base.PPMScorePlan;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.Set;

/**
 * Plan of the STP score engine: the engine's mapper splits and sorts the input records, and the
 * reduce stage scores them with the "scoring" component, or, when the split data is dumped,
 * hands the sorted records on through the engine's reducer.
 */
public class STPScoreSortPlan extends PPMScorePlan {

	private final IdGroup idGroup;
	private final boolean dumpSplitData;

	public STPScoreSortPlan(IdGroup idGroup, Parameters parameters, ContainerChannel inputContainer,
			Set<Tuple2<String, SortSpec.Direction>> sortingFields,
			Set<Tuple2<String, SortSpec.Direction>> secondarySortingFields, boolean dumpSplitData) {
		super(parameters, inputContainer, sortingFields, secondarySortingFields);
		this.idGroup = idGroup;
		this.dumpSplitData = dumpSplitData;
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("MAP", idGroup.getMapperId());
	}

	@Override
	public ExecutionStream getReduceStream() {
		return dumpSplitData ? stream("REDUCE", idGroup.getReducerId()) : super.getReduceStream();
	}

	private ExecutionStream stream(String name, String componentId) {
		String id = idGroup.getStreamId();
		return new ExecutionStream(name,
				new Components(ComponentUtils.createStreamComponent(id, componentId, idGroup.getModuleId(), parameters)),
				new DataConnections().connect(id, "application"), null);
	}
}
