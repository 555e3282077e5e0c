package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.mapred.DEJobResult;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBin;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaBin;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The statistics of the data descriptive job: the univariate statistics of each analysis field
 * (scale statistics for continuous fields, categorical ones for the others), and with a target
 * the bivariate statistics of each input with it: for a continuous and a categorical field the
 * weight and mean of the continuous one in each category (scale by category), for two continuous
 * fields the weight and the means of both in bins of the input's values (scale by scale). The
 * scale by scale bins hold one input value each until there are more than twice the allowed
 * number, then the closest neighbours are merged.
 */
public class DataDescriptiveRedResult extends DEJobResult {
	private static final long serialVersionUID = -6885240906133051843L;

	private List<MRFieldStatistics> fieldStats = new ArrayList<MRFieldStatistics>();
	/** position of the target in fieldStats, -1 without a target */
	private int targetPos = -1;
	private int maxNumOfBins = 0;
	private int maxNumOfOutliers = 10;
	private boolean identifyExtremeOutliers = true;
	/** for each input with the target: the scale by category bins by category, or null */
	private List<Map<DataVal, ScaByCatBin>> scaByCat = new ArrayList<Map<DataVal, ScaByCatBin>>();
	/** for each input with the target: the scale by scale bins by lowest input value, or null */
	private List<TreeMap<Double, ScaByScaBin>> scaBySca = new ArrayList<TreeMap<Double, ScaByScaBin>>();

	@Override
	public void init(DESettings settings, VarList varList) {
		FieldSettings fieldSettings = settings.getFieldSettings();
		hasWeight = fieldSettings.getWeightIndex() >= 0;
		maxNumOfBins = settings.getStatCalcSettings().getOrdStatSettings().getMaxNumOfBins();
		maxNumOfOutliers = settings.getStatCalcSettings().getMaxNumOfOutliers();
		identifyExtremeOutliers = settings.getStatCalcSettings().isIdentifyExtremeOutliers();
		for (int index : fieldSettings.getAnalysisIndexes()) {
			Variable var = varList.getVar(index);
			MRFieldStatistics stat = new MRFieldStatistics();
			stat.init(var instanceof DEVariable ? (DEVariable) var : new DEVariable(var),
					settings.getStatCalcSettings(), settings.getUdpSettings(),
					var.isContinuous() ? MRFieldStatistics.StatType.SCA : MRFieldStatistics.StatType.CAT);
			fieldStats.add(stat);
		}
		if (fieldSettings.getTargetIndex() >= 0) {
			targetPos = fieldStats.size() - 1;
			boolean targetContinuous = fieldStats.get(targetPos).getVar().isContinuous();
			for (int i = 0; i < targetPos; i++) {
				boolean inputContinuous = fieldStats.get(i).getVar().isContinuous();
				boolean on = settings.getStatCalcSettings().isComputeBivariateStats();
				scaByCat.add(on && inputContinuous != targetContinuous ? new LinkedHashMap<DataVal, ScaByCatBin>() : null);
				scaBySca.add(on && inputContinuous && targetContinuous ? new TreeMap<Double, ScaByScaBin>() : null);
			}
		}
	}

	@Override
	protected void updateStats(Record record, double weight) {
		for (MRFieldStatistics stat : fieldStats) {
			stat.update(record.getField(stat.getVar().getValueIndex()), weight);
		}
		if (targetPos < 0 || weight < 1.0) {
			return;
		}
		DEVariable target = fieldStats.get(targetPos).getVar();
		DataVal targetVal = record.getField(target.getValueIndex());
		if (!target.getEncoder().isValidValue(targetVal)) {
			return;
		}
		double y = DEUtility.parseNumericValue(targetVal);
		for (int i = 0; i < targetPos; i++) {
			DEVariable input = fieldStats.get(i).getVar();
			DataVal inputVal = record.getField(input.getValueIndex());
			if (!input.getEncoder().isValidValue(inputVal)) {
				continue;
			}
			double x = DEUtility.parseNumericValue(inputVal);
			if (scaByCat.get(i) != null) {
				boolean inputIsScale = input.isContinuous();
				double scale = inputIsScale ? x : y;
				DataVal category = inputIsScale ? targetVal : inputVal;
				if (!MissingValue.isMissing(scale)) {
					catBin(scaByCat.get(i), category).update(scale, weight);
				}
			} else if (scaBySca.get(i) != null && !MissingValue.isMissing(x) && !MissingValue.isMissing(y)) {
				ScaByScaBin bin = scaBySca.get(i).get(x);
				if (bin == null) {
					scaBySca.get(i).put(x, bin = new ScaByScaBin());
				}
				bin.update(x, y, weight);
				compress(scaBySca.get(i), 2 * maxNumOfBins);
			}
		}
	}

	private static ScaByCatBin catBin(Map<DataVal, ScaByCatBin> bins, DataVal category) {
		ScaByCatBin bin = bins.get(category);
		if (bin == null) {
			bins.put(category, bin = new ScaByCatBin());
		}
		return bin;
	}

