/*
 * Collects two facts about the regular data in one pass: the smallest and largest normalized time,
 * and the sorted set of distinct location keys. init builds the time normalizer and geo key
 * positions from the data model, and it must run before updateForRecord. Partial results combine
 * through merge. Serialization carries the bounds and keys but not the normalizer or the
 * positions.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.base.RawRecordUpdatableResult;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Range of the normalized times of the regular data, and the set of its locations (the values of
 * its geo keys joined by StemdpUtils.key). Records without a valid time are left out.
 */
public class RangeTimeFieldResult implements RawRecordUpdatableResult {

	/**
	 * A missing value means no valid time has been seen yet.
	 */
	private double minValue = MissingValue.getMissing();
	private double maxValue = MissingValue.getMissing();
	/**
	 * The TreeSet keeps the keys unique and sorted. The plan reads its size to choose the number
	 * of reducers.
	 */
	private Set<String> geoKeySet = new TreeSet<String>();

	private DataModel dataModel;
	private DateTimeNormalizerEx normalizer;
	private List<Integer> geoIdx = new ArrayList<Integer>();

	public RangeTimeFieldResult() {
	}

	public RangeTimeFieldResult(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parameters, VarList varList, DataInput sharedData) {
		StemdpParamParser parser = new StemdpParamParser(parameters);
		normalizer = StemdpUtils.regularTimeNormalizer(parser, dataModel);
		for (String key : parser.getRegularGeoKeyNameList()) {
			geoIdx.add(StemdpUtils.fieldIndex(dataModel, key));
		}
	}

	@Override
	public void updateForRecord(Record record) {
		double time = normalizer.getNormDateTime(record);
		// A record without a normalized time adds neither a time nor its location to the set.
		if (MissingValue.isMissing(time)) {
			return;
		}
		update(time, time);
		geoKeySet.add(StemdpUtils.key(record, geoIdx));
	}

	/**
	 * A missing bound accepts the first value given. For example, times 5 then 3 give min 3 and
	 * max 5.
	 */
	private void update(double min, double max) {
		if (MissingValue.isMissing(minValue) || min < minValue) {
			minValue = min;
		}
		if (MissingValue.isMissing(maxValue) || max > maxValue) {
			maxValue = max;
		}
	}

	/**
	 * Takes the range and locations of another result in.
	 */
	public void merge(RangeTimeFieldResult other) {
		if (other == null) {
			return;
		}
		// update sets both bounds on the first value, so a missing min in the other result means
		// it saw no times. Its max is then skipped as well.
		if (!MissingValue.isMissing(other.minValue)) {
			update(other.minValue, other.maxValue);
		}
		// Locations are merged even when the other result has no time range.
		geoKeySet.addAll(other.geoKeySet);
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public Set<String> getGeoKeySet() {
		return geoKeySet;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Layout: min, max, key count, then the keys in sorted order.
		dataOutput.writeDouble(minValue);
		dataOutput.writeDouble(maxValue);
		dataOutput.writeInt(geoKeySet.size());
		for (String key : geoKeySet) {
			ACSerializationUtils.writeString(key, dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		minValue = dataInput.readDouble();
		maxValue = dataInput.readDouble();
		geoKeySet = new TreeSet<String>();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			geoKeySet.add(ACSerializationUtils.readString(dataInput));
		}
		return this;
	}
}
