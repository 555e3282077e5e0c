/*
 * Holds one record of score results laid out by a list of result descriptors. The constructor
 * records, for each result type, the position of its field, and the typed setters write only to
 * positions that exist, so a result whose type has no descriptor is dropped without error.
 * Category probabilities are looked up by category value through a map. Fields start as nulls of
 * their descriptor's storage, and clear() restores that state between records.
 */
package com.qualara.ac.acpmml.record;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The score results of one record, one field per result descriptor; a result without a
 * descriptor is not kept.
 */
public class OutputRecord extends ScoreRecord {

	/**
	 * Field i belongs to descriptor i; the array size comes from this list's size.
	 */
	private final List<ScoreResultDescriptor> descriptors;
	/**
	 * Positions of the single-valued results, -1 when no descriptor of that type exists; if a type
	 * occurs twice, the later descriptor's position is kept.
	 */
	private int predictionIndex = -1;
	private int confidenceIndex = -1;
	private int probabilityIndex = -1;
	private int stdDevIndex = -1;
	private int nodeIdIndex = -1;
	/**
	 * Maps a Probability descriptor's category to its field position; lookups rely on DataVal
	 * equals and hashCode.
	 */
	private final Map<DataVal, Integer> categoryIndexes = new HashMap<DataVal, Integer>();

	public OutputRecord(List<ScoreResultDescriptor> descriptors) {
		super(descriptors.size());
		this.descriptors = descriptors;
		for (int i = 0; i < descriptors.size(); i++) {
			ScoreResultDescriptor d = descriptors.get(i);
			switch (d.getResultType()) {
			case PredictedValue:
				predictionIndex = i;
				break;
			case Confidence:
				confidenceIndex = i;
				break;
			case StandardError:
				stdDevIndex = i;
				break;
			case EntityId:
				nodeIdIndex = i;
				break;
			// A Probability descriptor with a category becomes a per-category field; one without a
			// category is the single field written by setProbability(double).
			case Probability:
				if (d.getCategory() != null) {
					categoryIndexes.put(d.getCategory(), i);
				} else {
					probabilityIndex = i;
				}
				break;
			default:
				break;
			}
		}
		// Gives every field its initial null value, the same state clear() restores.
		clear();
	}

	/** Sets every field to a null value of its descriptor's storage. */
	public void clear() {
		for (int i = 0; i < fields.length; i++) {
			fields[i] = ScoreUtils.makeNullVal(descriptors.get(i).getStorage());
		}
		// Numeric results are reset to real nulls whatever storage their descriptor names,
		// matching the RealVal that real() writes.
		if (confidenceIndex >= 0) fields[confidenceIndex] = RealVal.makeNull();
		if (probabilityIndex >= 0) fields[probabilityIndex] = RealVal.makeNull();
		if (stdDevIndex >= 0) fields[stdDevIndex] = RealVal.makeNull();
		for (Integer i : categoryIndexes.values()) fields[i] = RealVal.makeNull();
	}

	public List<ScoreResultDescriptor> getResultDescriptors() {
		return descriptors;
	}

	public boolean contains(ScoreResultType type) {
		for (ScoreResultDescriptor d : descriptors) {
			if (d.getResultType() == type) {
				return true;
			}
		}
		return false;
	}

	public boolean containsProbablityMap() {
		return !categoryIndexes.isEmpty();
	}

	public void setField(int index, double value) {
		setField(index, real(value));
	}

	/**
	 * Stores the value as given, without converting it to the descriptor's storage.
	 */
	public void setPrediction(DataVal value) {
		if (predictionIndex >= 0) fields[predictionIndex] = value;
	}

	public DataVal getPrediction() {
		return predictionIndex >= 0 ? fields[predictionIndex] : null;
	}

	public void setConfidence(double value) {
		if (confidenceIndex >= 0) fields[confidenceIndex] = real(value);
	}

	/** @return the confidence, or missing */
	public double getConfidence() {
		return confidenceIndex >= 0 ? ScoreUtils.doubleValue(fields[confidenceIndex]) : MissingValue.getMissing();
	}

	public void setProbability(double value) {
		if (probabilityIndex >= 0) fields[probabilityIndex] = real(value);
	}

	/**
	 * A category without a descriptor is ignored, so a model can set every category's probability
	 * and only the requested ones are kept.
	 */
	public void setProbability(DataVal category, double value) {
		Integer i = categoryIndexes.get(category);
		if (i != null) fields[i] = real(value);
	}

	public void setStdDev(double value) {
		if (stdDevIndex >= 0) fields[stdDevIndex] = real(value);
	}

	/**
	 * The int overload stores an IntVal and the String overload a StringVal or a string null, so
	 * the field's value type depends on which overload the model calls.
	 */
	public void setTreeNodeId(int id) {
		if (nodeIdIndex >= 0) fields[nodeIdIndex] = new IntVal(id);
	}

	public void setTreeNodeId(String id) {
		if (nodeIdIndex >= 0) fields[nodeIdIndex] = id == null ? StringVal.makeNull() : new StringVal(id);
	}

	/**
	 * Maps both the missing marker and NaN to a real null: real(Double.NaN) gives
	 * RealVal.makeNull(), while real(0.25) gives new RealVal(0.25).
	 */
	private static DataVal real(double value) {
		return MissingValue.isMissing(value) || Double.isNaN(value) ? RealVal.makeNull() : new RealVal(value);
	}
}
