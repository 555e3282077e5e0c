package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Runs a single data-parallel plan of a director in this process; it is the function that
 * DirectorRunner applies to each plan that is neither parallel nor delegate.
 * <p>
 * The map stream runs over the records of the work's data: once for a data-parallel plan, once
 * for each instruction of a task-parallel plan. The map output is grouped by key: by the values of
 * the sorting fields when the plan is a SortSpec, else by the key of KeyedRecords. Groups are
 * ordered by key, and the records of a group by the secondary sorting fields. The groups are dealt
 * to the number of reduce tasks the plan asks for, or one task a group when it asks for none, and
 * the reduce stream runs once a task over the records of its groups. The output channels of all
 * tasks are put together by name into one DATA result each, with the containers the streams give.
 */
public class LocalPlanExecutor implements Function1<DirectorWork, DirectorExecutionResults> {

	private final static Logger log = Logger.getLogger(LocalPlanExecutor.class);

	private static final String MAX_MAP_TASKS = "max.map.parallel.tasks";
	private static final String MAX_REDUCE_TASKS = "max.reduce.parallel.tasks";
	private static final String MAX_THREADS = "component.framework.max.threads";

	private final ExecutionConfig config;

	/**
	 * @param config gives the components that the plans' streams name
	 */
	public LocalPlanExecutor(ExecutionConfig config) {
		this.config = config;
	}

	@Override
	public DirectorExecutionResults apply(DirectorWork work) {
		ExecutionPlan plan = work.getExecutionPlan();
		if (plan == null) {
			// a director with nothing to run in this iteration gets no results
			return new DirectorExecutionResults();
		}
		if (plan instanceof JoinExecutionPlan) {
			return join((JoinExecutionPlan) plan, work);
		}
		if (!(plan instanceof DataParallelPlan) && !(plan instanceof NonEquiJoinPlan)) {
			throw new UnsupportedOperationException("Plan " + plan + " can not run in this process");
		}
		// A non-equi join plan runs its map stream over the records of all its sources.
		ExecutionStream mapStream = plan instanceof NonEquiJoinPlan ? ((NonEquiJoinPlan) plan).getMapStreams().iterator().next()
				: ((DataParallelPlan) plan).getMapStream();
		if (plan instanceof JobAware) {
			int tasks = Config.getInt(MAX_THREADS, Runtime.getRuntime().availableProcessors());
			Properties props = new Properties();
			props.put(MAX_MAP_TASKS, tasks);
			props.put(MAX_REDUCE_TASKS, tasks);
			((JobAware) plan).setProperties(props);
		}

		List<RecordChannel> data = new ArrayList<RecordChannel>();
		if (work.getData() != null) {
			for (DirectorExecutionResults.Result r : work.getData()) {
				if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					data.add(r.asRecordChannel());
				}
			}
		}

		Output mapOut = new Output();
		Tuple2<String, byte[]> mapShared = null;
		ComponentId mapTarget = null;
		if (plan instanceof MapperSharedData) {
			mapShared = readShared(((MapperSharedData) plan).getMapperSharedData());
			mapTarget = ((MapperSharedData) plan).getMapperTargetComponent();
		}
		if (plan instanceof TaskParallelPlan) {
			Tuple2<String, Collection<InputStream>> ins = ((TaskParallelPlan) plan).getMapperInstructions();
			int task = 0;
			for (InputStream in : ins._2()) {
				List<RecordChannel> inputs = new ArrayList<RecordChannel>();
				inputs.add(sharedChannel(readShared(new Tuple2<String, InputStream>(ins._1(), in))));
				if (plan instanceof MappersShareDataSource) {
					inputs.addAll(data);
				}
				runStream(mapStream, task++, inputs, mapShared, mapTarget, mapOut);
			}
		} else {
			runStream(mapStream, 0, data, mapShared, mapTarget, mapOut);
		}
		progress(work, 0.5f);

		ExecutionStream reduceStream = plan instanceof NonEquiJoinPlan ? ((NonEquiJoinPlan) plan).getReduceStream()
				: ((DataParallelPlan) plan).getReduceStream();
		if (reduceStream == null) {
			progress(work, 1.0f);
			return mapOut.results();
		}

		Tuple2<String, byte[]> redShared = null;
		ComponentId redTarget = null;
		if (plan instanceof ReducerSharedData) {
			redShared = readShared(((ReducerSharedData) plan).getReducerSharedData());
			redTarget = ((ReducerSharedData) plan).getReducerTargetComponent();
		}
		List<Map<String, List<Record>>> groups = group(plan, mapOut);
		Integer hint = plan instanceof JobDimension ? ((JobDimension) plan).getNumReducersHint() : null;
		int numReducers = hint != null && hint > 0 ? hint : groups.size();

