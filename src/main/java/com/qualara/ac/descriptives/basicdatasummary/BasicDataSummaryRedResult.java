/*
 * Accumulates, for each analysis field, weighted counts of valid, missing and invalid values, and
 * for each list field the largest element count of a value. init must run first: it fills the
 * parallel lists that updateStats then updates record by record. Partial results are combined with
 * mergeStats. Only names, counts and the two list-field lists are serialized; vars is transient,
 * so only init fills it.
 */
package com.qualara.ac.descriptives.basicdatasummary;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.mapred.DEJobResult;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The basic summary of the analysis fields: the weighted counts of their valid, missing and
 * invalid values, and for list fields the largest number of elements of a value.
 */
public class BasicDataSummaryRedResult extends DEJobResult {
	private static final long serialVersionUID = -1590143062338263151L;

	/**
	 * fieldNames, countStats and vars share positions: entry i of each belongs to the ith analysis
	 * field.
	 */
	private List<String> fieldNames = new ArrayList<String>();
	private List<CountStat> countStats = new ArrayList<CountStat>();
	/**
	 * listFieldIndexList holds the data index of each list field, and elemCountList its largest
	 * element count, both in analysis order.
	 */
	private List<Integer> listFieldIndexList = new ArrayList<Integer>();
	private List<Integer> elemCountList = new ArrayList<Integer>();
	private transient List<Variable> vars = new ArrayList<Variable>();

	@Override
	public void init(DESettings settings, VarList varList) {
		// A weight field counts as present when its index is non-negative.
		hasWeight = settings.getFieldSettings().getWeightIndex() >= 0;
		for (int index : settings.getFieldSettings().getAnalysisIndexes()) {
			Variable var = varList.getVar(index);
			vars.add(var);
			fieldNames.add(var.getName());
			countStats.add(new CountStat());
			if (var.isList()) {
				listFieldIndexList.add(index);
				elemCountList.add(0);
			}
		}
	}

	@Override
	protected void updateStats(Record record, double weight) {
		// listPos walks the list fields in the order init added them, so it matches
		// elemCountList's positions.
		int listPos = 0;
		for (int i = 0; i < vars.size(); i++) {
			Variable var = vars.get(i);
			DataVal val = record.getField(var.getValueIndex());
			CountStat count = countStats.get(i);
			// A weight below 1 makes the record count as one missing value for every field; a
			// weight of 0.4 adds 1.0 to each missing count.
			if (weight < 1.0) {
				count.updateMissingCount(1.0);
			} else if (val == null || val.getDataType() == DataVal.DataType.NULL_LIST || var.getEncoder().isMissingValue(val)) {
				count.updateMissingCount(weight);
			} else if (var.getEncoder().isValidValue(val)) {
				count.updateValidCount(weight);
			} else {
				count.updateInvalidCount(weight);
			}
			if (var.isList()) {
				// Only ListVal values can raise the maximum; a missing list leaves it as it is.
				if (val instanceof ListVal && ((ListVal) val).size() > elemCountList.get(listPos)) {
					elemCountList.set(listPos, ((ListVal) val).size());
				}
				listPos++;
			}
		}
	}

	@Override
	protected void mergeStats(DEJobResult other1) {
		BasicDataSummaryRedResult other = (BasicDataSummaryRedResult) other1;
		// Both results are assumed to come from init with the same settings, so position i is the
		// same field in both.
		for (int i = 0; i < countStats.size(); i++) {
			countStats.get(i).merge(other.countStats.get(i));
		}
		for (int i = 0; i < elemCountList.size(); i++) {
			// The largest element count of either result is kept.
			elemCountList.set(i, Math.max(elemCountList.get(i), other.elemCountList.get(i)));
		}
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public List<CountStat> getCountStats() {
		return countStats;
	}

	public List<Integer> getListFieldIndexList() {
		return listFieldIndexList;
	}

	public List<Integer> getElemCountList() {
		return elemCountList;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		// The write order must match readObject: field count, name and counts per field, then the
		// two integer lists.
		dataOutput.writeInt(fieldNames.size());
		for (int i = 0; i < fieldNames.size(); i++) {
			ACSerializationUtils.writeString(fieldNames.get(i), dataOutput);
			countStats.get(i).writeObject(dataOutput);
		}
		ACSerializationUtils.writeIntList(listFieldIndexList, dataOutput);
		ACSerializationUtils.writeIntList(elemCountList, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// Names and counts are appended, so reading expects a fresh object; the list-field lists
		// are replaced outright.
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			fieldNames.add(ACSerializationUtils.readString(dataInput));
			countStats.add((CountStat) new CountStat().readObject(dataInput));
		}
		listFieldIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		elemCountList = ACSerializationUtils.readIntArrayList(dataInput);
		return this;
	}
}
