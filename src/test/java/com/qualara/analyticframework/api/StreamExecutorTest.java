/*
 * Runs an execution stream read from XML through StreamExecutor, with the filterFields component
 * loaded from a jar that pluginFolder writes into a temporary folder. The stream sends two
 * in-memory rows into c1, which keeps field c and one more. c1's output goes on to c2, which keeps
 * a, and to the application. Context supplies a small cache size and a Listener that records
 * errors, completions and messages in the test's fields, which the tests check alongside the
 * outputs. The tests cover loading and running, a cached node, a failing component, parameter
 * validation and an XML round trip.
 */
package com.qualara.analyticframework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.filterFields.FilterFieldsComponent;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.listeners.CompletionListener;
import com.qualara.analyticframework.api.listeners.ErrorListener;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.datarecord.StringVal;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StreamExecutorTest {

	/**
	 * The first %s goes inside c1's tag as an attribute such as cacheOutput, and the second is the
	 * field c1 keeps after c; with a, rows 1,2,3 and 4,5,6 come out of c1 as c then a, giving 31
	 * and 64.
	 */
	private static final String STREAM = "<execution><components>"
			+ "<component id=\"c1\" componentId=\"filterFields\" moduleId=\"filterFields\"%s><parameters>"
			+ "<param name=\"fieldList\"><list><string>c</string><string>%s</string></list></param>"
			+ "</parameters></component>"
			+ "<component id=\"c2\" componentId=\"filterFields\" moduleId=\"filterFields\"><parameters>"
			+ "<param name=\"fieldList\"><list><string>a</string></list></param>"
			+ "</parameters></component>"
			+ "</components><dataflow><connect from=\"c1\" to=\"c2, application\"/></dataflow>"
			+ "<containersflow/></execution>";

	@TempDir
	Path dir;

	/**
	 * The listener writes into these fields; JUnit makes a new instance for each test, so they
	 * start empty and at zero.
	 */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	private int completions = 0;
	private final List<String> messages = new ArrayList<String>();

	private class Context extends ExecutionContext {
		@Override
		public String getExecutionId() {
			return "test";
		}

		@Override
		public String resolvePath(String path) {
			return path;
		}

		@Override
		public int getContextSeed() {
			return 0;
		}

		@Override
		public ContextProperties getProperties() {
			ContextProperties p = new ContextProperties();
			// small enough that cached records go on to a file
			p.put(AF_IO_CACHE_SIZE, 40);
			return p;
		}

		@Override
		public ExecutionListener getExecutionListener() {
			// Each call makes a new Listener, but every one writes to the same outer fields.
			return new Listener();
		}
	}

	/**
	 * Joins the three listener interfaces so that one object, returned as the execution listener,
	 * receives errors, completions and messages.
	 */
	private interface All extends ErrorListener, CompletionListener, MessageListener {
	}

	private class Listener implements All {
		@Override
		public void onMessage(String moduleId, String entityId, Message message) {
			messages.add(moduleId + ":" + message.getMsgType() + ":" + message.getLocMsg().getCode());
		}

		@Override
		public void onError(Throwable error) {
			errors.add(error);
		}

		@Override
		public void onComplete() {
			completions++;
		}
	}

	/** A folder with a jar that names the filter component in its manifest, with its classes. */
	private String pluginFolder() throws Exception {
		// The classes are walked as files below, so this location has to be a directory of class
		// files rather than a jar.
		Path classes = Paths.get(FilterFieldsComponent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path pkg = classes.resolve("com/qualara/ac/filterFields");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The provider is given only the folder, and this manifest attribute names the component
		// class inside the jar.
		mf.getMainAttributes().putValue("AF-Component-Class", FilterFieldsComponent.class.getName());
		Path folder = Files.createDirectories(dir.resolve("plugins"));
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("filter.jar").toFile()), mf);
				Stream<Path> files = Files.walk(pkg)) {
			// The method reference is cast to Iterable so that the stream can be walked with a
			// for-each loop.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are relative to the class root and use forward slashes even where
				// the file system separator is a backslash.
				jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
				jar.write(Files.readAllBytes(f));
				jar.closeEntry();
			}
		}
		return folder.toString();
	}

	private static RecordChannel input(final String[][] rows) {
		final DataModel dm = new DataModel.Builder().setFields(new Fields(
				new Field("a", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field("b", Measure.NOMINAL, Storage.STRING, Role.INPUT),
				new Field("c", Measure.NOMINAL, Storage.STRING, Role.INPUT))).build();
		return new RecordChannel() {
			@Override
			public String getName() {
				return "in";
			}

			@Override
			public DataModel getDataModel() {
				return dm;
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Each call starts a new iterator at row 0, so the channel can be read more than
				// once.
				return new RecordIterator() {
					int i = 0;

					@Override
					public boolean hasNext() {
						return i < rows.length;
					}

					@Override
					public Record next() {
						List<DataVal> vals = new ArrayList<DataVal>();
						for (String v : rows[i++]) {
							vals.add(new StringVal(v));
						}
						return new RecordUtils.ListValsRecord(vals);
					}

					@Override
					public float getProgress() {
						return (float) i / rows.length;
					}
				};
			}
		};
	}

	private StreamExecutor executor(String cache, String second) throws Exception {
		return executor(String.format(STREAM, cache, second));
	}

	private StreamExecutor executor(String xml) throws Exception {
		ExecutionStream read = new ExecutionStream();
		read.fromXMLString(xml);
		// The rows go in as the application input of c1, and each executor also writes a new
		// plugin folder.
		ExecutionStream stream = new ExecutionStream.Builder(read)
				.setApplicationInputData("c1", input(new String[][] { { "1", "2", "3" }, { "4", "5", "6" } })).build();
		return StreamExecutor.newExecutor(stream, new Context(),
				new AfExecutionConfig(new JarComponentProvider(pluginFolder())));
	}

	private static List<String> rows(Traversable<RecordChannel> channels) {
		List<String> rows = new ArrayList<String>();
		RecordIterator it = channels.next().getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < r.getNumFields(); i++) {
				// Fields are joined without separators, so a row with c = 3 and a = 1 reads 31.
				sb.append(r.getField(i).getUnderlyingValue());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	public void streamRunsComponentsLoadedFromAFolderOfJars() throws Exception {
		StreamExecutor executor = executor("", "a");
		IdMapping<ComponentOutput> outputs = executor.getOutputs();
		assertEquals(Arrays.asList("c1", "c2"), new ArrayList<String>(outputs.getIds()));
		assertEquals(Arrays.asList("31", "64"), rows(outputs.getItem("c1").getRecordChannels()));
		assertEquals(Arrays.asList("1", "4"), rows(outputs.getItem("c2").getRecordChannels()));
		// The outputs were read above, and the later run still gives one completion and no error.
		executor.executeAndTerminate();
		assertEquals(1, completions);
		assertEquals(0, errors.size());
	}

	@Test
	public void cachedNodeIsReadBackFromTheCacheByItsConsumer() throws Exception {
		StreamExecutor executor = executor(" cacheOutput=\"true\"", "a");
		IdMapping<ComponentOutput> outputs = executor.getOutputs();
		// c2 is read first, so it consumes c1's cached output, and c1's rows can still be read
		// afterwards.
		assertEquals(Arrays.asList("1", "4"), rows(outputs.getItem("c2").getRecordChannels()));
		assertEquals(Arrays.asList("31", "64"), rows(outputs.getItem("c1").getRecordChannels()));
		executor.terminate();
	}

	@Test
	public void componentErrorReachesTheErrorListener() throws Exception {
		// c1 asks for a field the input lacks, so execute throws, and the same exception object
		// reaches the error listener with no completion.
		StreamExecutor executor = executor("", "missing");
		ComponentException e = assertThrows(ComponentException.class, executor::execute);
		assertEquals(1, errors.size());
		assertSame(e, errors.get(0));
		assertEquals(0, completions);
	}

	@Test
	public void parametersAreCheckedAgainstTheDescriptor() throws Exception {
		String c2 = "<param name=\"fieldList\"><list><string>a</string></list></param>";
		// An unknown parameter on c2 gives only a warning message, and the run goes on.
		StreamExecutor executor = executor(String.format(STREAM, "", "a").replace(c2, c2 + "<param name=\"extra\"><int>1</int></param>"));
		executor.execute();
		assertEquals(Arrays.asList("filterFields:WARN:AEQAF0002E"), messages);

		// Removing c2's fieldList fails validation instead, and the exception also reaches the
		// error listener.
		executor = executor(String.format(STREAM, "", "a").replace(c2, ""));
		ParamValidationException e = assertThrows(ParamValidationException.class, executor::execute);
		assertEquals("AEQAF0001E", e.getLocMsg().getCode());
		assertSame(e, errors.get(0));
	}

	@Test
	public void streamXmlRoundTrip() throws Exception {
		ExecutionStream read = new ExecutionStream();
		// String.replace changes every <parameters>, so both components get a struct holding an
		// int, a real, a boolean and a null string.
		read.fromXMLString(String.format(STREAM, " cacheOutput=\"true\"", "a").replace("<parameters>",
				"<parameters><param name=\"s\"><struct><param name=\"n\"><int>-3</int></param>"
						+ "<param name=\"x\"><real>0.25</real></param><param name=\"f\"><boolean>true</boolean></param>"
						+ "<param name=\"z\"><string null=\"true\"/></param></struct></param>"));
		ExecutionStream again = new ExecutionStream();
		again.fromXMLString(read.toXmlString());
		assertEquals(read, again);
		// The int parameter reads back as a Long.
		assertEquals(-3L, read.getComponents().getComponentById("c2").getParameters().getValueOf("s",
				com.qualara.analyticframework.api.parameters.values.StructParamValue.class).get("n").getRawValue());
	}
}
