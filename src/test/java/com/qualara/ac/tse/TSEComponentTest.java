/*
 * Runs the time-series exploration component with its container map, map, reduce, representative
 * selection and TwoStep clustering components. It works over records that each hold a region, the
 * metric name and a list of values. The tse overloads build default series and wrap arrays as
 * records. They then build a data model whose Values field is a list of the given length and pass
 * the TSDP output container alongside. The tests parse one JSON entry of the first output
 * container and check statistics, outliers, level shifts, collected series and clusters, plus the
 * error when no TSDP output names the fields.
 */
package com.qualara.ac.tse;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.container;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.cluster.twostep.TwoStepMapComponent;
import com.qualara.ac.cluster.twostep.TwoStepReduceComponent;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils.ListValsRecord;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs the time-series exploration through the framework over two series in the layout of the
 * time-series data preparation: A = 1 .. 8 and B = 2, 4, 2, 4, ...
 */
public class TSEComponentTest {

	/**
	 * Names the dimension, metric and values fields as they appear in the data model built below;
	 * with encodeSeriesID false, the output identifies a series by its plain names, such as A and
	 * sales.
	 */
	static final String TSDP = "{\"fieldName\":{\"dimFieldNameList\":[\"region\"],\"metricFieldName\":\"Metric\","
			+ "\"valuesFieldName\":\"Values\"},\"settings\":{\"encodeSeriesID\":false},\"output\":{\"timeFormat\":\"integer\"}}";

	static ComponentOutput tse(ContainerChannel tsdp, Parameter... params) throws Exception {
		double[] a = new double[8];
		double[] b = new double[8];
		for (int t = 0; t < 8; t++) {
			a[t] = t + 1;
			// B alternates 2 and 4, so its mean is 3 and every deviation is 1 or -1.
			b[t] = t % 2 == 0 ? 2 : 4;
		}
		return tse(tsdp, a, b, params);
	}

	static ComponentOutput tse(ContainerChannel tsdp, double[] a, double[] b, Parameter... params) throws Exception {
		List<Record> records = new ArrayList<Record>();
		records.add(new ListValsRecord(Arrays.<DataVal>asList(new StringVal("A"), new StringVal("sales"), values(a))));
		records.add(new ListValsRecord(Arrays.<DataVal>asList(new StringVal("B"), new StringVal("sales"), values(b))));
		return tse(tsdp, a.length, records, params);
	}

