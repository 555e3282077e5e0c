package com.qualara.ac.aclifetime.dp.mr;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

/**
 * The map and reduce steps of the data preparation of the lifetime analyses. The map step collects
 * the time points of its records; the reduce step adds up the collectors of the map tasks. Each
 * step puts out one channel ("mapResultsChannel", "redResultsChannel") that holds its collector
 * under the key "1".
 */
public class DPMapReduceFactory {

	/** The key under which the channels hold the collector. */
	public static final String RESULT_KEY = "1";

	/**
	 * @param sharedData the shared data of the task, read past the DPSharedData already
	 * @param dpSharedData the strata and groups found before, or null
	 */
	public static Traversable<RecordChannel> createMapOutput(Parameters parameters, DPSettings settings,
			VarList varList, DataInput sharedData, DPSharedData dpSharedData, RecordIterator dataIter,
			TimePointsCollector collector) {
		collector.init(varList);
		while (dataIter.hasNext()) {
			collector.collect(dataIter.next());
		}
		Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
		results.put(RESULT_KEY, collector);
		return channel("mapResultsChannel", results);
	}

	/**
	 * @param dataChannel the channel of the map results
	 * @param otherResults more results to put out beside the collector, or null
	 */
	public static Traversable<RecordChannel> createReduceOutput(Parameters parameters, DPSettings settings,
			VarList varList, DataInput sharedData, DPSharedData dpSharedData, RecordChannel dataChannel,
			TimePointsCollector collector, Map<String, ACSerializable> otherResults) {
		RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(dataChannel.getRecordIterator());
		try {
			while (it.hasNext()) {
				collector.mergeFrom(ACSerializationUtils.createDataInput(it.next()));
			}
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
		if (otherResults != null) {
			results.putAll(otherResults);
		}
		results.put(RESULT_KEY, collector);
		return channel("redResultsChannel", results);
	}

	private static Traversable<RecordChannel> channel(final String name, final Map<String, ACSerializable> results) {
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks(name, results);
			}
		};
	}
}
