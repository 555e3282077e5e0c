package com.qualara.analyticframework.cli;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.ParamsValidatorService;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.loader.osgi.OSGiComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.PluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.path.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The command-line start: runs a stream in the framework's XML form over CSV input and writes what
 * comes out, each record channel as CSV and each container's entries as files. A folder given as
 * input is handed in as a container whose entries are its files. A director, which a stream cannot
 * name, runs from a file {@code <director moduleId=".." directorId=".."><parameters>..</parameters></director>}
 * over CSV inputs and input containers.
 * <p>
 * Components and directors come from the jars in the folder of this program's jar (or the folder
 * named by the system property component.framework.bin.path), by their manifest headers; with -osgi
 * before the other arguments, from the service registry of an OSGi framework in which this
 * program's jar runs as a bundle.
 */
public class RunStream {

	private static final String MIME_TYPE = "mime-type";

	private static final String MIME_TYPES = ".mimetypes";

	/** the key of the container's own MIME type in .mimetypes */
	private static final String CONTAINER = ".";

	private static final String USAGE = "usage: RunStream [-osgi] <stream.xml|director.xml> <output folder> [<node id>=<input.csv>[,<datamodel.xml>]|<folder> ...]";

	public static void main(String[] args) {
		if (args.length < 2 || "-osgi".equals(args[0]) && args.length < 3) {
			System.err.println(USAGE);
			System.exit(2);
		}
		try {
			run(args);
		} catch (Exception e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				System.err.println("error: " + (t instanceof LocException
						? ((LocException) t).getLocMsg().getLocalizedMessage(Locale.getDefault()) : t.toString()));
			}
			System.exit(1);
		}
	}

	/**
	 * Runs the stream of args[0] with the CSV inputs of args[2..] and writes its outputs into the
	 * folder args[1]; with -osgi before them, in an OSGi framework.
	 */
	public static void run(String[] args) throws Exception {
		if ("-osgi".equals(args[0])) {
			runInFramework(Arrays.copyOfRange(args, 1, args.length));
		} else {
			run(args, new JarComponentProvider(componentFolder()));
		}
	}

	/**
	 * Runs with the components and directors of this program's jar, a bundle in a framework that
	 * stops when the run ends.
	 */
	private static void runInFramework(String[] args) throws Exception {
		Framework framework = startFramework();
		try {
			run(args, new OSGiComponentProvider(framework.getBundleContext()));
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	/**
	 * Starts a framework with its storage in a new temporary folder, and installs and starts this
	 * program's jar in it as a bundle, whose activator registers its components and directors; the
	 * bundle shares the framework's own classes from the class path.
	 */
	static Framework startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		framework.getBundleContext().installBundle("reference:" + RunStream.class.getProtectionDomain().getCodeSource().getLocation()).start();
		return framework;
	}

	private static void run(String[] args, PluginProvider provider) throws IOException, XMLStreamException {
		String xml = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		File out = new File(args[1]);
		out.mkdirs();
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		reader.nextTag();
		if ("director".equals(reader.getLocalName())) {
			runDirector(reader, provider, args, out);
			return;
		}
		ExecutionStream stream = new ExecutionStream();
		stream.fromXMLString(xml);
		ExecutionStream.Builder builder = new ExecutionStream.Builder(stream);
		Map<String, List<File>> folders = new LinkedHashMap<String, List<File>>();
		for (int i = 2; i < args.length; i++) {
			String[] input = args[i].split("=", 2);
			File file = new File(input[1].split(",")[0]);
			if (file.isDirectory()) {
				if (!folders.containsKey(input[0])) {
					folders.put(input[0], new ArrayList<File>());
				}
				folders.get(input[0]).add(file);
			} else {
				builder.setApplicationInputData(input[0], csvChannel(input[0], input[1]));
			}
		}
		for (Map.Entry<String, List<File>> e : folders.entrySet()) {
			builder.setApplicationInputContainers(e.getKey(), folderChannel(e.getValue()));
		}
		StreamExecutor executor = StreamExecutor.newExecutor(builder.build(), new RunExecutionContext(),
				new AfExecutionConfig(provider));
		try {
			IdMapping<ComponentOutput> outputs = executor.getOutputs();
			for (String id : outputs.getIds()) {
				ComponentOutput output = outputs.getItem(id);
				Traversable<RecordChannel> channels = output.getRecordChannels();
				for (int n = 0; channels != null && channels.hasNext(); n++) {
					writeCsv(channels.next(), new File(out, id + (n == 0 ? "" : "_" + n) + ".csv"), true);
				}
				if (output.getContainerChannel() != null) {
					ContainerIterator containers = output.getContainerChannel().getContainerIterator();
					for (int n = 0; containers.hasNext(); n++) {
						writeEntries(containers.next(), new File(out, id + (n == 0 ? "" : "_" + n)));
					}
				}
				if (output.getEmptyChannel() != null) {
					output.getEmptyChannel().execute();
				}
			}
		} finally {
			executor.terminate();
		}
	}

	/**
	 * Runs the director that the reader stands on over the CSV inputs and the folder containers of
	 * args[2..], and writes each record result as CSV and each container result's entries as files.
	 * The data model of the first CSV is the director's input data model.
	 */
	private static void runDirector(XMLStreamReader reader, PluginProvider provider, String[] args, File out)
			throws IOException, XMLStreamException {
		String moduleId = reader.getAttributeValue(null, "moduleId");
		String directorId = reader.getAttributeValue(null, "directorId");
		ExecutionDirector director = provider.getDirector(moduleId, directorId);
		if (director == null) {
			throw new IllegalArgumentException("no director " + moduleId + ":" + directorId);
		}
		Parameters params = new Parameters();
		reader.nextTag();
		params.read(reader);
		params = ParamsValidatorService.get().getValidator()
				.validateParams(moduleId + ":" + directorId, params, director.getDescriptor().getSupportedParameters()).getParameters();
		List<DirectorExecutionResults.Result> data = new ArrayList<DirectorExecutionResults.Result>();
		DataModel model = null;
		List<File> folders = new ArrayList<File>();
		for (int i = 2; i < args.length; i++) {
			String[] input = args[i].split("=", 2);
			if (new File(input[1]).isDirectory()) {
				folders.add(new File(input[1]));
			} else {
				// each CSV is one data result, named by the name before "="
				final RecordChannel csv = csvChannel(input[0], input[1]);
				model = model == null ? csv.getDataModel() : model;
				data.add(new DirectorExecutionResults.Result(input[0], DirectorExecutionResults.Result.ResultType.DATA) {
					@Override
					public RecordChannel asRecordChannel() {
						return csv;
					}
				});
			}
		}
		DirectorWork work = new DirectorWork.Builder().setDirector(director).setInputDataModel(model)
				.setInputContainers(folders.isEmpty() ? null : folderChannel(folders))
				.setParameters(params).setContextPath(new Path(Files.createTempDirectory("director").toString()))
				.setData(new DirectorExecutionResults(data))
				.build();
		DirectorRunner runner = new DirectorRunner(Executors.newFixedThreadPool(2), provider);
		try {
			int n = 0;
			for (DirectorExecutionResults.Result result : runner.run(work, new LocalPlanExecutor(new AfExecutionConfig(provider)))) {
				String name = "result" + (n++ == 0 ? "" : "_" + (n - 1));
				if (result.asRecordChannel() != null) {
					writeCsv(result.asRecordChannel(), new File(out, name + ".csv"), false);
				}
				if (result.asContainerChannel() != null) {
					ContainerIterator containers = result.asContainerChannel().getContainerIterator();
					for (int c = 0; containers.hasNext(); c++) {
						writeEntries(containers.next(), new File(out, name + (c == 0 ? "" : "_" + c)));
					}
				}
			}
		} finally {
			runner.shutDown();
		}
	}

	/** The CSV channel of "input.csv[,datamodel.xml]", named by the name before "=" in its argument. */
	private static RecordChannel csvChannel(String name, String spec) throws IOException {
		String[] files = spec.split(",");
		DataModel model = null;
		if (files.length > 1) {
			model = new DataModel();
			model.fromXMLString(new String(Files.readAllBytes(new File(files[1]).toPath()), StandardCharsets.UTF_8));
		}
		return new CsvChannel(name, new File(files[0]), model);
	}

	/**
	 * A channel of one container a folder, named after its first folder.
	 */
	private static ContainerChannel folderChannel(final List<File> folders) throws IOException {
		final List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
		for (File folder : folders) {
			containers.add(folderContainer(folder));
		}
		return AFUtils.toContainerChannel(folders.get(0).getName(), containers);
	}

	/**
	 * A container named after the folder, whose entries are the folder's files; its MIME type and
	 * theirs come from the folder's file .mimetypes, where there is one.
	 */
	private static ReadableContainer folderContainer(final File folder) throws IOException {
		final Properties mimeTypes = new Properties();
		File types = new File(folder, MIME_TYPES);
		if (types.isFile()) {
			try (InputStream in = new FileInputStream(types)) {
				mimeTypes.load(in);
			}
		}
		return new ReadableContainer() {
			@Override
			public void open() {
			}

			@Override
			public void close() {
			}

			@Override
			public String getName() {
				return folder.getName();
			}

			@Override
			public MetaData getMetaData() {
				String mimeType = mimeTypes.getProperty(CONTAINER);
				return mimeType == null ? new MetaData() : new MetaData(new Tuple2<String, String>(MIME_TYPE, mimeType));
			}

			@Override
			public ContainerReadEntry getEntry(final String key) {
				final File file = new File(folder, key);
				String mimeType = mimeTypes.getProperty(key);
				MetaData meta = mimeType == null ? new MetaData() : new MetaData(new Tuple2<String, String>(MIME_TYPE, mimeType));
				return key.startsWith(".") || !file.isFile() ? null : new ContainerReadEntry(key, meta) {
					@Override
					public InputStream getData() {
						try {
							return new FileInputStream(file);
						} catch (FileNotFoundException e) {
							throw new IllegalStateException(e);
						}
					}
				};
			}

			@Override
			public ContainerReadEntry getEntryByMimeType(String mimeType) {
				for (String key : mimeTypes.stringPropertyNames()) {
					if (!key.equals(CONTAINER) && mimeTypes.getProperty(key).equals(mimeType)) {
						return getEntry(key);
					}
				}
				return null;
			}

			@Override
			public Set<String> getEntriesSet() {
				Set<String> keys = new LinkedHashSet<String>();
				for (String name : folder.list()) {
					if (!name.startsWith(".") && new File(folder, name).isFile()) {
						keys.add(name);
					}
				}
				return keys;
			}
		};
	}

	private static String componentFolder() throws URISyntaxException {
		String folder = System.getProperty("component.framework.bin.path");
		if (folder != null) {
			return folder;
		}
		// The folder that holds this program's jar; run from a classes folder, the folder above it.
		return new File(RunStream.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
	}

	/**
	 * Writes the records as CSV, with the key of keyed records in a first column "key" when keys
	 * are asked for, and the channel's data model beside it as name.datamodel.xml.
	 */
	private static void writeCsv(RecordChannel channel, File file, boolean keys) throws IOException {
		String path = file.getPath();
		Files.write(new File(path.substring(0, path.length() - 4) + ".datamodel.xml").toPath(),
				channel.getDataModel().toXmlString().getBytes(StandardCharsets.UTF_8));
		RecordIterator it = channel.getRecordIterator();
		Record first = it.hasNext() ? it.next() : null;
		boolean keyed = keys && (first instanceof KeyedRecord || channel instanceof CustomRecordChannel);
		try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
			List<String> names = new ArrayList<String>();
			if (keyed) {
				names.add("key");
			}
			for (Field f : channel.getDataModel().getFields()) {
				names.add(quote(f.getName()));
			}
			w.println(String.join(",", names));
			for (Record r = first; r != null; r = it.hasNext() ? it.next() : null) {
				List<String> cells = new ArrayList<String>();
				if (keyed) {
					String key = r instanceof KeyedRecord ? ((KeyedRecord) r).getKey() : null;
					cells.add(key == null ? "" : quote(key));
				}
				for (int i = 0; i < r.getNumFields(); i++) {
					DataVal v = r.getField(i);
					cells.add(v == null || v.isNull() ? "" : quote(String.valueOf(v.getUnderlyingValue())));
				}
				w.println(String.join(",", cells));
			}
		}
	}

	/**
	 * Writes each entry as a file, and the MIME types of the container (under the key ".") and of
	 * its entries into the file .mimetypes, so the folder can be handed in again as a container.
	 */
	private static void writeEntries(ReadableContainer container, File folder) throws IOException {
		folder.mkdirs();
		container.open();
		Properties mimeTypes = new Properties();
		try {
			String type = container.getMetaData() != null ? container.getMetaData().getAttribute(MIME_TYPE) : null;
			if (type != null) {
				mimeTypes.setProperty(CONTAINER, type);
			}
			for (String key : container.getEntriesSet()) {
				ContainerReadEntry entry = container.getEntry(key);
				String mimeType = entry.getMetaData() != null ? entry.getMetaData().getAttribute(MIME_TYPE) : null;
				if (mimeType != null) {
					mimeTypes.setProperty(key, mimeType);
				}
				try (InputStream in = entry.getData()) {
					File file = new File(folder, key);
					file.getParentFile().mkdirs();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			container.close();
		}
		if (!mimeTypes.isEmpty()) {
			try (OutputStream out = new FileOutputStream(new File(folder, MIME_TYPES))) {
				mimeTypes.store(out, null);
			}
		}
	}

	private static String quote(String s) {
		return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	/** Splits one CSV line; a quoted cell may hold commas and doubled quotes. */
	static List<String> split(String line) {
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				cell.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				cells.add(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.add(cell.toString());
		return cells;
	}

	/**
	 * Application input read from a CSV file whose header names the fields. Without a data model,
	 * a column whose values are all whole numbers is a continuous integer, all numbers a continuous
	 * real, else a nominal string; an empty cell is a missing value.
	 */
	static class CsvChannel implements RecordChannel {
		private final String name;
		private final List<String[]> rows = new ArrayList<String[]>();
		private final DataModel model;

		CsvChannel(String name, File file, DataModel model) throws IOException {
			this.name = name;
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			List<String> header = split(lines.get(0));
			for (String line : lines.subList(1, lines.size())) {
				if (!line.isEmpty()) {
					rows.add(split(line).toArray(new String[0]));
				}
			}
			this.model = model != null ? model : inferModel(header);
		}

		private DataModel inferModel(List<String> header) {
			Fields.Builder fields = new Fields.Builder();
			for (int i = 0; i < header.size(); i++) {
				Storage storage = Storage.INT;
				for (String[] row : rows) {
					String v = i < row.length ? row[i].trim() : "";
					if (v.isEmpty()) {
						continue;
					}
					if (storage == Storage.INT && !v.matches("[-+]?\\d+")) {
						storage = Storage.REAL;
					}
					if (storage == Storage.REAL) {
						try {
							Double.parseDouble(v);
						} catch (NumberFormatException e) {
							storage = Storage.STRING;
							break;
						}
					}
				}
				fields.addField(new Field(header.get(i).trim(), storage == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS,
						storage, Role.INPUT));
			}
			return new DataModel.Builder().setFields(fields.build()).build();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public DataModel getDataModel() {
			return model;
		}

		@Override
		public RecordIterator getRecordIterator() {
			final Iterator<String[]> it = rows.iterator();
			return new RecordIterator() {
				private int read = 0;

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public Record next() {
					String[] row = it.next();
					read++;
					List<DataVal> vals = new ArrayList<DataVal>();
					Fields fields = model.getFields();
					for (int i = 0; i < fields.getNumberOfFields(); i++) {
						Field field = fields.getField(i);
						String cell = i < row.length ? row[i].trim() : "";
						vals.add(field.getStructure() == Structure.LIST ? list(field.getStorage(), cell) : value(field.getStorage(), cell));
					}
					return new RecordUtils.ListValsRecord(vals);
				}

				@Override
				public float getProgress() {
					return rows.isEmpty() ? 1f : (float) read / rows.size();
				}
			};
		}

		/** A list cell as the start writes it, [1.0, null, 3.0]; null is a missing element. */
		private static DataVal list(Storage storage, String v) {
			if (v.isEmpty()) {
				return ListVal.makeNull();
			}
			List<DataVal> items = new ArrayList<DataVal>();
			String inner = v.substring(1, v.length() - 1).trim();
			for (String item : inner.isEmpty() ? new String[0] : inner.split(",")) {
				items.add(value(storage, "null".equals(item.trim()) ? "" : item.trim()));
			}
			return new ListVal(storage == Storage.INT ? DataVal.DataType.INT
					: storage == Storage.STRING ? DataVal.DataType.STRING : DataVal.DataType.REAL, items);
		}

		private static DataVal value(Storage storage, String v) {
			switch (storage) {
			case INT:
				return v.isEmpty() ? IntVal.makeNull() : new IntVal(Long.parseLong(v));
			case STRING:
				return v.isEmpty() ? StringVal.makeNull() : new StringVal(v);
			default:
				return v.isEmpty() ? RealVal.makeNull() : new RealVal(Double.parseDouble(v));
			}
		}
	}
}
