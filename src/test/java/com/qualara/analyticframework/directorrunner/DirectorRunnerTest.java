/*
 * Runs one- and two-pass directors through DirectorRunner and LocalPlanExecutor with a map and a
 * reduce component, and checks the records each pass yields. The input records b 2, a 1, b 7, a 4
 * go through the map stream, which multiplies each value by the shared byte 10 and keys the record
 * by its key. The reduce stream then sums what it receives. The Director picks its plan by a pass
 * counter that postAnalyze advances, and it records each pass's results as text so the tests can
 * compare the passes. The components are registered once, before all tests, in a shared static
 * provider.
 */
package com.qualara.analyticframework.directorrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.path.Path;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs a small director with a map component that keys each (key, value) record by its key and
 * multiplies the value by the factor it gets as shared data, and a reduce component that sums the
 * values it is given and lists them in the order they came.
 */
public class DirectorRunnerTest {

	/**
	 * Field positions are fixed: key is 0, value is 1 and list is 2, and rec, read and both
	 * components index records by these positions.
	 */
	static DataModel model() {
		return new DataModel() {
			{
				fields = new Fields(new Field("key", Measure.NOMINAL, Storage.STRING, Role.INPUT),
						new Field("value", Measure.CONTINUOUS, Storage.INT, Role.INPUT),
						new Field("list", Measure.TYPELESS, Storage.STRING, Role.NONE));
			}
		};
	}

