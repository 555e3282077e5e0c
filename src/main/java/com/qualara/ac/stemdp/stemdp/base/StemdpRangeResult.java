/*
 * Partial results fill the map with addRange, combine pairwise with merge, and cross between steps
 * through writeObject and readObject. Both write and read the same layout: an entry count, then a
 * name and a double for each entry, in insertion order.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named bounds, such as "minXVal" and "maxXVal". Merging keeps the smaller of two values whose
 * name starts with "min" and the larger of the others.
 */
public class StemdpRangeResult implements ACSerializable {

	private Map<String, Object> range = new LinkedHashMap<String, Object>();

	public void addRange(String name, double value) {
		range.put(name, value);
	}

	public Map<String, Object> getRange() {
		return range;
	}

	public void merge(StemdpRangeResult other) {
		for (Map.Entry<String, Object> e : other.range.entrySet()) {
			Double mine = (Double) range.get(e.getKey());
			double value = (Double) e.getValue();
			// A name missing here is taken as given; otherwise minXVal 3.0 against a held 5.0
			// replaces it, while maxXVal 3.0 against 5.0 keeps 5.0.
			if (mine == null || (e.getKey().startsWith("min") ? value < mine : value > mine)) {
				range.put(e.getKey(), value);
			}
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(range.size());
		for (Map.Entry<String, Object> e : range.entrySet()) {
			ACSerializationUtils.writeString(e.getKey(), dataOutput);
			dataOutput.writeDouble((Double) e.getValue());
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The whole map is replaced, so a reused instance holds only the entries just read and
		// none left from earlier adds or merges.
		range = new LinkedHashMap<String, Object>();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			String name = ACSerializationUtils.readString(dataInput);
			range.put(name, dataInput.readDouble());
		}
		return this;
	}
}