	static ComponentOutput tse(ContainerChannel tsdp, int length, List<Record> records, Parameter... params) throws Exception {
		DataModel model = new DataModel.Builder().setFields(new Fields(new Field("region", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field("Metric", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field.Builder().setName("Values").setMeasure(Measure.CONTINUOUS).setStorage(Storage.REAL).setRole(Role.INPUT)
						.setStructure(Structure.LIST).setElementCount(length).build())).build();
		// tsdp may be null, which the last test uses to check the refusal.
		return run(new TSEComponent(), new Parameters(params), channel(model, records), tsdp, new TSEContainerMapComponent(),
				new TSEMapComponent(), new TSEReduceComponent(), new RepSeriesSelectReduceComponent(), new TwoStepMapComponent(),
				new TwoStepReduceComponent());
	}

	static ListVal values(double[] v) {
		List<DataVal> vals = new ArrayList<DataVal>();
		for (double d : v) {
			vals.add(new RealVal(d));
		}
		return new ListVal(DataVal.DataType.REAL, vals);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> series(ComponentOutput out, String entry) throws Exception {
		ReadableContainer c = out.getContainerChannel().getContainerIterator().next();
		c.open();
		// Each entry read here keeps its per-series results in a top-level series list.
		return (List<Map<String, Object>>) JSONObject.parse(c.getEntry(entry).getData()).get("series");
	}

	@Test
	void univariateStatisticsGiveTheAutocorrelations() throws Exception {
		List<Map<String, Object>> s = series(tse(container("TSDPOutput.json", TSDP), new Parameter("mrJob", new StringParamValue("UNIVARIATE")),
				new Parameter("ACF", new BoolParamValue(true)), new Parameter("PACF", new BoolParamValue(true)),
				new Parameter("autoExploration", new BoolParamValue(false))), "UnivariateStatistics.json");
		assertEquals(2, s.size());
		assertEquals(Arrays.asList("A", "sales"), s.get(0).get("seriesID"));
		assertEquals(4.5, (Double) s.get(0).get("mean"), 1e-12);
		// A has 8 points, so the standard deviation divides the sum of squared deviations, 42, by
		// 7, which gives 6 under the root.
		assertEquals(Math.sqrt(6), (Double) s.get(0).get("stdDev"), 1e-12);
		// A: lag 1 sums the products of the deviations -3.5 .. 3.5 of neighbours, 26.25, over 42
		assertEquals(0.625, (Double) ((List<?>) s.get(0).get("ACF")).get(0), 1e-12);
		// B alternates: r1 = -7 / 8, r2 = 6 / 8, and the partial r2 = (r2 - r1^2) / (1 - r1^2)
		List<?> acf = (List<?>) s.get(1).get("ACF");
		// Each lag divides by the full sum of squares, 8, not by the number of pairs, so lag 1 has
		// 7 products of -1 and lag 2 has 6 products of +1.
		assertEquals(-0.875, (Double) acf.get(0), 1e-12);
		assertEquals(0.75, (Double) acf.get(1), 1e-12);
		// Index 1 of the PACF list is lag 2, since index 0 is lag 1.
		assertEquals((0.75 - 0.875 * 0.875) / (1 - 0.875 * 0.875), (Double) ((List<?>) s.get(1).get("PACF")).get(1), 1e-12);
		// The standard error is 1 / sqrt(n), with n the 8 points of the series.
		assertEquals(1 / Math.sqrt(8), (Double) s.get(1).get("ACFStdError"), 1e-12);
	}

	@Test
	void explorationFindsASpikeAsTheOnlyOutlier() throws Exception {
		// A rises 1 .. 20 with 100 at index 10; beside a moving average of 3 its irregular part is
		// 59.3 there, -29.7 at its neighbours and 0 elsewhere, a z-score of 3.37 at index 10 alone
		double[] a = new double[20];
		for (int t = 0; t < 20; t++) {
			a[t] = t == 10 ? 100 : t + 1;
		}
		// B gets a copy of A's values, but the series list keeps only A, so a single series is
		// reported.
		List<Map<String, Object>> s = series(tse(container("TSDPOutput.json", TSDP), a, a.clone(),
				new Parameter("mrJob", new StringParamValue("UNIVARIATE")),
				new Parameter("seriesIDList", new ListParamValue(true, new ListParamValue(new StringParamValue("A"), new StringParamValue("sales"))))),
				"UnivariateStatistics.json");
		assertEquals(1, s.size());
		List<?> outliers = (List<?>) s.get(0).get("outliers");
		assertEquals(1, outliers.size());
		// The outlier index counts from 0, matching the position of the 100 in the array, and JSON
		// integers come back as Long.
		assertEquals(10L, ((Map<?, ?>) outliers.get(0)).get("index"));
		assertEquals(100.0, ((Map<?, ?>) outliers.get(0)).get("value"));
	}

	@Test
	void explorationOfASeasonalSeriesFindsItsLevelShift() throws Exception {
		// A steps from 10 to 60 at index 120; the moving average over the period of 12 leaves the
		// first 6 points of the trend missing, and it rises by 50 / 12 a point over 114 .. 126, so
		// the means of 3 points differ most, and alike, from there on: the first, 1-based 117, is
		// kept, with the trend means 585 / 36 before and 1035 / 36 after
		double[] a = new double[240];
		for (int t = 0; t < 240; t++) {
			a[t] = t < 120 ? 10 : 60;
		}
		// B again copies A and is filtered out, and the seasonal period of 12 is the span of the
		// moving average.
		List<Map<String, Object>> s = series(tse(container("TSDPOutput.json", TSDP), a, a.clone(),
				new Parameter("mrJob", new StringParamValue("UNIVARIATE")), new Parameter("seasonalPeriod", new IntParamValue(12)),
				new Parameter("seriesIDList", new ListParamValue(true, new ListParamValue(new StringParamValue("A"), new StringParamValue("sales"))))),
				"UnivariateStatistics.json");
		List<?> shifts = (List<?>) s.get(0).get("levelShifts");
		assertEquals(1, shifts.size());
		assertEquals(117L, ((Map<?, ?>) shifts.get(0)).get("index"));
		// 585 / 36 is 16.25 and 1035 / 36 is 28.75.
		assertEquals(16.25, (Double) ((Map<?, ?>) shifts.get(0)).get("levelBefore"), 1e-9);
		assertEquals(28.75, (Double) ((Map<?, ?>) shifts.get(0)).get("levelAfter"), 1e-9);
	}

	@Test
	void seriesCollectionKeepsTheNamedSeries() throws Exception {
		// SERIES_COLLECT returns the values of each series in the list, here only B.
		List<Map<String, Object>> s = series(tse(container("TSDPOutput.json", TSDP), new Parameter("mrJob", new StringParamValue("SERIES_COLLECT")),
				new Parameter("seriesIDList", new ListParamValue(true, new ListParamValue(new StringParamValue("B"), new StringParamValue("sales"))))),
				"SeriesCollection.json");
		assertEquals(1, s.size());
		assertEquals(Arrays.asList("B", "sales"), s.get(0).get("seriesID"));
		// The values come back as doubles, all 8 points in order.
		assertEquals(Arrays.asList(2.0, 4.0, 2.0, 4.0, 2.0, 4.0, 2.0, 4.0), s.get(0).get("values"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void clusteringSplitsLowAndHighSeriesAndPicksTheNearestToEachCentre() throws Exception {
		// flat series at 10, 11, 12.5 and at 100, 102, 107: centres 11.17 and 103; nearest to them
		// L2 (distance 4 * 0.17^2), then L1 (4 * 1.17^2), and H2 (4 * 1^2), then H1 (4 * 3^2)
		String[] names = { "L1", "L2", "L3", "H1", "H2", "H3" };
		double[] levels = { 10, 11, 12.5, 100, 102, 107 };
		List<Record> records = new ArrayList<Record>();
		for (int i = 0; i < names.length; i++) {
			// Each series is flat over 4 points, so its squared distance to a centre is 4 times
			// the squared gap between its level and that centre.
			double[] v = { levels[i], levels[i], levels[i], levels[i] };
			records.add(new ListValsRecord(Arrays.<DataVal>asList(new StringVal(names[i]), new StringVal("sales"), values(v))));
		}
		ComponentOutput out = tse(container("TSDPOutput.json", TSDP), 4, records, new Parameter("clustering", new BoolParamValue(true)),
				new Parameter("numInACluster", new IntParamValue(2)));
		ReadableContainer c = out.getContainerChannel().getContainerIterator().next();
		c.open();
		List<Map<String, Object>> clusters = (List<Map<String, Object>>) JSONObject.parse(c.getEntry("Clustering.json").getData()).get("clusters");
		assertEquals(2, clusters.size());
		// The order of the clusters is not checked; a centre below 50 tells the low cluster from
		// the high one.
		for (Map<String, Object> cluster : clusters) {
			assertEquals(3.0, cluster.get("size"));
			double centre = (Double) ((List<?>) cluster.get("center")).get(0);
			List<Map<String, Object>> reps = (List<Map<String, Object>>) cluster.get("representatives");
			assertEquals(2, reps.size());
			if (centre < 50) {
				// The low centre is (10 + 11 + 12.5) / 3.
				assertEquals(33.5 / 3, centre, 1e-9);
				assertEquals(Arrays.asList("L2", "sales"), reps.get(0).get("seriesID"));
				assertEquals(Arrays.asList("L1", "sales"), reps.get(1).get("seriesID"));
			} else {
				assertEquals(103.0, centre, 1e-9);
				assertEquals(Arrays.asList("H2", "sales"), reps.get(0).get("seriesID"));
				assertEquals(Arrays.asList("H1", "sales"), reps.get(1).get("seriesID"));
			}
		}
	}

	@Test
	void seriesWithoutTheirFieldsNamedAreRefused() {
		// With no TSDP output container, the field names of the series are unknown, and the run
		// throws a LocException with this code.
		LocException e = assertThrows(LocException.class, () -> tse(null, new Parameter("mrJob", new StringParamValue("UNIVARIATE"))));
		assertEquals("AEQTS0001E", e.getLocMsg().getCode());
	}
}
