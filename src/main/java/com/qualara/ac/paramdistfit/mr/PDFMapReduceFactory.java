package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.pdf.PDFTimePointsCollector;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The map and reduce steps of the parametric distribution fit jobs: each map task collects the
 * weighted time points of its records by group, and the reducer adds the collectors up under the
 * key "1"; the director fits the distributions to the sum.
 */
public class PDFMapReduceFactory {

	/** @return one channel, "mapResultsChannel", that holds the collector of the records */
	public static Traversable<RecordChannel> createMapOutput(RecordIterator dataIter, Parameters parameters,
			PDFSettings settings, VarList varList, DataInput sharedData, MapReduceJob jobType) {
		return DPMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, null, dataIter,
				new PDFTimePointsCollector(settings));
	}

	/** @return the reducer of the job, which adds up the collectors of the map tasks */
	public static Reducer createReducer(MapReduceJob jobType) {
		return new Reducer() {
			private final TimePointsCollector collector = new TimePointsCollector();

			@Override
			public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
			}

			@Override
			public void mergeMapperResults(RecordIterator iterator) {
				try {
					while (iterator.hasNext()) {
						collector.mergeFrom(ACSerializationUtils.createDataInput(iterator.next()));
					}
				} catch (IOException e) {
					throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
				}
			}

			@Override
			public Map<String, ACSerializable> getReduceResults() {
				Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
				results.put(DPMapReduceFactory.RESULT_KEY, collector);
				return results;
			}
		};
	}
}
