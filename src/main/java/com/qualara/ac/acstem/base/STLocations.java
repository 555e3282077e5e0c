package com.qualara.ac.acstem.base;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The locations of a spatio-temporal model, points by location id, as written to and read from
 * shared data.
 */
public class STLocations {
	private final Map<Integer, STPoint> locations = new LinkedHashMap<Integer, STPoint>();

	/** @return the point of the location id, or null */
	public STPoint getLocation(int id) {
		return locations.get(id);
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(locations.size());
		for (Map.Entry<Integer, STPoint> e : locations.entrySet()) {
			out.writeInt(e.getKey());
			STPoint p = e.getValue();
			out.writeInt(p.getDimension());
			for (int i = 0; i < p.getDimension(); i++) {
				out.writeDouble(p.getCoordinate(i));
			}
		}
	}

	public void readObject(DataInput in) throws IOException {
		locations.clear();
		int n = in.readInt();
		for (int k = 0; k < n; k++) {
			int id = in.readInt();
			STPoint p = new STPoint(in.readInt());
			for (int i = 0; i < p.getDimension(); i++) {
				p.setCoordinate(i, in.readDouble());
			}
			locations.put(id, p);
		}
	}
}
