package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.mapper.TCMReestimateMapper;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;

/**
 * Record outputs of the scoring map and reduce tasks.
 */
public class OutRecordChannelFactory {

	/**
	 * @return the status of each re-estimated target, as the channel "reestimateStatusRecordChannle"
	 */
	public static Traversable<? extends RecordChannel> createReestimateOutChannel(TCMReestimateMapper mapper) {
		return AFUtils.toTraversable(new RecordChannel[] {
				RecordChannelHelper.generateCustomRecordChannel("reestimateStatusRecordChannle", mapper.getStatus()) });
	}

	/**
	 * The data-parallel mapper hands the series records on to the reducer, which holds the models
	 * and forecasts them.
	 */
	public static Traversable<? extends RecordChannel> createDataParallelMapOutChannle(TCMScoreSettings settings,
			VarList inputVarList, TargetPredictorGraph graph, RecordChannel inputRecordChannel,
			RecordChannel sharedDataChannel, VarList builtModelVarList) {
		return AFUtils.toTraversable(new RecordChannel[] { inputRecordChannel });
	}
}
