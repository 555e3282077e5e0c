/*
 * Runs the forest build and the forest scoring inside the framework locally for tests. provider
 * registers the build, map, reduce, descriptives and scoring components and directors under a
 * fresh temporary folder. build wraps the build as stream node "0" fed by the given records and
 * collects its output containers keyed by entry name. score runs the scoring director over a model
 * container and input records and gathers the data results. text, channel and pmmlContainer adapt
 * containers to strings and channels, and errorCode pulls the message code out of a thrown cause
 * chain.
 */
package com.qualara.ac.srf;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.DescriptivesIterativeExecutionDirector;
import com.qualara.ac.descriptives.DescriptivesMapComponent;
import com.qualara.ac.srf.score.SRFScoreDirector;
import com.qualara.ac.srf.score.SRFScoreMapComponent;
import com.qualara.ac.srf.score.SRFScoreReducerComponent;
import com.qualara.analyticframework.api.StreamExecutor;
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
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;

import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Test helper: the forest build as node "0" of a stream through the framework's StreamExecutor,
 * and the scoring director through the framework's DirectorRunner, with the map, reduce and
 * descriptives parts deployed as the program deploys them.
 */
public class SRFRun {

	static JarComponentProvider provider() throws Exception {
		// Each call makes a new temporary directory and a new provider, so build and score never
		// share one.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("srf").toString());
		provider.addComponent(new SRFComponent());
		provider.addComponent(new SRFMapComponent());
		provider.addComponent(new SRFReduceComponent());
		provider.addComponent(new DescriptivesMapComponent());
		provider.addDirector(new DescriptivesIterativeExecutionDirector());
		provider.addComponent(new SRFScoreMapComponent());
		provider.addComponent(new SRFScoreReducerComponent());
		// score later looks this director up under module srf and id srf_score.
		provider.addDirector(new SRFScoreDirector());
		return provider;
	}

	/** @return the containers the build gives, by the name of their entry */
	static Map<String, ReadableContainer> build(final Parameters params, RecordChannel input) throws Exception {
		// Node 0 runs component srf_ of module srf with the caller's parameters; its input is the
		// application input set for "0".
		ExecutionStream.Builder builder = new ExecutionStream.Builder()
				.setComponents(new Components(new StreamComponent() {
					{
						id = "0";
						moduleId = "srf";
						componentId = "srf_";
						parameters = params;
					}
				})).setDataConnections(new DataConnections().connect("0", "application"))
				.setApplicationInputData("0", input);
		StreamExecutor executor = StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(),
				new AfExecutionConfig(provider()));
		ContainerIterator it = executor.getOutputs().getItem("0").getContainerChannel().getContainerIterator();
		Map<String, ReadableContainer> out = new LinkedHashMap<String, ReadableContainer>();
		// Each container is opened and keyed by the first name of its entry set. A later container
		// with the same first name replaces the earlier value but keeps its place, since
		// LinkedHashMap keeps the order of first insertion.
		while (it.hasNext()) {
			ReadableContainer c = it.next();
			c.open();
			out.put(c.getEntriesSet().iterator().next(), c);
		}
		return out;
	}

	static String text(ReadableContainer c) {
		// Opens the container itself, so it also works on containers that build did not open.
		c.open();
		// Reads the first entry fully into bytes and decodes them as UTF-8.
		return new String(IOUtils.toRawBytes(c.getEntry(c.getEntriesSet().iterator().next()).getData(), true),
				StandardCharsets.UTF_8);
	}

	static ContainerChannel channel(final ReadableContainer c) {
		// Wraps one container as a channel named model. Each getContainerIterator call starts a
		// new iterator over the same single container, and progress is always 0.
		return new ContainerChannel() {
			public String getName() {
				return "model";
			}

			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = Collections.singletonList(c).iterator();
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

	/** @return the records the scoring director gives for the forest's container over the input */
	static List<Record> score(ReadableContainer pmml, Parameters params, final RecordChannel input) throws Exception {
		JarComponentProvider provider = provider();
		// The work carries the scoring director, the input data model, the caller's parameters,
		// the model container as input containers, a new temporary context path, and the records
		// as a DATA result named input.
		DirectorWork work = new DirectorWork.Builder().setDirector(provider.getDirector("srf", "srf_score"))
				.setInputDataModel(input.getDataModel()).setParameters(params).setInputContainers(channel(pmml))
				.setContextPath(new Path(Files.createTempDirectory("srf").toString()))
				.setData(new DirectorExecutionResults(
						new DirectorExecutionResults.Result("input", DirectorExecutionResults.Result.ResultType.DATA) {
							@Override
							public RecordChannel asRecordChannel() {
								return input;
							}
						}))
				.build();
		// Two worker threads; shutDown in finally stops them even when the run throws.
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		List<Record> out = new ArrayList<Record>();
		try {
			for (DirectorExecutionResults.Result r : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				// Only DATA results are collected, records in result order and then iterator
				// order.
				if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordIterator it = r.asRecordChannel().getRecordIterator();
					while (it.hasNext()) {
						out.add(it.next());
					}
				}
			}
		} finally {
			runner.shutDown();
		}
		return out;
	}

	/** @return a container of one PMML entry of the given text */
	static ReadableContainer pmmlContainer(final String xml) {
		// open and close do nothing. getEntry ignores its key and returns the same text for any
		// name, and getData makes a new stream on each call, so the entry can be read more than
		// once.
		return new ReadableContainer() {
			public void open() {
			}

			public void close() {
			}

			public String getName() {
				return "PMML";
			}

			public MetaData getMetaData() {
				return new MetaData();
			}

			public ContainerReadEntry getEntry(String key) {
				return new ContainerReadEntry(key, new MetaData()) {
					public InputStream getData() {
						return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
					}
				};
			}

			public ContainerReadEntry getEntryByMimeType(String mimeType) {
				// The mime type is ignored; the only entry is returned.
				return getEntry("PMML.xml");
			}

			public Set<String> getEntriesSet() {
				return Collections.singleton("PMML.xml");
			}
		};
	}

	/** @return the code of the first ACException in the causes of what the call throws */
	static String errorCode(Throwable e) {
		// Walks getCause links from the outermost throwable and returns null when no ACException
		// appears.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				return ((ACException) t).getLocMsg().getCode();
			}
		}
		return null;
	}
}