	/**
	 * Each getRecordIterator call starts a new iterator over the same list, so a channel can be
	 * read more than once, for example by both loops of MapComponent.
	 */
	static RecordChannel channel(final String name, final List<Record> records) {
		return new RecordChannel() {
			public String getName() {
				return name;
			}

			public DataModel getDataModel() {
				return model();
			}

			public RecordIterator getRecordIterator() {
				final Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Record next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	/**
	 * Builds a record whose values line up with the positions of model(): a string key, an int
	 * value and a string list.
	 */
	static Record rec(String key, long value, String list) {
		final DataVal[] vals = { new StringVal(key), new IntVal(value), new StringVal(list) };
		return new Record() {
			public DataVal getField(int pos) {
				return vals[pos];
			}

			public int getNumFields() {
				return vals.length;
			}
		};
	}

	/**
	 * Yields c exactly once: the first next() clears the flag, so hasNext is false afterwards.
	 */
	static Traversable<RecordChannel> single(final RecordChannel c) {
		return new Traversable<RecordChannel>() {
			boolean more = true;

			public boolean hasNext() {
				return more;
			}

			public RecordChannel next() {
				more = false;
				return c;
			}
		};
	}

	/**
	 * Both components are registered under module afdtest and told apart only by id, which must
	 * match the componentId that Plan.stream puts into each stream.
	 */
	static abstract class TestComponent implements AnalyticComponent, RecordProducer {
		List<RecordChannel> inputs = new ArrayList<RecordChannel>();
		final String id;

		TestComponent(String id) {
			this.id = id;
		}

		public ComponentDescriptor getDescriptor() {
			return new ComponentDescriptor() {
				public String getModuleId() {
					return "afdtest";
				}

				public String getComponentId() {
					return id;
				}

				public String getDescription() {
					return id;
				}

				public Parameters getSupportedParameters() {
					return new Parameters();
				}

				public String getVersion() {
					return "1";
				}

				public String getVendor() {
					return "";
				}

				public String getCopyright() {
					return "";
				}
			};
		}

		public void init(ComponentContext context, Parameters parameters) {
		}

		/**
		 * Collects every input channel, the data and the shared-data channel alike, so
		 * getRecordChannels can look them up by name.
		 */
		public void setInputData(TraversableBuilder<RecordChannel> inputData) {
			Traversable<RecordChannel> t = inputData.build();
			while (t.hasNext()) {
				inputs.add(t.next());
			}
		}

		public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		}

		public void cancel() {
		}

		public void release() {
		}
	}

	public static class MapComponent extends TestComponent {
		public MapComponent() {
			super("map");
		}

		/**
		 * Reads the factor first, then scales the data, so the factor is known before any record
		 * is scaled; with no factor channel, values stay unscaled.
		 */
		public Traversable<? extends RecordChannel> getRecordChannels() {
			long factor = 1;
			List<Record> out = new ArrayList<Record>();
			for (RecordChannel c : inputs) {
				if (c.getName().equals("factor")) {
					try {
						// read() returns the first byte of the shared stream, here 10 from
						// getMapperSharedData, so values are scaled by ten.
						factor = ((OpaqueVal) c.getRecordIterator().next().getField(0)).asInputStream().read();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (RecordChannel c : inputs) {
				RecordIterator it = c.getRecordIterator();
				// The name check sits in the loop condition, so the factor channel is skipped
				// whole while every other channel is drained.
				while (!c.getName().equals("factor") && it.hasNext()) {
					Record r = it.next();
					String key = ((StringVal) r.getField(0)).getVal();
					long v = ((IntVal) r.getField(1)).getVal() * factor;
					// The key of the KeyedRecord is what the framework groups by; the list field
					// stays empty until the reduce step fills it.
					out.add(new KeyedRecord(key, rec(key, v, "")));
				}
			}
			return single(channel("mapped", out));
		}
	}

	public static class ReduceComponent extends TestComponent {
		public ReduceComponent() {
			super("reduce");
		}

		/**
		 * Sums the values of the first channel in arrival order, takes the key from the first
		 * record, and emits a single record whose list field joins the values with commas.
		 */
		public Traversable<? extends RecordChannel> getRecordChannels() {
			long sum = 0;
			String key = null;
			List<String> list = new ArrayList<String>();
			RecordIterator it = inputs.get(0).getRecordIterator();
			while (it.hasNext()) {
				Record r = it.next();
				key = key == null ? ((StringVal) r.getField(0)).getVal() : key;
				sum += ((IntVal) r.getField(1)).getVal();
				list.add(String.valueOf(((IntVal) r.getField(1)).getVal()));
			}
			return single(channel("sums", Arrays.asList(rec(key, sum, String.join(",", list)))));
		}
	}

	/**
	 * Both passes use one-component streams whose component "0" is linked to "application"; the
	 * shared data reaches the map as a channel named "factor".
	 */
	static class Plan implements DataParallelPlan, MapperSharedData {
		ExecutionStream stream(final String cid) {
			return new ExecutionStream(new Components(new StreamComponent() {
				{
					id = "0";
					componentId = cid;
					moduleId = "afdtest";
				}
			}), new DataConnections().connect("0", "application"), null);
		}

		public ExecutionStream getMapStream() {
			return stream("map");
		}

		public ExecutionStream getReduceStream() {
			return stream("reduce");
		}

		/**
		 * Byte 10 is the multiplier that MapComponent reads; the input values 2, 1, 7, 4 therefore
		 * become 20, 10, 70, 40.
		 */
		public Tuple2<String, InputStream> getMapperSharedData() {
			return new Tuple2<String, InputStream>("factor", new ByteArrayInputStream(new byte[] { 10 }));
		}

		/**
		 * Aims the shared data at component "0" of the map stream.
		 */
		public ComponentId getMapperTargetComponent() {
			return stream("map").getComponents().getComponentById("0");
		}
	}

	/** Groups by the key field, descending, values descending within a group, all in one reduce task. */
	static class SortedPlan extends Plan implements SortSpec, JobDimension {
		/**
		 * With key DESC and one reducer, all records come to one reduce task in the order b 70, b
		 * 20, a 40, a 10.
		 */
		public Set<Tuple2<String, Direction>> getSortingFields() {
			return new LinkedHashSet<Tuple2<String, Direction>>(
					Arrays.asList(new Tuple2<String, Direction>("key", Direction.DESC)));
		}

		public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
			return new LinkedHashSet<Tuple2<String, Direction>>(
					Arrays.asList(new Tuple2<String, Direction>("value", Direction.DESC)));
		}

		public Integer getNumMappersHint() {
			return null;
		}

		public Integer getNumReducersHint() {
			return 1;
		}
	}

	/** Reads the results of iteration 0 instead of the director's input. */
	static class FirstIterationPlan extends Plan implements IterationDataPointer {
		/**
		 * Iteration 0's output (a 50, b 90) becomes this pass's map input, so it is scaled again
		 * to a 500 and b 900.
		 */
		public Source[] readDataFromInputs() {
			return new Source[] { new IterationSource() {
				public int get() {
					return 0;
				}
			} };
		}
	}

	/**
	 * pass indexes plans: getExecutionPlan serves plans[pass], postAnalyze records that plan's
	 * results and moves on, and finished is true once every plan has been analyzed.
	 */
	static class Director implements IterativeExecutionDirector {
		final List<ExecutionPlan> plans;
		final List<String> analyzed = new ArrayList<String>();
		int pass = 0;

		Director(ExecutionPlan... plans) {
			this.plans = Arrays.asList(plans);
		}

		public DirectorDescriptor getDescriptor() {
			return new DirectorDescriptor() {
				public String getModuleId() {
					return "afdtest";
				}

				public String getDirectorId() {
					return "director";
				}

				public String getDescription() {
					return "";
				}

				public Parameters getSupportedParameters() {
					return new Parameters();
				}

				public String getVersion() {
					return "1";
				}

				public String getVendor() {
					return "";
				}

				public String getCopyright() {
					return "";
				}
			};
		}

		public void init(Parameters parameters, DirectorContext context) {
		}

		public ExecutionPlan getExecutionPlan() {
			return plans.get(pass);
		}

		/**
		 * Returns the results unchanged, so what the runner returns is the last pass's results as
		 * analyzed here.
		 */
		public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
			analyzed.add(read(previousResults));
			pass++;
			return previousResults;
		}

		public boolean finished() {
			return pass == plans.size();
		}

		public int getNumIterationsHint() {
			return plans.size();
		}
	}

	/**
	 * Formats each record as location, space, key=value, space, list, then a semicolon; e.g. "sums
	 * a=50 10,40;".
	 */
	static String read(DirectorExecutionResults results) {
		StringBuilder sb = new StringBuilder();
		for (DirectorExecutionResults.Result r : results) {
			RecordIterator it = r.asRecordChannel().getRecordIterator();
			while (it.hasNext()) {
				Record rec = it.next();
				sb.append(r.getLocation()).append(' ').append(((StringVal) rec.getField(0)).getVal()).append('=')
						.append(((IntVal) rec.getField(1)).getVal()).append(' ').append(((StringVal) rec.getField(2)).getVal()).append(';');
			}
		}
		return sb.toString();
	}

	static PluginProvider provider;

	@BeforeAll
	static void register() throws Exception {
		// The temporary folder becomes the provider's working directory; the components are added
		// as instances rather than loaded from jars.
		JarComponentProvider p = new JarComponentProvider(Files.createTempDirectory("afd").toString());
		p.addComponent(new MapComponent());
		p.addComponent(new ReduceComponent());
		provider = p;
	}

	/**
	 * The director's input is a single DATA result named "input" whose channel holds the four
	 * sample records.
	 */
	static DirectorExecutionResults run(Director director) {
		final RecordChannel input = channel("input",
				Arrays.asList(rec("b", 2, ""), rec("a", 1, ""), rec("b", 7, ""), rec("a", 4, "")));
		DirectorWork work = new DirectorWork.Builder().setDirector(director).setInputDataModel(model())
				.setParameters(new Parameters()).setContextPath(new Path("/tmp/afd-test"))
				.setData(new DirectorExecutionResults(new DirectorExecutionResults.Result("input",
						DirectorExecutionResults.Result.ResultType.DATA) {
					@Override
					public RecordChannel asRecordChannel() {
						return input;
					}
				})).build();
		// A pool of two threads runs the work; shutDown sits in finally so its threads are stopped
		// even when run throws.
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		try {
			return runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)));
		} finally {
			runner.shutDown();
		}
	}

