/*
 * Runs the lifetime data preparation in memory, from records to a merged collector. Each
 * createMapOutput call feeds four records through its own TimePointsCollector and returns one
 * output channel. An anonymous channel concatenates both outputs into the reduce input.
 * createReduceOutput merges them into a fresh collector, whose multi-chunk output is rejoined and
 * deserialized. The assertions then check the discarded count and the time points of each group
 * partition.
 */
package com.qualara.ac.aclifetime.dp.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector.Partition;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector.TimePoint;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.datarecord.StringVal;

/**
 * The data preparation of the lifetime analyses: two map tasks collect the time points of their
 * records and the reduce step adds them up.
 */
class DPMapReduceFactoryTest {

	/**
	 * Adapts a plain Iterator to RecordIterator. Progress is always reported as 0.
	 */
	private static RecordIterator iterator(final Iterator<Record> records) {
		return new RecordIterator() {
			public boolean hasNext() {
				return records.hasNext();
			}

			public Record next() {
				return records.next();
			}

			public float getProgress() {
				return 0;
			}
		};
	}

	/** begin, end, status, freq, group */
	private static Record record(double begin, double end, double status, double freq, String group) {
		// Values follow the field order of the data model built in the test. A null group becomes
		// a null StringVal, so the record has a missing group value.
		return new RecordUtils.ListValsRecord(Arrays.<DataVal>asList(new RealVal(begin), new RealVal(end),
				new RealVal(status), new RealVal(freq), group == null ? StringVal.makeNull() : new StringVal(group)));
	}

	/**
	 * Builds a struct with a single points list of strings. This is the form given to the failure
	 * and right-censored status definitions.
	 */
	private static StructParamValue points(String... values) {
		List<com.qualara.analyticframework.api.parameters.ParamValue> list = new ArrayList<>();
		for (String v : values) {
			list.add(new StringParamValue(v));
		}
		return new StructParamValue(new Parameter("points", new ListParamValue(list)));
	}