		Output reduceOut = new Output();
		boolean ran = false;
		for (int r = 0; r < numReducers; r++) {
			// Groups are dealt in key order, so reduce task r gets groups r, r + n, r + 2n, ...
			Map<String, List<Record>> taskRecords = new LinkedHashMap<String, List<Record>>();
			for (int g = r; g < groups.size(); g += numReducers) {
				for (Map.Entry<String, List<Record>> e : groups.get(g).entrySet()) {
					List<Record> l = taskRecords.get(e.getKey());
					if (l == null) {
						taskRecords.put(e.getKey(), l = new ArrayList<Record>());
					}
					l.addAll(e.getValue());
				}
			}
			if (taskRecords.isEmpty() && (ran || !groups.isEmpty())) {
				continue;
			}
			List<RecordChannel> inputs = new ArrayList<RecordChannel>();
			for (Map.Entry<String, Stored> e : mapOut.channels.entrySet()) {
				List<Record> l = taskRecords.get(e.getKey());
				if (l != null || groups.isEmpty()) {
					// The grouped map output reaches the reducers as plain channels, which they do not
					// filter out as custom ones.
					Stored st = e.getValue();
					inputs.add(new Stored(st.name, st.dataModel, false, l != null ? l : new ArrayList<Record>()).asChannel());
				}
			}
			runStream(reduceStream, r, inputs, redShared, redTarget, reduceOut);
			ran = true;
		}
		progress(work, 1.0f);
		return reduceOut.results();
	}

	/**
	 * Runs an inner join plan over the results of earlier iterations, each source named
	 * "director.input." and its iteration: the records of the left and right sources of the matching
	 * fields whose values are equal make one record, of the output fields of the left source and
	 * then those of the right source.
	 */
	private static DirectorExecutionResults join(JoinExecutionPlan plan, DirectorWork work) {
		Map<String, RecordChannel> sources = new LinkedHashMap<String, RecordChannel>();
		for (DirectorExecutionResults.Result r : work.getData()) {
			if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA && !sources.containsKey("director.input." + r.getIteration())) {
				sources.put("director.input." + r.getIteration(), r.asRecordChannel());
			}
		}
		List<JoinExecutionPlan.MatchingField> matching = new ArrayList<JoinExecutionPlan.MatchingField>(plan.getMatchingFields());
		String left = matching.get(0).getLeftField().getSourceName();
		String right = matching.get(0).getRightField().getSourceName();
		RecordChannel lc = sources.get(left);
		RecordChannel rc = sources.get(right);
		int[] lKey = new int[matching.size()];
		int[] rKey = new int[matching.size()];
		for (int i = 0; i < lKey.length; i++) {
			lKey[i] = lc.getDataModel().getFields().getFieldPos(matching.get(i).getLeftField().getFieldName());
			rKey[i] = rc.getDataModel().getFields().getFieldPos(matching.get(i).getRightField().getFieldName());
		}
		List<Field> outFields = new ArrayList<Field>();
		int[] lOut = outPositions(lc.getDataModel(), plan.getOutputFields().get(left), outFields);
		int[] rOut = outPositions(rc.getDataModel(), plan.getOutputFields().get(right), outFields);
		Map<String, List<Record>> rightByKey = new LinkedHashMap<String, List<Record>>();
		RecordIterator it = rc.getRecordIterator();
		while (it.hasNext()) {
			Record rec = new ArrayRecord(it.next());
			String key = joinKey(rec, rKey);
			List<Record> l = rightByKey.get(key);
			if (l == null) {
				rightByKey.put(key, l = new ArrayList<Record>());
			}
			l.add(rec);
		}
		List<Record> out = new ArrayList<Record>();
		it = lc.getRecordIterator();
		while (it.hasNext()) {
			Record rec = it.next();
			List<Record> matches = rightByKey.get(joinKey(rec, lKey));
			for (Record m : matches == null ? new ArrayList<Record>() : matches) {
				DataVal[] vals = new DataVal[lOut.length + rOut.length];
				for (int i = 0; i < lOut.length; i++) {
					vals[i] = rec.getField(lOut[i]);
				}
				for (int i = 0; i < rOut.length; i++) {
					vals[lOut.length + i] = m.getField(rOut[i]);
				}
				out.add(new ArrayRecord(vals));
			}
		}
		final Stored joined = new Stored("joinOutputChannel",
				new DataModel().withFields(outFields.toArray(new Field[outFields.size()])), false, out);
		List<DirectorExecutionResults.Result> ret = new ArrayList<DirectorExecutionResults.Result>();
		ret.add(new DirectorExecutionResults.Result(joined.name, DirectorExecutionResults.Result.ResultType.DATA) {
			@Override
			public RecordChannel asRecordChannel() {
				return joined.asChannel();
			}
		});
		return new DirectorExecutionResults(ret);
	}

	private static int[] outPositions(DataModel dm, Collection<String> names, List<Field> outFields) {
		List<Integer> pos = new ArrayList<Integer>();
		for (String name : names) {
			Integer p = dm.getFields().getFieldPos(name);
			if (p != null) {
				pos.add(p);
				outFields.add(dm.getFields().getField(p));
			}
		}
		int[] ret = new int[pos.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = pos.get(i);
		}
		return ret;
	}

	/**
	 * Numbers are compared by value, so an integer and a real field can match.
	 */
	private static String joinKey(Record rec, int[] pos) {
		StringBuilder sb = new StringBuilder();
		for (int p : pos) {
			DataVal v = rec.getField(p);
			Object o = v == null || v.isNull() ? null : v.getUnderlyingValue();
			sb.append(o instanceof Number ? String.valueOf(((Number) o).doubleValue()) : String.valueOf(o)).append('\u0000');
		}
		return sb.toString();
	}

	private static void progress(DirectorWork work, float progress) {
		if (work.getExecutionListener() != null) {
			work.getExecutionListener().onProgress(progress);
		}
	}

	/**
	 * Groups the map output by key. Each group maps the names of the map output channels to the
	 * group's records of that channel; the groups come in key order.
	 */
	private static List<Map<String, List<Record>>> group(ExecutionPlan plan, Output mapOut) {
		Set<Tuple2<String, SortSpec.Direction>> sorting = null;
		Set<Tuple2<String, SortSpec.Direction>> secondary = null;
		if (plan instanceof SortSpec) {
			sorting = ((SortSpec) plan).getSortingFields();
			secondary = ((SortSpec) plan).getSecondarySortingFields();
		}
		final boolean byFields = sorting != null && !sorting.isEmpty();
		final List<SortSpec.Direction> directions = directions(sorting);
		TreeMap<Object, Map<String, List<Record>>> groups = new TreeMap<Object, Map<String, List<Record>>>(
				new Comparator<Object>() {
					@Override
					public int compare(Object a, Object b) {
						if (a == null || b == null) {
							return a == b ? 0 : (a == null ? -1 : 1);
						}
						return byFields ? compareValues((DataVal[]) a, (DataVal[]) b, directions)
								: ((String) a).compareTo((String) b);
					}
				});
		for (Map.Entry<String, Stored> e : mapOut.channels.entrySet()) {
			int[] keyPos = positions(sorting, e.getValue().dataModel);
			for (Record rec : e.getValue().records) {
				Object key = byFields ? values(rec, keyPos)
						: (rec instanceof KeyedRecord ? ((KeyedRecord) rec).getKey() : null);
				Map<String, List<Record>> group = groups.get(key);
				if (group == null) {
					groups.put(key, group = new LinkedHashMap<String, List<Record>>());
				}
				List<Record> l = group.get(e.getKey());
				if (l == null) {
					group.put(e.getKey(), l = new ArrayList<Record>());
				}
				l.add(rec);
			}
		}
		if (secondary != null && !secondary.isEmpty()) {
			final List<SortSpec.Direction> secDirections = directions(secondary);
			for (Map<String, List<Record>> group : groups.values()) {
				for (Map.Entry<String, List<Record>> e : group.entrySet()) {
					final int[] pos = positions(secondary, mapOut.channels.get(e.getKey()).dataModel);
					Collections.sort(e.getValue(), new Comparator<Record>() {
						@Override
						public int compare(Record a, Record b) {
							return compareValues(values(a, pos), values(b, pos), secDirections);
						}
					});
				}
			}
		}
		return new ArrayList<Map<String, List<Record>>>(groups.values());
	}

	private static List<SortSpec.Direction> directions(Set<Tuple2<String, SortSpec.Direction>> fields) {
		List<SortSpec.Direction> l = new ArrayList<SortSpec.Direction>();
		if (fields != null) {
			for (Tuple2<String, SortSpec.Direction> f : fields) {
				l.add(f._2());
			}
		}
		return l;
	}

	/**
	 * The positions of the fields in the data model; -1 for a field the model does not hold.
	 */
	private static int[] positions(Set<Tuple2<String, SortSpec.Direction>> fields, DataModel dm) {
		if (fields == null) {
			return new int[0];
		}
		int[] pos = new int[fields.size()];
		int i = 0;
		for (Tuple2<String, SortSpec.Direction> f : fields) {
			Integer p = dm != null && dm.getFields() != null ? dm.getFields().getFieldPos(f._1()) : null;
			pos[i++] = p != null ? p : -1;
		}
		return pos;
	}

	private static DataVal[] values(Record rec, int[] pos) {
		DataVal[] vals = new DataVal[pos.length];
		for (int i = 0; i < pos.length; i++) {
			vals[i] = pos[i] >= 0 && pos[i] < rec.getNumFields() ? rec.getField(pos[i]) : null;
		}
		return vals;
	}

	private static int compareValues(DataVal[] a, DataVal[] b, List<SortSpec.Direction> directions) {
		for (int i = 0; i < a.length; i++) {
			int c;
			if (a[i] == null || b[i] == null) {
				c = a[i] == b[i] ? 0 : (a[i] == null ? -1 : 1);
			} else {
				c = a[i].compareTo(b[i]);
			}
			if (c != 0) {
				return directions.get(i) == SortSpec.Direction.DESC ? -c : c;
			}
		}
		return 0;
	}

	private static Tuple2<String, byte[]> readShared(Tuple2<String, InputStream> shared) {
		if (shared == null) {
			return null;
		}
		byte[] bytes = shared._2() != null ? IOUtils.toRawBytes(shared._2(), true) : new byte[0];
		return new Tuple2<String, byte[]>(shared._1(), bytes);
	}

	/**
	 * A one-record channel whose record holds the shared bytes as an opaque value.
	 */
	private static RecordChannel sharedChannel(Tuple2<String, byte[]> shared) {
		List<Record> recs = new ArrayList<Record>();
		recs.add(new ArrayRecord(new DataVal[] { new OpaqueVal(ByteBuffer.wrap(shared._2())) }));
		return new Stored(shared._1(), new DataModel(), false, recs).asChannel();
	}

	/**
	 * Runs one task of a stream: the inputs go to the stream's start nodes, the shared channel to
	 * the target component, and the outputs are read into out.
	 */
	private void runStream(ExecutionStream stream, int task, final List<RecordChannel> inputs,
			Tuple2<String, byte[]> shared, ComponentId target, Output out) {
		final Map<String, List<RecordChannel>> appData = new LinkedHashMap<String, List<RecordChannel>>();
		if (shared != null && target != null) {
			for (StreamComponent comp : stream.getComponents()) {
				if (comp.getComponentId().equals(target.getComponentId())
						&& comp.getModuleId().equals(target.getModuleId())) {
					List<RecordChannel> l = new ArrayList<RecordChannel>();
					l.add(sharedChannel(shared));
					appData.put(comp.getId(), l);
					break;
				}
			}
		}
		for (String id : stream.getDataConnections().getStartNodes()) {
			List<RecordChannel> l = appData.get(id);
			if (l == null) {
				appData.put(id, l = new ArrayList<RecordChannel>());
			}
			// The data comes before the shared channel, so a component that takes its first channel
			// gets the data.
			l.addAll(0, inputs);
		}
		ExecutionStream taskStream = new ExecutionStream(stream) {
			{
				applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>(applicationInputData);
				for (Map.Entry<String, List<RecordChannel>> e : appData.entrySet()) {
					// the plan's own application input of the node, such as its shared data, stays
					TraversableBuilder<RecordChannel> own = applicationInputData.getItem(e.getKey());
					if (own != null) {
						AFUtils.addTraversableToCollection(e.getValue(), own.build());
					}
					applicationInputData.associate(e.getKey(), builder(e.getValue()));
				}
			}
		};
		log.debug("Run task " + task + " of stream " + stream.getName());
		StreamExecutor executor = StreamExecutor.newExecutor(taskStream, new RunExecutionContext(task), config);
		try {
			IdMapping<ComponentOutput> outputs = executor.getOutputs();
			for (ComponentOutput co : outputs.getItems()) {
				Traversable<RecordChannel> channels = co.getRecordChannels();
				while (channels != null && channels.hasNext()) {
					out.add(channels.next());
				}
				if (co.getContainerChannel() != null) {
					out.add(co.getContainerChannel());
				}
			}
		} finally {
			executor.terminate();
		}
	}

	private static <T> TraversableBuilder<T> builder(final List<T> items) {
		return new TraversableBuilder<T>() {
			@Override
			public Traversable<T> build() {
				final Iterator<T> it = items.iterator();
				return new Traversable<T>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public T next() {
						return it.next();
					}
				};
			}
		};
	}

	/**
	 * The outputs of the tasks of one stage, put together by channel name in the order they came.
	 */
	private static class Output {
		final Map<String, Stored> channels = new LinkedHashMap<String, Stored>();
		final Map<String, List<ReadableContainer>> containers = new LinkedHashMap<String, List<ReadableContainer>>();

		void add(RecordChannel channel) {
			Stored s = channels.get(channel.getName());
			if (s == null) {
				s = new Stored(channel.getName(), channel.getDataModel(), channel instanceof CustomRecordChannel,
						new ArrayList<Record>());
				channels.put(channel.getName(), s);
			}
			RecordIterator it = channel.getRecordIterator();
			while (it.hasNext()) {
				Record rec = it.next();
				// Records are copied, since an iterator may hand the same record object again.
				ArrayRecord copy = new ArrayRecord(rec);
				s.records.add(rec instanceof KeyedRecord ? new KeyedRecord(((KeyedRecord) rec).getKey(), copy) : copy);
			}
		}

		void add(ContainerChannel channel) {
			List<ReadableContainer> l = containers.get(channel.getName());
			if (l == null) {
				containers.put(channel.getName(), l = new ArrayList<ReadableContainer>());
			}
			ContainerIterator it = channel.getContainerIterator();
			while (it.hasNext()) {
				l.add(it.next());
			}
		}

		DirectorExecutionResults results() {
			List<DirectorExecutionResults.Result> ret = new ArrayList<DirectorExecutionResults.Result>();
			for (final Stored s : channels.values()) {
				ret.add(new DirectorExecutionResults.Result(s.name, DirectorExecutionResults.Result.ResultType.DATA) {
					@Override
					public RecordChannel asRecordChannel() {
						return s.asChannel();
					}
				});
			}
			for (Map.Entry<String, List<ReadableContainer>> e : containers.entrySet()) {
				ret.add(new ContainersResult(e.getKey(), e.getValue()));
			}
			return new DirectorExecutionResults(ret);
		}
	}

	/**
	 * Records of one channel held in memory; its channel can be read any number of times.
	 */
	private static class Stored {
		final String name;
		final DataModel dataModel;
		final boolean custom;
		final List<Record> records;

		Stored(String name, DataModel dataModel, boolean custom, List<Record> records) {
			this.name = name;
			this.dataModel = dataModel;
			this.custom = custom;
			this.records = records;
		}

		RecordChannel asChannel() {
			if (custom) {
				return new CustomRecordChannel() {
					@Override
					public String getName() {
						return name;
					}

					@Override
					public DataModel getDataModel() {
						return dataModel;
					}

					@Override
					public KeyedRecordIterator getRecordIterator() {
						return new KeyedIter();
					}
				};
			}
			return new RecordChannel() {
				@Override
				public String getName() {
					return name;
				}

				@Override
				public DataModel getDataModel() {
					return dataModel;
				}

				@Override
				public RecordIterator getRecordIterator() {
					return new Iter();
				}
			};
		}

		private class Iter implements RecordIterator {
			protected int pos = 0;

			@Override
			public boolean hasNext() {
				return pos < records.size();
			}

			@Override
			public Record next() {
				return records.get(pos++);
			}

			@Override
			public float getProgress() {
				return records.isEmpty() ? 1.0f : (float) pos / records.size();
			}
		}

		/**
		 * Records that are not keyed get a null key when read through a custom channel.
		 */
		private class KeyedIter extends KeyedRecordIterator {
			private final Iter it = new Iter();

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public KeyedRecord next() {
				Record rec = it.next();
				return rec instanceof KeyedRecord ? (KeyedRecord) rec : new KeyedRecord(null, rec);
			}

			@Override
			public float getProgress() {
				return it.getProgress();
			}
		}
	}

	/**
	 * A record whose values are held in an array.
	 */
	private static class ArrayRecord implements Record {
		private final DataVal[] vals;

		ArrayRecord(DataVal[] vals) {
			this.vals = vals;
		}

		ArrayRecord(Record rec) {
			vals = new DataVal[rec.getNumFields()];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = rec.getField(i);
			}
		}

		@Override
		public DataVal getField(int pos) {
			return vals[pos];
		}

		@Override
		public int getNumFields() {
			return vals.length;
		}
	}
}
