/*
 * Runs the stemdp director end to end on small in-memory streams. run registers the map and reduce
 * components and the director with a temporary provider, and wraps each named input as a DATA
 * result. It hands them to a DirectorRunner, then collects records from DATA results and
 * containers from CONTAINER results. Most tests render the records with rows and compare the
 * strings; refusal tests compare the LocException code. The scoring test depends on run filling
 * the static containers list first, and then reads the rule container it left there.
 */
package com.qualara.ac.stemdp.stemdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.stemdp.stemdp.centroid.CentroidMapComponent;
import com.qualara.ac.stemdp.stemdp.centroid.CentroidReduceComponent;
import com.qualara.ac.stemdp.stemdp.count.CountMapComponent;
import com.qualara.ac.stemdp.stemdp.count.CountReduceComponent;
import com.qualara.ac.stemdp.stemdp.kde.KDEMapComponent;
import com.qualara.ac.stemdp.stemdp.kde.KDEReduceComponent;
import com.qualara.ac.stemdp.stemdp.range.RangeMapComponent;
import com.qualara.ac.stemdp.stemdp.range.RangeReduceComponent;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldMapComponent;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldReduceComponent;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularMapComponent;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularReduceComponent;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.scoring.ScoreComponent;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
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
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.path.Path;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/**
 * Runs the stemdp director's jobs over small named inputs, as the framework runs them.
 */
public class StemdpDirectorTest {

	/**
	 * Times are in seconds, so D0 + n * DAY is day n after D0; in the expected rows D0 prints as
	 * 1.5778368E9 and D0 + 2 * DAY as 1.5780096E9.
	 */
	static final double DAY = 86400, D0 = 1577836800; // 2020-01-01

	/**
	 * Arguments alternate field name and Storage, so model("region", Storage.STRING, "day",
	 * Storage.TIMESTAMP) gives two fields; every field is continuous with the input role.
	 */
	static DataModel model(Object... nameStorage) {
		Field[] f = new Field[nameStorage.length / 2];
		for (int i = 0; i < f.length; i++) {
			// An argument out of its name, storage order fails here with a ClassCastException.
			f[i] = new Field((String) nameStorage[2 * i], Measure.CONTINUOUS, (Storage) nameStorage[2 * i + 1], Role.INPUT);
		}
		return new DataModel().withFields(f);
	}

	/** @return a record of strings and numbers */
	static Record rec(Object... vals) {
		// Strings become StringVal and every other argument a RealVal of its double value, which
		// is why integer ids such as 7 show up as "7.0" in the rendered rows.
		List<DataVal> l = new ArrayList<DataVal>();
		for (Object v : vals) {
			l.add(v instanceof String ? new StringVal((String) v) : new RealVal(((Number) v).doubleValue()));
		}
		return new RecordUtils.ListValsRecord(l);
	}

	/**
	 * With no arguments this gives an empty list, as the tests pass for coordinatesFieldList when
	 * there are no coordinates.
	 */
	static ListParamValue strings(String... s) {
		ParamValue[] v = new ParamValue[s.length];
		for (int i = 0; i < s.length; i++) {
			v[i] = new StringParamValue(s[i]);
		}
		return new ListParamValue(v);
	}

	/**
	 * A String or Boolean is wrapped as a string or boolean parameter value; anything else must
	 * already be a ParamValue, or the cast fails.
	 */
	static Parameter param(String name, Object v) {
		return new Parameter(name, v instanceof String ? new StringParamValue((String) v)
				: v instanceof Boolean ? new BoolParamValue((Boolean) v) : (ParamValue) v);
	}

	static StructParamValue struct(Parameter... p) {
		return new StructParamValue(p);
	}

	/**
	 * Holds the containers of the most recent run only, because run clears it first;
	 * scoringGivesNewRecordsTheTimeIndexOfTheRule reads its first element right after its own run.
	 */
	static List<ReadableContainer> containers = new ArrayList<ReadableContainer>();

