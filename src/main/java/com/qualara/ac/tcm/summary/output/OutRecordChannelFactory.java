/*
 * Builds the output of the summary's selection map task. It reads the task's instruction, runs a
 * ModelSelectorMapper over the entries that instruction lists, and returns the result as a custom
 * record channel.
 */
package com.qualara.ac.tcm.summary.output;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.summary.mr.ModelSelectorMapper;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Output channels of the summary's map task.
 */
public class OutRecordChannelFactory {

	/**
	 * @return one channel "mapResultsChannel" with the models the task selected among the entries
	 *         its instruction names
	 */
	public static Traversable<? extends RecordChannel> createSelectorMapOutChannle(SummarySetting setting,
			RecordChannel instructions, TargetPredictorGraph graph, ReadableContainer container) {
		// The record in the instruction channel holds the MapInstruction that lists this task's
		// model entries.
		MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
		ModelSelectorMapper mapper = new ModelSelectorMapper(setting, container, graph, instruction.getEntryList());
		mapper.selectModels();
		Map<String, ACSerializable> result = new LinkedHashMap<String, ACSerializable>();
		// The result is stored under the key selectRes, and the returned channel holds only this
		// one object.
		result.put("selectRes", mapper.getSelectRes());
		return RecordChannelHelper.generateTraversableCustomRecordChannel("mapResultsChannel", result);
	}
}
