/*
 * Counts the valid, missing and invalid values of each analysis field, weighted, and collects the
 * categories of the categorical fields in the encoders of newVarList. Each map calls init once,
 * then updateStats for every record; the finalizer folds the other maps' results in through
 * mergeStats. fieldIndexes and countStats are parallel lists, so entry i of each belongs to the
 * same field, and merging pairs the fields by position. The result travels between maps and
 * finalizer through writeObject and readObject, which must keep the same field order.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.mapred.DEJobResult;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The data summary: the variables with the categories found in the data (newVarList), and the
 * weighted value counts of the analysis fields. Its variables are shared with the maps of the
 * data descriptive job, so that every map numbers the categories alike.
 */
public class DataSummaryRedResult extends DEJobResult {
	private static final long serialVersionUID = 6018424302745630934L;

	/**
	 * Protected so that an anonymous subclass can set it directly; it stays null until init or
	 * readObject runs, which is why DEMapper checks it for null before use.
	 */
	protected DEVarList newVarList = null;
	private List<Integer> fieldIndexes = new ArrayList<Integer>();
	private List<CountStat> countStats = new ArrayList<CountStat>();

	@Override
	public void init(DESettings settings, VarList varList) {
		// A weight index of -1 means there is no weight field, so hasWeight is true only when one
		// is set.
		hasWeight = settings.getFieldSettings().getWeightIndex() >= 0;
		newVarList = new DEVarList(varList);
		for (int index : settings.getFieldSettings().getAnalysisIndexes()) {
			fieldIndexes.add(index);
			countStats.add(new CountStat());
			// Caps the categories each analysis field's encoder collects at maxNOfDistinctStrings,
			// which defaults to 1000.
			newVarList.getVar(index).getEncoder().setMaxNumOfCategories(settings.getStatCalcSettings().getMaxNOfDistinctStrings());
		}
	}

	@Override
	protected void updateStats(Record record, double weight) {
		for (int i = 0; i < fieldIndexes.size(); i++) {
			DEVariable var = newVarList.getDEVar(fieldIndexes.get(i));
			Encoder encoder = var.getEncoder();
			DataVal val = record.getField(var.getValueIndex());
			CountStat count = countStats.get(i);
			// A weight below 1, including a missing weight that DEMapper turned into 0, counts the
			// field as missing with a count of 1 whatever the weight; for example, weight 0.5 adds
			// 1 to the missing count and nothing to the valid count.
			if (weight < 1.0) {
				count.updateMissingCount(1.0);
			} else if (encoder.isValidValue(val)) {
				count.updateValidCount(weight);
				// Only categorical fields are encoded, so the encoders of continuous fields gain
				// no categories.
				if (var.isCategorical()) {
					encoder.encode(val);
				}
			} else if (encoder.isMissingValue(val)) {
				count.updateMissingCount(weight);
			} else {
				count.updateInvalidCount(weight);
			}
		}
	}

	/**
	 * Adds the categories of the other map's encoders after those of this one.
	 */
	@Override
	protected void mergeStats(DEJobResult other1) {
		// The other result must hold the same analysis fields in the same order, since the counts
		// are merged by position i.
		DataSummaryRedResult other = (DataSummaryRedResult) other1;
		for (int i = 0; i < fieldIndexes.size(); i++) {
			countStats.get(i).merge(other.countStats.get(i));
			DEVariable var = newVarList.getDEVar(fieldIndexes.get(i));
			if (var.isCategorical()) {
				Encoder otherEncoder = other.newVarList.getVar(fieldIndexes.get(i)).getEncoder();
				// Walks the other encoder's codes from 0 upwards, so its categories are added in
				// the order that map first met them.
				for (int j = 0; j < otherEncoder.getNumOfCategories(); j++) {
					var.getEncoder().encode(otherEncoder.decode(j));
				}
			}
		}
	}

	public DEVarList getNewVarList() {
		return newVarList;
	}

	public List<Integer> getFieldIndexes() {
		return fieldIndexes;
	}

	public List<CountStat> getCountStats() {
		return countStats;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		// The write order is: base counts, variables, field indexes, the number of CountStats,
		// then each CountStat. readObject reads them back in exactly this order.
		ACSerializationUtils.writeObject(DEVarList.class, newVarList, dataOutput);
		ACSerializationUtils.writeIntList(fieldIndexes, dataOutput);
		dataOutput.writeInt(countStats.size());
		for (CountStat count : countStats) {
			count.writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		newVarList = ACSerializationUtils.readObject(DEVarList.class, dataInput);
		fieldIndexes = ACSerializationUtils.readIntArrayList(dataInput);
		int n = dataInput.readInt();
		// A fresh list replaces whatever init put there, so a read result holds only the stats
		// from the stream.
		countStats = new ArrayList<CountStat>();
		for (int i = 0; i < n; i++) {
			countStats.add((CountStat) new CountStat().readObject(dataInput));
		}
		return this;
	}
}