	@Test
	void mapTasksCollectAndReduceAddsUp() throws IOException {
		// Every field is an input. Which field acts as begin, end, status, freq or group comes
		// from the parameters below, not from roles.
		DataModel dataModel = new DataModel.Builder().setFields(new Fields(
				new Field("begin", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
				new Field("end", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
				new Field("status", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
				new Field("freq", Measure.CONTINUOUS, Storage.REAL, Role.INPUT),
				new Field("grp", Measure.NOMINAL, Storage.STRING, Role.INPUT))).build();
		// Status 1 means failure, 0 means right censored, and values from 2 to 3 mean interval
		// censored. So the 2.5 and 3 statuses below are interval censorings, and 9 matches no
		// definition.
		Parameters params = new Parameters(Parameter.makeStringParam("beginField", "begin"),
				Parameter.makeStringParam("endField", "end"), Parameter.makeStringParam("statusField", "status"),
				Parameter.makeStringParam("freqField", "freq"),
				new Parameter("groupFields", new ListParamValue(new StringParamValue("grp"))),
				Parameter.makeStringParam("statusConflictTreatment", "DERIVATION"),
				Parameter.makeStringParam("intervalConflictTreatment", "DISCOVER"),
				new Parameter("definedStatus", new StructParamValue(new Parameter("failure", points("1")),
						new Parameter("rightCensored", points("0")),
						new Parameter("intervalCensored", new StructParamValue(new Parameter("range",
								new StructParamValue(new Parameter("from", new RealParamValue(2.0)),
										new Parameter("to", new RealParamValue(3.0)))))))));
		// The VarList is built from the parameters first because settings.parse takes it as an
		// argument.
		VarList varList = VarListHelper.createVarList(dataModel, params);
		DPSettings settings = new DPSettings();
		settings.parse(params, varList);

		final List<RecordChannel> mapOutputs = new ArrayList<RecordChannel>();
		// failure at 5 twice (weights 2 and 1); an interval censoring in (3, 7]; its ends
		// swapped in group b
		mapOutputs.add(DPMapReduceFactory.createMapOutput(params, settings, varList, null, null,
				iterator(Arrays.asList(record(5, 5, 1, 2, "a"), record(5, 5, 1, 1, "a"), record(3, 7, 2.5, 1, "a"),
						record(7, 3, 3, 1, "b")).iterator()), new TimePointsCollector(settings, null)).next());
		// a failure at an interval becomes an interval censoring; an undefined status, a missing
		// group and a weight of 0 are discarded
		mapOutputs.add(DPMapReduceFactory.createMapOutput(params, settings, varList, null, null,
				iterator(Arrays.asList(record(4, 6, 1, 1, "b"), record(6, 6, 9, 1, "b"), record(2, 2, 0, 1, null),
						record(8, 8, 0, 0, "b")).iterator()), new TimePointsCollector(settings, null)).next());

		// Each call to getRecordIterator rebuilds the list from every map output in order. The
		// data model is null because no reduce step here asks for it.
		RecordChannel mapResults = new RecordChannel() {
			public String getName() {
				return "mapResults";
			}

			public DataModel getDataModel() {
				return null;
			}

			public RecordIterator getRecordIterator() {
				List<Record> records = new ArrayList<Record>();
				for (RecordChannel c : mapOutputs) {
					RecordIterator it = c.getRecordIterator();
					while (it.hasNext()) {
						records.add(it.next());
					}
				}
				return iterator(records.iterator());
			}
		};
		// The reducer gets an empty TimePointsCollector, so its result is only the merge of the
		// two map outputs.
		Traversable<RecordChannel> reduced = DPMapReduceFactory.createReduceOutput(params, settings, null, null, null,
				mapResults, new TimePointsCollector(), null);
		// The reduce output comes in multi-chunk form, so its blocks are rejoined before
		// readObject.
		RecordIterator out = com.qualara.ac.acbase.channels.RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(reduced.next().getRecordIterator());
		TimePointsCollector result = ACSerializationUtils.readObject(TimePointsCollector.class, out.next());

		// 3 matches the number of discarded records: the undefined status, the missing group and
		// the zero weight. Their weights add to only 1 + 1 + 0 = 2.
		assertEquals(3.0, result.getNumDiscarded(), 0);
		// One partition for group a and one for group b. The discarded null group adds none.
		assertEquals(2, result.getPartitions().size());
		ArrayList<DataVal> none = new ArrayList<DataVal>();
		// The first list of the partition is left empty and the second holds the group value.
		SortedMap<TimePoint, Double> a = result
				.getTimePoints(new Partition(none, new ArrayList<DataVal>(Arrays.asList(new StringVal("a")))));
		SortedMap<TimePoint, Double> expectedA = new TreeMap<TimePoint, Double>();
		// The two failures at 5 merge into one point whose weight is 2 + 1 = 3. TreeMap equality
		// needs TimePoint to compare as equal for the same begin, end, NaN and status.
		expectedA.put(new TimePoint(5, 5, Double.NaN, StatusType.Failure), 3.0);
		// Record (3, 7) with status 2.5 falls in the 2-to-3 range.
		expectedA.put(new TimePoint(3, 7, Double.NaN, StatusType.IntervalCensored), 1.0);
		assertEquals(expectedA, a);
		SortedMap<TimePoint, Double> b = result
				.getTimePoints(new Partition(none, new ArrayList<DataVal>(Arrays.asList(new StringVal("b")))));
		SortedMap<TimePoint, Double> expectedB = new TreeMap<TimePoint, Double>();
		// Record (7, 3) with status 3 is stored with its ends swapped to (3, 7).
		expectedB.put(new TimePoint(3, 7, Double.NaN, StatusType.IntervalCensored), 1.0);
		// Record (4, 6) with failure status has begin different from end, so it becomes an
		// interval censoring, as the second map task's comment says.
		expectedB.put(new TimePoint(4, 6, Double.NaN, StatusType.IntervalCensored), 1.0);
		assertEquals(expectedB, b);
	}
}
