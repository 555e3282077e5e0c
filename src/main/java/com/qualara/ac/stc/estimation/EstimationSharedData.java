/*
 * Holds a location set and a map from location index to per-location statistics, and serializes
 * them together. The statistics do not serialize their neighbor vectors. After reading,
 * optimizeMemory therefore points each neighbor's vector at that neighbor's own zJ array, so every
 * location keeps one shared array instead of copies. getLocationInfo runs this linking if it has
 * not yet run, and from then on addInfo ignores new entries.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acstem.base.STLocations;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EstimationSharedData implements ACSerializable {

	private static final long serialVersionUID = -2798064269534073105L;
	private static Logger log = Logger.getLogger(EstimationSharedData.class);
	private STLocations locations;
	private Map<Integer, STCLocationStatistics> locationInfo = 
									new HashMap<Integer, STCLocationStatistics>();
	/**
	 * Set once the neighbor vectors are linked to the map's zJ arrays; readObject clears it before
	 * refilling the map.
	 */
	private boolean optimized = false;

	public EstimationSharedData() {

	}

	public EstimationSharedData(STLocations locations) {
		this.locations = locations;
	}

	public void addInfo(int locationIndex, STCLocationStatistics info) {
		if (optimized == false) {
			locationInfo.put(locationIndex, info);
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Stays -1 when the map is null, and readObject reads -1 as no entries. When locations is
		// null only the false flag is written, so the map is not written either.
		int size = -1;
		if (locations != null) {			
			dataOutput.writeBoolean(true);
			locations.writeObject(dataOutput);
			if (locationInfo != null) {
				size = locationInfo.size();
			}
			dataOutput.writeInt(size);
			if (size >= 0) {
				for (Map.Entry<Integer, STCLocationStatistics> entry : locationInfo.entrySet()) {					
					dataOutput.writeInt(entry.getKey());
					entry.getValue().writeObject(dataOutput);
				}
			}
		} else {
			dataOutput.writeBoolean(false);
		}

	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		optimized = false;
		boolean locationsExist = dataInput.readBoolean();
		if (locationsExist) {
			locations = new STLocations();
			locations.readObject(dataInput);		
			int size = dataInput.readInt();
			if (size >= 0) {
				if (locationInfo == null) {
					locationInfo = new HashMap<Integer, STCLocationStatistics>();
				}
				locationInfo.clear();
				for (int i = 0; i < size; i++) {
					int key = dataInput.readInt();
					STCLocationStatistics value = new STCLocationStatistics();
					value.readObject(dataInput);
					locationInfo.put(key, value);
				}
				optimizeMemory();
			}
		}
				
		return this;
	}
	
	private void optimizeMemory() {
		log.debug("start optimizeMemory");
		log.debug("Point number:" + locationInfo.size());
		for (Map.Entry<Integer, STCLocationStatistics> entry : locationInfo.entrySet()) {
			List<Tuple2<Integer, double[]>> neighbors = entry.getValue().getNeighborsInfo();
			for (int i = 0; i < neighbors.size(); i++) {
				Tuple2<Integer, double[]> neighbor = neighbors.get(i);
				// Each neighbor index must be a key of the map, or get returns null and the getzJ
				// call throws a NullPointerException. Example: if entry 3 has neighbors 5 and 7,
				// it ends up holding the very zJ arrays of entries 5 and 7.
				neighbor.second = locationInfo.get(neighbor.first).getzJ();
			}
		}
		optimized = true;
		log.debug("end optimizeMemory");
	}
	
	public Map<Integer, STCLocationStatistics> getLocationInfo() {
		if (!optimized) {
			optimizeMemory();
		}
		return locationInfo;
	}

	public void setLocationInfo(Map<Integer, STCLocationStatistics> locationInfo) {
		this.locationInfo = locationInfo;
	}

	public STLocations getLocations() {
		return locations;
	}

	public void setLocations(STLocations ols) {
		this.locations = ols;
	}
	
}
