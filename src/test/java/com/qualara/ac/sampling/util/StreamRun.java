/*
 * Test helpers that build in-memory inputs, run one component or director through the framework,
 * and flatten the results. model, rows and numbers create data models and records, and channel and
 * container wrap them as the record and container channels the framework reads. run deploys the
 * component in a temporary jar provider and executes a stream whose only node, "0", is connected
 * to the application input. direct runs a director over a record channel. records and column turn
 * outputs into lists that tests compare with assertEquals.
 */
package com.qualara.ac.sampling.util;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.utilities.path.Path;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Test helper: runs one component as node "0" of a stream through the framework's StreamExecutor,
 * with application input records (and an input container) and reads the records it gives.
 */
public class StreamRun {

	/** @return a model of real fields with the given names */
	public static DataModel model(final String... names) {
		// An anonymous subclass whose instance initializer assigns the fields; each name becomes a
		// continuous, real-stored input field, so model("n") gives one field called n.
		return new DataModel() {
			{
				Field[] f = new Field[names.length];
				for (int i = 0; i < names.length; i++) {
					f[i] = new Field(names[i], Measure.CONTINUOUS, Storage.REAL, Role.INPUT);
				}
				fields = new Fields(f);
			}
		};
	}

	/** @return records of real values, one a row */
	public static List<Record> rows(double[]... rows) {
		List<Record> out = new ArrayList<Record>();
		// Each anonymous record keeps a reference to its row array and builds a new RealVal on
		// every getField call; a position past the row's length throws
		// ArrayIndexOutOfBoundsException.
		for (final double[] row : rows) {
			out.add(new Record() {
				public DataVal getField(int pos) {
					return new RealVal(row[pos]);
				}

				public int getNumFields() {
					return row.length;
				}
			});
		}
		return out;
	}

	/** @return records holding 1 .. n in one int field */
	public static List<Record> numbers(int n) {
		List<Record> out = new ArrayList<Record>();
		for (int i = 1; i <= n; i++) {
			// Copying the loop counter into a final local gives each record its own number.
			// getField ignores pos, so any position returns that number.
			final long v = i;
			out.add(new Record() {
				public DataVal getField(int pos) {
					return new IntVal(v);
				}

				public int getNumFields() {
					return 1;
				}
			});
		}
		return out;
	}

	/**
	 * A record channel named "input" over the given model and list.
	 */
	public static RecordChannel channel(final DataModel model, final List<Record> records) {
		return new RecordChannel() {
			public String getName() {
				return "input";
			}

			public DataModel getDataModel() {
				return model;
			}

			// Each call starts a new iterator over the list, so the channel can be read more than
			// once; progress is reported as 0.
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

	/** @return a channel of one container, of the given name, with one entry of that name */
	public static ContainerChannel container(final String name, final String json) {
		// A fixed container whose open and close do nothing. getEntry returns an entry only when
		// the key equals the container name and returns null for any other key. Each getData call
		// returns a fresh stream of the JSON encoded as UTF-8, so the entry can be read
		// repeatedly.
		final ReadableContainer container = new ReadableContainer() {
			public void open() {
			}

			public void close() {
			}

			public String getName() {
				return name;
			}

			public MetaData getMetaData() {
				return new MetaData();
			}

			public ContainerReadEntry getEntry(String key) {
				return !name.equals(key) ? null : new ContainerReadEntry(key, new MetaData()) {
					public InputStream getData() {
						return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
					}
				};
			}

			// Lookups by mime type find nothing.
			public ContainerReadEntry getEntryByMimeType(String mimeType) {
				return null;
			}

			public Set<String> getEntriesSet() {
				return Collections.singleton(name);
			}
		};
		return new ContainerChannel() {
			public String getName() {
				return name;
			}

			// Each call returns a new iterator that yields the single container once.
			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Collections.singletonList(container).iterator();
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
	}

	/**
	 * Runs the component as node "0" of a stream over the input (and container, may be null).
	 * 
	 * @return the output of node "0"
	 */
	public static ComponentOutput run(final AnalyticComponent component, final Parameters params, RecordChannel input,
			ContainerChannel container, AnalyticComponent... deployed) throws Exception {
		// The provider works over a new temporary directory. It gets the tested component and any
		// extra components passed in, as the SDC test passes its map and reduce components.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(component);
		for (AnalyticComponent c : deployed) {
			provider.addComponent(c);
		}
		ExecutionStream.Builder builder = new ExecutionStream.Builder()
				.setComponents(new Components(new StreamComponent() {
					{
						id = "0";
						moduleId = component.getDescriptor().getModuleId();
						componentId = component.getDescriptor().getComponentId();
						parameters = params;
					}
				})).setDataConnections(new DataConnections().connect("0", "application"))
				.setApplicationInputData("0", input);
		// Input containers are attached only when a channel is given; null means none.
		if (container != null) {
			builder.setApplicationInputContainers("0", container);
		}
		// The outputs are looked up by the same node id, "0", that the stream component was given.
		StreamExecutor executor = StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(),
				new AfExecutionConfig(provider));
		return executor.getOutputs().getItem("0");
	}

	/**
	 * Runs the director moduleId:directorId of the provider over the input records, as the
	 * framework runs it, and returns the records of all its results.
	 */
	public static List<Record> direct(JarComponentProvider provider, String moduleId, String directorId, Parameters params,
			final RecordChannel input) throws Exception {
		// The work wraps the input channel as a single DATA result named "input", together with
		// the input's model, the parameters and a new temporary context path.
		DirectorWork work = new DirectorWork.Builder().setDirector(provider.getDirector(moduleId, directorId))
				.setInputDataModel(input.getDataModel()).setParameters(params)
				.setContextPath(new Path(Files.createTempDirectory("rt").toString()))
				.setData(new DirectorExecutionResults(
						new DirectorExecutionResults.Result("input", DirectorExecutionResults.Result.ResultType.DATA) {
							@Override
							public RecordChannel asRecordChannel() {
								return input;
							}
						}))
				.build();
		// The runner uses a pool of two threads and is shut down in the finally block even when
		// running or reading fails. The records of every result are appended in the order the
		// results come.
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		List<Record> out = new ArrayList<Record>();
		try {
			for (DirectorExecutionResults.Result r : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				RecordIterator it = r.asRecordChannel().getRecordIterator();
				while (it.hasNext()) {
					out.add(it.next());
				}
			}
		} finally {
			runner.shutDown();
		}
		return out;
	}

	/** @return the records of the first record channel of the output */
	public static List<Record> records(ComponentOutput output) {
		// Only the first record channel is drained; any further channels are ignored.
		Traversable<RecordChannel> channels = output.getRecordChannels();
		RecordIterator it = channels.next().getRecordIterator();
		List<Record> out = new ArrayList<Record>();
		while (it.hasNext()) {
			out.add(it.next());
		}
		return out;
	}

	/** @return field pos of each record, as a double */
	public static List<Double> column(List<Record> records, int pos) {
		List<Double> out = new ArrayList<Double>();
		for (Record r : records) {
			DataVal v = r.getField(pos);
			// A missing value, or one that reports isNull, becomes a null entry. Otherwise the
			// underlying value must be a Number, so IntVal 3 becomes 3.0, and a non-numeric field
			// would throw ClassCastException.
			out.add(v == null || v.isNull() ? null : ((Number) v.getUnderlyingValue()).doubleValue());
		}
		return out;
	}
}
