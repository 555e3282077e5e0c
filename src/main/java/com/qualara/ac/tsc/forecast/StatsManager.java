package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.output.OutputStats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The models built for the targets, with their statistics, as the map tasks hand them to the
 * director, which merges those of all tasks.
 */
public class StatsManager implements ACSerializable {

	private Map<FieldID, OutputStats[]> stats;

	public StatsManager() {
		this(16, true);
	}

	/**
	 * @param capacity the number of targets expected
	 * @param keepOrder whether the targets keep the order they are added in
	 */
	public StatsManager(int capacity, boolean keepOrder) {
		stats = keepOrder ? new LinkedHashMap<FieldID, OutputStats[]>(Math.max(capacity, 1))
				: new HashMap<FieldID, OutputStats[]>(Math.max(capacity, 1));
	}

	public void addStats(FieldID fid, OutputStats... outputStats) {
		stats.put(fid, outputStats);
	}

	public OutputStats[] getStats(FieldID fid) {
		return stats.get(fid);
	}

	/**
	 * Adds the models of another manager.
	 */
	public void merge(StatsManager other) {
		if (other != null) {
			stats.putAll(other.stats);
		}
	}

	/**
	 * @return the number of targets with models
	 */
	public int size() {
		return stats.size();
	}

	public Set<Map.Entry<FieldID, OutputStats[]>> entrySet() {
		return stats.entrySet();
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(stats.size());
		for (Map.Entry<FieldID, OutputStats[]> entry : stats.entrySet()) {
			ACSerializationUtils.writeString(entry.getKey().toString(), out);
			out.writeInt(entry.getValue().length);
			for (OutputStats s : entry.getValue()) {
				s.writeObject(out);
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		stats = new LinkedHashMap<FieldID, OutputStats[]>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			FieldID fid = new FieldID(ACSerializationUtils.readString(in));
			OutputStats[] array = new OutputStats[in.readInt()];
			for (int j = 0; j < array.length; j++) {
				array[j] = new OutputStats();
				array[j].readObject(in);
			}
			stats.put(fid, array);
		}
		return this;
	}
}