	@Test
	void reducesEachKeyGroupOfTheMapOutput() {
		// A single pass: a gets 10 + 40 = 50 and b gets 20 + 70 = 90, each list in input order.
		Director director = new Director(new Plan());
		DirectorExecutionResults results = run(director);
		assertEquals("sums a=50 10,40;sums b=90 20,70;", read(results));
		assertEquals(Arrays.asList(read(results)), director.analyzed);
	}

	@Test
	void sortsGroupsAndRecordsAndDealsThemToTheAskedReducers() {
		// The one reduce task sees all four records, so its key is b, taken from the first record,
		// and its sum is 70 + 20 + 40 + 10 = 140.
		DirectorExecutionResults results = run(new Director(new SortedPlan()));
		assertEquals("sums b=140 70,20,40,10;", read(results));
	}

	@Test
	void iteratesUntilFinishedReadingEarlierIterations() {
		// The second pass scales iteration 0's sums again: 50 * 10 = 500 and 90 * 10 = 900, each
		// the only value in its group.
		Director director = new Director(new Plan(), new FirstIterationPlan());
		DirectorExecutionResults results = run(director);
		assertEquals(Arrays.asList("sums a=50 10,40;sums b=90 20,70;", "sums a=500 500;sums b=900 900;"),
				director.analyzed);
		assertEquals("sums a=500 500;sums b=900 900;", read(results));
	}
}