	/**
	 * Merges the neighbouring bins of the closest means until at most max bins are left.
	 */
	private void compress(TreeMap<Double, ScaByScaBin> bins, int max) {
		if (maxNumOfBins <= 0 || bins.size() <= max) {
			return;
		}
		while (bins.size() > maxNumOfBins) {
			Double bestKey = null;
			double bestGap = Double.POSITIVE_INFINITY;
			Map.Entry<Double, ScaByScaBin> prev = null;
			for (Map.Entry<Double, ScaByScaBin> e : bins.entrySet()) {
				if (prev != null) {
					double gap = e.getValue().getFirstMean() - prev.getValue().getFirstMean();
					if (gap < bestGap) {
						bestGap = gap;
						bestKey = prev.getKey();
					}
				}
				prev = e;
			}
			Double nextKey = bins.higherKey(bestKey);
			bins.get(bestKey).merge(bins.remove(nextKey));
		}
	}

	@Override
	protected void mergeStats(DEJobResult other1) {
		DataDescriptiveRedResult other = (DataDescriptiveRedResult) other1;
		for (int i = 0; i < fieldStats.size(); i++) {
			fieldStats.get(i).merge(other.fieldStats.get(i));
		}
		for (int i = 0; i < scaByCat.size(); i++) {
			if (scaByCat.get(i) != null) {
				for (Map.Entry<DataVal, ScaByCatBin> e : other.scaByCat.get(i).entrySet()) {
					catBin(scaByCat.get(i), e.getKey()).merge(e.getValue());
				}
			}
			if (scaBySca.get(i) != null) {
				for (Map.Entry<Double, ScaByScaBin> e : other.scaBySca.get(i).entrySet()) {
					ScaByScaBin bin = scaBySca.get(i).get(e.getKey());
					if (bin == null) {
						scaBySca.get(i).put(e.getKey(), e.getValue());
					} else {
						bin.merge(e.getValue());
					}
				}
				compress(scaBySca.get(i), maxNumOfBins);
			}
		}
	}

	@Override
	public void finish() {
		for (MRFieldStatistics stat : fieldStats) {
			stat.doReducePostOp();
		}
	}

	public List<MRFieldStatistics> getFieldStats() {
		return fieldStats;
	}

	public int getTargetPos() {
		return targetPos;
	}

	public int getMaxNumOfOutliers() {
		return maxNumOfOutliers;
	}

	public boolean isIdentifyExtremeOutliers() {
		return identifyExtremeOutliers;
	}

	/**
	 * @return for the input at position i, its scale by category bins with the target, or null
	 */
	public Map<DataVal, ScaByCatBin> getScaByCat(int i) {
		return scaByCat.get(i);
	}

	/**
	 * @return for the input at position i, its scale by scale bins with the target, or null
	 */
	public TreeMap<Double, ScaByScaBin> getScaBySca(int i) {
		return scaBySca.get(i);
	}

	/**
	 * Takes the statistics of the fields of another result in place of its own, by field name.
	 */
	public void replaceFieldStats(DataDescriptiveRedResult other) {
		for (MRFieldStatistics stat : other.fieldStats) {
			for (int i = 0; i < fieldStats.size(); i++) {
				if (fieldStats.get(i).getVar().getName().equals(stat.getVar().getName())) {
					fieldStats.set(i, stat);
				}
			}
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		dataOutput.writeInt(targetPos);
		dataOutput.writeInt(maxNumOfBins);
		dataOutput.writeInt(maxNumOfOutliers);
		dataOutput.writeBoolean(identifyExtremeOutliers);
		dataOutput.writeInt(fieldStats.size());
		for (MRFieldStatistics stat : fieldStats) {
			stat.writeObject(dataOutput);
		}
		dataOutput.writeInt(scaByCat.size());
		for (int i = 0; i < scaByCat.size(); i++) {
			Map<DataVal, ScaByCatBin> cat = scaByCat.get(i);
			dataOutput.writeInt(cat == null ? -1 : cat.size());
			if (cat != null) {
				for (Map.Entry<DataVal, ScaByCatBin> e : cat.entrySet()) {
					ACSerializationUtils.writeDataVal(e.getKey(), dataOutput);
					e.getValue().writeObject(dataOutput);
				}
			}
			TreeMap<Double, ScaByScaBin> sca = scaBySca.get(i);
			dataOutput.writeInt(sca == null ? -1 : sca.size());
			if (sca != null) {
				for (Map.Entry<Double, ScaByScaBin> e : sca.entrySet()) {
					dataOutput.writeDouble(e.getKey());
					e.getValue().writeObject(dataOutput);
				}
			}
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		targetPos = dataInput.readInt();
		maxNumOfBins = dataInput.readInt();
		maxNumOfOutliers = dataInput.readInt();
		identifyExtremeOutliers = dataInput.readBoolean();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			fieldStats.add((MRFieldStatistics) new MRFieldStatistics().readObject(dataInput));
		}
		n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			int size = dataInput.readInt();
			Map<DataVal, ScaByCatBin> cat = size < 0 ? null : new LinkedHashMap<DataVal, ScaByCatBin>();
			for (int j = 0; j < size; j++) {
				cat.put(ACSerializationUtils.readDataVal(dataInput), new ScaByCatBin().readObject(dataInput));
			}
			scaByCat.add(cat);
			size = dataInput.readInt();
			TreeMap<Double, ScaByScaBin> sca = size < 0 ? null : new TreeMap<Double, ScaByScaBin>();
			for (int j = 0; j < size; j++) {
				sca.put(dataInput.readDouble(), new ScaByScaBin().readObject(dataInput));
			}
			scaBySca.add(sca);
		}
		return this;
	}
}
