/*
 * Collects the mapper's records from every input channel and groups them by location key in sorted
 * order. Each group is sorted by time index and checked for repeated indexes. When asked, the gaps
 * up to the window's last point are filled with placeholder records. Everything is buffered in
 * output and emitted under the model of the last channel read. The time index is taken to be the
 * last field of that model, where the mapper's output model places it.
 */
package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Reduce step of the regular data job: orders the records of each location by time index. A
 * location may have one record a time point; when isHandleMissRecs is set, each missing time point
 * of the window gets a record holding only the location and the time index.
 */
public class ParseRegularReduceComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = Logger.getLogger(ParseRegularReduceComponent.class);

	private Parameters parameters;
	private StemdpParamParser parser;
	private final List<Record> output = new ArrayList<Record>();
	/**
	 * Reassigned for each channel; reduceLocation, fill and getRecordChannels use the last
	 * channel's model.
	 */
	private DataModel dataModel;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "regular_reducer", "reducer component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters params) {
		this.parameters = params;
		this.parser = new StemdpParamParser(params);
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containerChannels) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			Traversable<RecordChannel> channels = inputData.build();
			// A TreeMap is used so locations are handled in sorted key order. The output is
			// therefore ordered by location, then by time index.
			TreeMap<String, List<Record>> byLocation = new TreeMap<String, List<Record>>();
			List<Integer> geoIdx = new ArrayList<Integer>();
			while (channels.hasNext()) {
				RecordChannel channel = channels.next();
				dataModel = channel.getDataModel();
				// Recomputed for each channel, so the positions passed to reduceLocation are those
				// of the last channel.
				geoIdx.clear();
				for (String key : parser.getRegularGeoKeyNameList()) {
					geoIdx.add(StemdpUtils.fieldIndex(dataModel, key));
				}
				RecordIterator it = channel.getRecordIterator();
				while (it.hasNext()) {
					Record record = it.next();
					String key = StemdpUtils.key(record, geoIdx);
					List<Record> l = byLocation.get(key);
					if (l == null) {
						byLocation.put(key, l = new ArrayList<Record>());
					}
					l.add(record);
				}
			}
			// The number of points in the window comes from the same convertor settings the mapper
			// used.
			int numPoints = StemdpUtils.timeConvertor(parser, parameters).getNumOfPoints();
			for (Map.Entry<String, List<Record>> e : byLocation.entrySet()) {
				reduceLocation(e.getKey(), e.getValue(), geoIdx, numPoints);
			}
		} catch (ACException e) {
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void reduceLocation(String location, List<Record> records, List<Integer> geoIdx, int numPoints) {
		// The time index is read from the last field.
		final int indexPos = dataModel.getFields().getNumberOfFields() - 1;
		Collections.sort(records, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				return Long.compare(index(a, indexPos), index(b, indexPos));
			}
		});
		// next is the lowest index not yet covered, and it starts at 1 because the indexes are
		// 1-based.
		long next = 1;
		for (Record record : records) {
			long index = index(record, indexPos);
			// After sorting, an index below next is either a repeat of an earlier index or an
			// index under 1. Either one throws MULTI_RECORD_IN_LOCATION_TIME with the location and
			// index.
			if (index < next) {
				throw new ACException(Messages.MULTI_RECORD_IN_LOCATION_TIME, location, index);
			}
			// For example, with indexes 1, 2 and 5 and 6 points, this fills 3 and 4 before 5. The
			// call after the loop then fills 6.
			fill(record, geoIdx, next, index);
			output.add(record);
			next = index + 1;
		}
		// Fills from after the last index through numPoints. The first record supplies the
		// location values, and a group always has at least one record.
		fill(records.get(0), geoIdx, next, numPoints + 1);
	}

	/**
	 * Adds the records of the missing time points from up to (not including) to, when asked for.
	 */
	private void fill(Record location, List<Integer> geoIdx, long from, long to) {
		// Without isHandleMissRecs, gaps are left unfilled and only the input records are emitted.
		if (!parser.isHandleMissRecs()) {
			return;
		}
		Fields fields = dataModel.getFields();
		for (long index = from; index < to; index++) {
			List<DataVal> vals = new ArrayList<DataVal>();
			// Every field except the last is filled: geo key positions copy the location's value,
			// and the other fields get a null of their storage type.
			for (int i = 0; i < fields.getNumberOfFields() - 1; i++) {
				vals.add(geoIdx.contains(i) ? location.getField(i) : StemdpUtils.nullVal(fields.getField(i).getStorage()));
			}
			vals.add(new IntVal(index));
			output.add(new RecordUtils.ListValsRecord(vals));
		}
	}

	private static long index(Record record, int pos) {
		// Reads the time index value as a long.
		return ((Number) record.getField(pos).getUnderlyingValue()).longValue();
	}

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Emits every buffered record, both the input records and any fill records.
		return AFUtils.toTraversable(new RecordChannel[] { StemdpUtils.channel(" regularOutputRecordChannel", dataModel, output) });
	}
}