	/** Runs the director over the inputs, each a result and channel of its stream name. */
	static List<Record> run(Parameters params, Map<String, Object[]> inputs) throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(new RangeTimeFieldMapComponent());
		provider.addComponent(new RangeTimeFieldReduceComponent());
		provider.addComponent(new RangeMapComponent());
		provider.addComponent(new RangeReduceComponent());
		provider.addComponent(new ParseRegularMapComponent());
		provider.addComponent(new ParseRegularReduceComponent());
		provider.addComponent(new CentroidMapComponent());
		provider.addComponent(new CentroidReduceComponent());
		provider.addComponent(new CountMapComponent());
		provider.addComponent(new CountReduceComponent());
		provider.addComponent(new KDEMapComponent());
		provider.addComponent(new KDEReduceComponent());
		provider.addDirector(new StemdpExecutionDirector());
		List<DirectorExecutionResults.Result> data = new ArrayList<DirectorExecutionResults.Result>();
		DataModel first = null;
		// inputs is a LinkedHashMap in every test, so the first entry, the "reg" stream, supplies
		// the data model handed to the work as its input model.
		for (final Map.Entry<String, Object[]> e : inputs.entrySet()) {
			@SuppressWarnings("unchecked")
			final RecordChannel ch = StemdpUtils.channel(e.getKey(),
					(DataModel) e.getValue()[0], (List<Record>) e.getValue()[1]);
			first = first == null ? ch.getDataModel() : first;
			// Each result is named after its map key, which is the name the parameters' dataStream
			// values refer to, and it returns the channel built above.
			data.add(new DirectorExecutionResults.Result(e.getKey(), DirectorExecutionResults.Result.ResultType.DATA) {
				@Override
				public RecordChannel asRecordChannel() {
					return ch;
				}
			});
		}
		// The work gets a fresh temporary context path on each run, so runs share no files.
		DirectorWork work = new DirectorWork.Builder().setDirector(provider.getDirector("stemdp", "dp"))
				.setInputDataModel(first).setParameters(params)
				.setContextPath(new Path(Files.createTempDirectory("rt").toString()))
				.setData(new DirectorExecutionResults(data)).build();
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		List<Record> out = new ArrayList<Record>();
		containers.clear();
		try {
			// Container results are kept whole in containers; data results are drained record by
			// record into out; results of any other type are skipped.
			for (DirectorExecutionResults.Result r : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				if (r.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
					ContainerIterator ci = r.asContainerChannel().getContainerIterator();
					while (ci.hasNext()) {
						containers.add(ci.next());
					}
				} else if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordIterator it = r.asRecordChannel().getRecordIterator();
					while (it.hasNext()) {
						out.add(it.next());
					}
				}
			}
		} finally {
			// The pool is shut down even when the run throws, so a refused input reaches
			// assertThrows as its own exception.
			runner.shutDown();
		}
		return out;
	}

	/**
	 * Renders each record as its field values joined by commas, with a null or missing value as an
	 * empty string; for example "A,,,2" is a filled-in point with no day or sales at time index 2.
	 */
	static List<String> rows(List<Record> records) {
		List<String> l = new ArrayList<String>();
		for (Record r : records) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < r.getNumFields(); i++) {
				DataVal v = r.getField(i);
				sb.append(i == 0 ? "" : ",").append(v == null || v.isNull() ? "" : v.getUnderlyingValue());
			}
			l.add(sb.toString());
		}
		return l;
	}

	/**
	 * Records come deliberately out of order: A has days 0 and 2, B has days 0, 1, 2 and day 9
	 * plus one hour.
	 */
	static Map<String, Object[]> regularInput() {
		Map<String, Object[]> in = new LinkedHashMap<String, Object[]>();
		in.put("reg", new Object[] { model("region", Storage.STRING, "day", Storage.TIMESTAMP, "sales", Storage.REAL),
				Arrays.asList(rec("B", D0 + DAY, 6), rec("A", D0, 10), rec("A", D0 + 2 * DAY, 30), rec("B", D0, 5),
						rec("B", D0 + 2 * DAY, 7), rec("B", D0 + 9 * DAY + 3600, 8)) });
		return in;
	}

	/**
	 * Builds a REGULAR bundle over stream "reg", keyed by region, with day as the time field,
	 * sales as the input, daily steps and the new time index field t. Parameters in more are
	 * appended after these.
	 */
	static Parameters regular(boolean checkRange, Parameter... more) {
		List<Parameter> p = new ArrayList<Parameter>(Arrays.asList(param("dataBundleType", "REGULAR"),
				param("regularData", struct(param("dataStream", "reg"), param("geoKeyList", strings("region")),
						param("timeField", "day"), param("inputFieldList", strings("sales")))),
				param("inputInterval", "DAY"), param("newFields", struct(param("timeIndexField", "t"), param("coordinatesFieldList", strings()))),
				param("checkInputFieldsRange", checkRange)));
		p.addAll(Arrays.asList(more));
		return new Parameters(p);
	}

	/**
	 * The rows of B start at index 10 because each location gets all ten time points, A's first.
	 */
	@Test
	void regularDataGetsATimeIndexPerLocationWithMissingPointsFilled() throws Exception {
		// days 0..9 (day 9 at 01:00 is no time point but ends the range): 10 time points a location
		List<String> out = rows(run(regular(true), regularInput()));
		assertEquals(20, out.size(), out.toString());
		assertEquals(Arrays.asList("A,1.5778368E9,10.0,1", "A,,,2", "A,1.5780096E9,30.0,3", "A,,,4"), out.subList(0, 4));
		assertEquals(Arrays.asList("B,1.5778368E9,5.0,1", "B,1.5779232E9,6.0,2", "B,1.5780096E9,7.0,3", "B,,,4"), out.subList(10, 14));
	}

	/**
	 * Region C appears only in the layout and produces no row; with missing records not handled,
	 * only the five real records of days 0 to 2 come out.
	 */
	@Test
	void regularDataJoinsTheCentroidsOfItsLayout() throws Exception {
		Map<String, Object[]> in = regularInput();
		in.put("lay", new Object[] { model("id", Storage.REAL, "region", Storage.STRING, "shape", Storage.STRING),
				Arrays.asList(rec(7, "A", "POINT (1 2)"), rec(8, "B", "POLYGON ((0 0, 4 0, 4 2, 0 2, 0 0))"), rec(9, "C", "POINT (5 5)")) });
		List<String> out = rows(run(regular(false, param("hasLayoutForRegDataBundle", true), param("isHandleMissRecs", false),
				param("layoutData", struct(param("dataStream", "lay"), param("geoKeyList", strings("region")),
						param("exportedGeoID", "id"), param("polygonField", "shape")))), in));
		// region, time index, sales, then the layout's x, y and id; the square's centroid is (2, 1)
		assertEquals(Arrays.asList("A,1,10.0,1.0,2.0,7.0", "A,3,30.0,1.0,2.0,7.0", "B,1,5.0,2.0,1.0,8.0", "B,2,6.0,2.0,1.0,8.0",
				"B,3,7.0,2.0,1.0,8.0"), out);
	}

	/**
	 * A start twenty days after D0 lies past every record, and the run is refused with that
	 * message code.
	 */
	@Test
	void aUserStartAfterTheDataIsRefused() {
		LocException e = assertThrows(LocException.class,
				() -> run(regular(false, param("startTime", new com.qualara.analyticframework.api.parameters.values.RealParamValue(D0 + 20 * DAY))), regularInput()));
		assertEquals("AEQSD0050E", e.getLocMsg().getCode());
	}

	/**
	 * The regular locations are A at (0, 0) and B at (5, 0); each point occurrence is a WKT point
	 * with a timestamp.
	 */
	static Map<String, Object[]> pointInput(Record... points) {
		Map<String, Object[]> in = new LinkedHashMap<String, Object[]>();
		in.put("reg", new Object[] { model("region", Storage.STRING, "cx", Storage.REAL, "cy", Storage.REAL, "day", Storage.TIMESTAMP, "sales", Storage.REAL),
				Arrays.asList(rec("A", 0, 0, D0, 10), rec("A", 0, 0, D0 + 2 * DAY, 30), rec("B", 5, 0, D0, 5), rec("B", 5, 0, D0 + DAY, 6)) });
		in.put("pts", new Object[] { model("loc", Storage.STRING, "when", Storage.TIMESTAMP), Arrays.asList(points) });
		return in;
	}

	/**
	 * The layout parameter is passed whole so a test can give a full layout struct or one with an
	 * empty stream; the bandwidth is 2 meters and counts or densities go to the new target field
	 * n.
	 */
	static Parameters points(String measure, Parameter layout, Parameter... more) {
		List<Parameter> p = new ArrayList<Parameter>(Arrays.asList(param("dataBundleType", "POINT_OCCURRENCE"),
				param("regularData", struct(param("dataStream", "reg"), param("geoKeyList", strings("region")),
						param("coordinatesFieldList", strings("cx", "cy")), param("timeField", "day"), param("inputFieldList", strings("sales")))),
				layout, param("pointOccData", struct(param("dataStream", "pts"), param("coordinatesField", "loc"), param("timeField", "when"),
						param("intensityMeasure", measure), param("bandWidth", new com.qualara.analyticframework.api.parameters.values.RealParamValue(2.0)),
						param("bandWidthUnit", "METER"))),
				param("inputInterval", "DAY"), param("checkInputFieldsRange", false),
				param("newFields", struct(param("timeIndexField", "t"), param("targetField", "n"), param("coordinatesFieldList", strings())))));
		p.addAll(Arrays.asList(more));
		return new Parameters(p);
	}

	/**
	 * (1 1) and (0.5 0.5) at D0 fall in A's square, giving count 2 at t = 1. (5 1) at D0 and (5
	 * 1.5) two days later fall in B's square, giving 1 at t = 1 and t = 3. (9 9) lies in neither
	 * square and is counted nowhere. The region size 4.0 is the area of each 2 by 2 square.
	 */
	@Test
	void pointOccurrencesAreCountedInTheLayoutPolygons() throws Exception {
		Map<String, Object[]> in = pointInput(rec("POINT (1 1)", D0), rec("POINT (0.5 0.5)", D0), rec("POINT (5 1)", D0),
				rec("POINT (5 1.5)", D0 + 2 * DAY), rec("POINT (9 9)", D0 + DAY));
		in.put("lay", new Object[] { model("id", Storage.REAL, "region", Storage.STRING, "shape", Storage.STRING),
				Arrays.asList(rec(7, "A", "POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))"), rec(8, "B", "POLYGON ((4 0, 6 0, 6 2, 4 2, 4 0))")) });
		List<String> out = rows(run(points("COUNT", param("layoutData", struct(param("dataStream", "lay"),
				param("geoKeyList", strings("region")), param("exportedGeoID", "id"), param("polygonField", "shape")))), in));
		// region, t, sales, count, x, y, region size, id
		assertEquals(Arrays.asList("A,1,10.0,2.0,1.0,1.0,4.0,7.0", "A,2,,0.0,1.0,1.0,4.0,7.0", "A,3,30.0,0.0,1.0,1.0,4.0,7.0",
				"B,1,5.0,1.0,5.0,1.0,4.0,8.0", "B,2,6.0,0.0,5.0,1.0,4.0,8.0", "B,3,,1.0,5.0,1.0,4.0,8.0"), out);
	}

	/**
	 * From A at (0, 0), (1 0) and (0 1) are both at distance 1 on D0, so t = 1 gets 2k. (3 0) is 3
	 * from A and exactly 2 from B, where (1 - 4/4)^2 = 0, so it adds nothing to either. (5 1) is 1
	 * from B on day 1, so B at t = 2 gets k. With an empty layout stream the rows begin with the
	 * regular coordinates instead of the region.
	 */
	@Test
	void theKernelDensityOfThePointsIsGivenAtTheRegularLocations() throws Exception {
		// bandwidth 2: a point at distance 1 adds 3 / (4 pi) * (1 - 1/4)^2; one at 3 adds nothing
		List<String> out = rows(run(points("KDE", param("layoutData", struct(param("dataStream", ""))), param("isHandleMissRecs", false)),
				pointInput(rec("POINT (1 0)", D0), rec("POINT (0 1)", D0), rec("POINT (3 0)", D0 + 2 * DAY), rec("POINT (5 1)", D0 + DAY))));
		double k = 3 / (4 * Math.PI) * 0.5625;
		assertEquals(Arrays.asList("0.0,0.0,1,10.0," + 2 * k, "0.0,0.0,3,30.0,0.0", "5.0,0.0,1,5.0,0.0", "5.0,0.0,2,6.0," + k), out);
	}

	@Test
	void scoringGivesNewRecordsTheTimeIndexOfTheRule() throws Exception {
		// This run must come first: it leaves the time index rule as the first entry of
		// containers.
		run(regular(false), regularInput());
		final ReadableContainer rule = containers.get(0);
		assertEquals("TimeIndexGenerationRule", rule.getName());
		// Each getContainerIterator call builds a new iterator over the one rule container, so the
		// channel can be read more than once.
		ContainerChannel ruleChannel = new ContainerChannel() {
			public String getName() {
				return "rule";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Arrays.asList(rule).iterator();
				return new ContainerIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public ReadableContainer next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
		// Region C never occurs in the training data, yet its records still get time indexes: D0
		// gets 1, D0 + 2 * DAY gets 3, and D0 + DAY / 2, printed 1.57788E9, gets 0.
		RecordChannel scored = StreamRun.run(new ScoreComponent(), new Parameters(),
				StemdpUtils.channel("new", model("region", Storage.STRING, "day", Storage.TIMESTAMP),
						Arrays.asList(rec("C", D0 + 2 * DAY), rec("C", D0 + DAY / 2), rec("C", D0))), ruleChannel).getRecordChannels().next();
		// noon is no time point of the daily series; a second pass over the channel gives the same
		for (int pass = 0; pass < 2; pass++) {
			List<Record> records = new ArrayList<Record>();
			for (RecordIterator it = scored.getRecordIterator(); it.hasNext();) {
				records.add(it.next());
			}
			assertEquals(Arrays.asList("C,1.5780096E9,3", "C,1.57788E9,0", "C,1.5778368E9,1"), rows(records));
		}
	}

	/**
	 * Here the layout gives centroids directly through centroidField. A's centroid (1, 2) is at
	 * distance 1 from (1 1) on D0, so t = 1 gets k * 0.5625. B's centroid (5, 1) coincides with (5
	 * 1) on day 1, a weight of (1 - 0)^2 = 1, so t = 2 gets k. The cross distances, 4 and the
	 * square root of 17, exceed the bandwidth and add nothing.
	 */
	@Test
	void theKernelDensityIsGivenAtTheLayoutCentroids() throws Exception {
		// with the input range job, the centroids are iteration 2 and KDE and the regular data 3 and 4
		Map<String, Object[]> in = pointInput(rec("POINT (1 1)", D0), rec("POINT (5 1)", D0 + DAY));
		in.put("lay", new Object[] { model("id", Storage.REAL, "region", Storage.STRING, "shape", Storage.STRING),
				Arrays.asList(rec(7, "A", "POINT (1 2)"), rec(8, "B", "POINT (5 1)")) });
		List<String> out = rows(run(points("KDE", param("layoutData", struct(param("dataStream", "lay"), param("geoKeyList", strings("region")),
				param("exportedGeoID", "id"), param("centroidField", "shape"))), param("checkInputFieldsRange", true)), in));
		double k = 3 / (4 * Math.PI);
		assertEquals(Arrays.asList("A,1,10.0," + k * 0.5625 + ",1.0,2.0,7.0", "A,2,,0.0,1.0,2.0,7.0", "A,3,30.0,0.0,1.0,2.0,7.0",
				"B,1,5.0,0.0,5.0,1.0,8.0", "B,2,6.0," + k + ",5.0,1.0,8.0", "B,3,,0.0,5.0,1.0,8.0"), out);
	}

	@Test
	void twoRecordsOfALocationAtOneTimeAreRefused() {
		Map<String, Object[]> in = regularInput();
		// The regular stream keeps its data model but holds only two records of A, both at D0; the
		// run refuses it with that code.
		in.put("reg", new Object[] { in.get("reg")[0], Arrays.asList(rec("A", D0, 1), rec("A", D0, 2)) });
		LocException e = assertThrows(LocException.class, () -> run(regular(false), in));
		assertEquals("AEQSD0032E", e.getLocMsg().getCode());
	}
}
