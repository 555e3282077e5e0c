/*
 * Runs the time-series data preparation director, with its map and reduce components, over
 * in-memory records that each hold a region, a day and a sales value, and asks for weekly series
 * per region. The helpers build the data model, fourteen days of records and the parameters, and
 * tsdp passes them to StreamRun.run with no input container. The tests read the series records
 * from the first record channel and the TSDPOutput.json entry from the first output container, or
 * check the error code when the metric is not numeric.
 */
package com.qualara.ac.tsdp;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils.ListValsRecord;
import com.qualara.datarecord.StringVal;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.utilities.i18n.LocException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the time-series data preparation through the framework: its director's two passes over
 * daily records, aggregated to weekly series.
 */
public class TSDPComponentTest {

	/** 2026-01-06, a Tuesday, in days since 1970-01-01 */
	static final int JAN6 = 20459;

	/**
	 * Only the storage of sales varies, so the refusal test can build a model whose metric is a
	 * string.
	 */
	static DataModel model(Storage salesStorage) {
		return new DataModel.Builder().setFields(new Fields(new Field("region", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field("day", Measure.CONTINUOUS, Storage.DATE, Role.INPUT),
				new Field("sales", Measure.CONTINUOUS, salesStorage, Role.INPUT))).build();
	}

	/** Region A sells 1 .. 14 on Jan 6 .. 19; region B sells 10 a day, but nothing is recorded on Jan 12. */
	static List<Record> records() {
		List<Record> out = new ArrayList<Record>();
		// Fourteen days, JAN6 to JAN6 + 13, with A selling d + 1 on day d so that each weekly sum
		// is easy to work out.
		for (int d = 0; d < 14; d++) {
			out.add(new ListValsRecord(Arrays.<DataVal>asList(new StringVal("A"), new DateVal(JAN6 + d), new RealVal(d + 1))));
			// Day 6 falls in the second week, so B's sum there is 6 * 10 = 60 instead of 70.
			if (d != 6) {
				out.add(new ListValsRecord(Arrays.<DataVal>asList(new StringVal("B"), new DateVal(JAN6 + d), new RealVal(10))));
			}
		}
		return out;
	}

	/**
	 * The names given here refer to fields of the model built by model().
	 */
	static Parameters params(String metric) {
		return new Parameters(new Parameter("dimFieldList", new ListParamValue(new StringParamValue("region"))),
				new Parameter("metricFieldList", new ListParamValue(new StringParamValue(metric))),
				new Parameter("dateTimeField", new StringParamValue("day")),
				new Parameter("timeInterval", new StringParamValue("WEEK")));
	}

	static ComponentOutput tsdp(DataModel model, Parameters params) throws Exception {
		// The data channel is built from the model and a fresh list of records, null stands for no
		// input container, and the map and reduce components follow the director.
		return run(new TSDPComponent(), params, channel(model, records()), null, new TSDPMapComponent(),
				new TSDPReduceComponent());
	}

	@Test
	void aggregatesDailyRecordsToWeeklySums() throws Exception {
		ComponentOutput out = tsdp(model(Storage.REAL), params("sales"));
		List<String> series = new ArrayList<String>();
		RecordIterator it = out.getRecordChannels().next().getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			// The expected strings build their lists with the same ListVal, so the check does not
			// depend on how ListVal prints.
			series.add(r.getField(0) + " " + r.getField(1) + " " + r.getField(2));
		}
		// weeks start on Sunday: Jan 4 .. 10 holds Jan 6 .. 10, Jan 11 .. 17 and Jan 18 .. 24 hold the rest
		assertEquals(Arrays.asList("A sales " + new ListVal(DataVal.DataType.REAL, vals(15, 63, 27)),
				"B sales " + new ListVal(DataVal.DataType.REAL, vals(50, 60, 20))), series);

		ReadableContainer container = out.getContainerChannel().getContainerIterator().next();
		container.open();
		TSDPOutput output = new TSDPOutput(container.getEntry("TSDPOutput.json").getData(), true);
		assertEquals(Arrays.asList("region"), output.getDimFields());
		assertEquals("Metric", output.getMetricField());
		assertEquals("Values", output.getValueField());
		// JAN6 is a Tuesday, so the first week starts on the Sunday JAN6 - 2, and each later point
		// is 7 days on.
		assertArrayEquals(new double[] { JAN6 - 2, JAN6 + 5, JAN6 + 12 }, output.getTimeVariable());
		assertEquals(3, output.getDateTimeConvertor().getNumOfPoints());
	}

	static List<DataVal> vals(double... v) {
		List<DataVal> out = new ArrayList<DataVal>();
		for (double d : v) {
			out.add(new RealVal(d));
		}
		return out;
	}

	@Test
	void aMetricThatIsNotNumericIsRefused() {
		LocException e = assertThrows(LocException.class, () -> tsdp(model(Storage.STRING), params("region")));
		assertEquals("AEQTD0011E", e.getLocMsg().getCode());
	}
}
