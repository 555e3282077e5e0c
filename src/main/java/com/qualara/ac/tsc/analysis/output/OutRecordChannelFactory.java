/*
 * Gives scenario analysis its output variables and record channels by handing each call to the
 * scoring package's class of the same simple name. The output variable list comes from
 * ScoreUtils.createOutputVarList with its last argument set to true. The channel methods cover
 * four cases: the data parallel search for the last valid time point, the data parallel mappers
 * and reducer that forecast, and the task parallel mappers.
 */
package com.qualara.ac.tsc.analysis.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * The records of scenario analysis: the forecasts of the target series, with their confidence
 * intervals when asked, from the last valid point to the furthest time point, made as scoring
 * makes them.
 */
public class OutRecordChannelFactory {

	/**
	 * @return the variables of the output: the metric gains the values of the forecasts, the
	 *         values reach the furthest time point
	 */
	public static VarList createSAOutputVarList(SASettings settings, VarList builtModelVarList, VarList inputDataVarList) {
		// Passes the settings and both variable lists unchanged, with true as the final argument.
		return ScoreUtils.createOutputVarList(settings, builtModelVarList, inputDataVarList, true);
	}

	public static Traversable<? extends RecordChannel> createDataParallelSearchTimePointMapOutChannel(SASettings settings,
			VarList inputDataVarList, VarList builtModelVarList, RecordChannel recordChannel) {
		// Fully qualified because this class shares its simple name with the scoring factory it
		// delegates to. The search channel takes only the settings, the two variable lists and the
		// input channel, with no shared data, container or parser.
		return com.qualara.ac.tsc.score.output.OutRecordChannelFactory.createDataParallelSearchTimePointMapOutChannel(settings,
				inputDataVarList, builtModelVarList, recordChannel);
	}

	public static Traversable<? extends RecordChannel> createDataParallelMapOutChannel(SASettings settings, VarList inputDataVarList,
			VarList builtModelVarList, RecordChannel recordChannel, RecordChannel sharedDataChannel, ReadableContainer tsContainer,
			ContainerParser conParser) {
		// Arguments pass through in the same order they arrive.
		return com.qualara.ac.tsc.score.output.OutRecordChannelFactory.createDataParallelMapOutChannel(settings, inputDataVarList,
				builtModelVarList, recordChannel, sharedDataChannel, tsContainer, conParser);
	}

	public static Traversable<? extends RecordChannel> createReduceOutputChannel(SASettings settings, VarList inputDataVarList,
			VarList builtModelVarList, RecordChannel inputRecordChannel, ScoreSharedData sharedData, ReadableContainer tsContainer,
			ContainerParser conParser) {
		// The reducer receives the shared data already read as ScoreSharedData, while the mapper
		// variant above receives it as a raw record channel.
		return com.qualara.ac.tsc.score.output.OutRecordChannelFactory.createReduceOutputChannel(settings, inputDataVarList,
				builtModelVarList, inputRecordChannel, sharedData, tsContainer, conParser);
	}

	public static Traversable<? extends RecordChannel> createTaskMapOutChannle(SASettings settings, MapInstruction instruction,
			RecordChannel recordChannel, VarList inputDataVarList, ReadableContainer tsContainer, VarList builtModelVarList,
			ContainerParser conParser) {
		// The argument order differs from this method's own signature: inputDataVarList moves to
		// second place, ahead of the instruction and the record channel.
		return com.qualara.ac.tsc.score.output.OutRecordChannelFactory.createTaskMapOutChannle(settings, inputDataVarList, instruction,
				recordChannel, tsContainer, builtModelVarList, conParser);
	}
}
