/*
 * Turns gathered statistics into per-field data used by later steps: bin cut points plus a median
 * for continuous fields, and categories plus a mode for categorical ones. It also holds
 * association interestingness values, per-category target counts and case totals. parse() fills
 * all of these from the StatsInfo, VarList and SRFSettings given to the three-argument
 * constructor, and ends by checking the totals. writeObject and readObject store the computed
 * results in a fixed order, so parse() must run before writing if the stream is to carry anything.
 */
package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.extractstats.AbstractImputingMissingValue;
import com.qualara.ac.srf.extractstats.CategoricaImputingMissingValue;
import com.qualara.ac.srf.extractstats.ContinousImputingMissingValue;
import com.qualara.ac.srf.extractstats.StatsInfo;
import com.qualara.ac.srf.extractstats.saxhelper.DiscretizeBin;
import com.qualara.ac.srf.i18n.Messages;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store data information
 * <p>
 */
public class DataInformation implements ACSerializable {

	private static final long					serialVersionUID	= 6207757187847361528L;

	/**
	 * Only parse() reads info, varList and setting, and they are not written to the stream. An
	 * instance made with the no-arg constructor and then read back keeps them null, so parse() on
	 * it returns at once.
	 */
	private StatsInfo							info;

	private VarList								varList;

	private SRFSettings							setting;

	/** bins information of input fields, var name : median, bin cut data */
	private Map<String, Tuple2<Double, double[]>>	binInfos;

	/** categories information of input fields, var name : mode, categories */
	private Map<String, Tuple2<DataVal, List<DataVal>>>	catInfos;

	/** association interestingness indexes */
	private Map<String, Double>					interestness;

	/** target categories */
	private Map<DataVal, Long>					targetCatFreq;

	/**
	 * Taken from the statistics' frequency-weighted count; validation() requires it to be
	 * positive.
	 */
	private long								totalFreq			= 0;

	private long								totalCase			= 0;

	/**
	 * Smallest per-category target count seen while filling targetCatFreq; stays 0 when the target
	 * is continuous.
	 */
	private long								targetMinCatCount	= 0;

	/**
	 * Used before readObject: the maps start empty, so a section whose presence flag is false
	 * leaves an empty map rather than null.
	 */
	public DataInformation() {
		binInfos = new HashMap<String, Tuple2<Double, double[]>>();
		catInfos = new HashMap<String, Tuple2<DataVal, List<DataVal>>>();
		interestness = new HashMap<String, Double>();
		targetCatFreq = new HashMap<DataVal, Long>();
	}

	/**
	 * interestness is not created here; parse() assigns it from the statistics.
	 */
	public DataInformation(StatsInfo info, VarList varList, SRFSettings setting) {
		this.info = info;
		this.varList = varList;
		this.setting = setting;

		binInfos = new HashMap<String, Tuple2<Double, double[]>>();
		catInfos = new HashMap<String, Tuple2<DataVal, List<DataVal>>>();
		targetCatFreq = new HashMap<DataVal, Long>();
	}

	/**
	 * 
	 * Parser data information for further use.
	 */
	public void parse() {
		// If any source is missing, nothing is filled and no totals are checked.
		if (info == null || varList == null || setting == null)
			return;

		Variable targetVar = varList.getVar(setting.getTargetFieldIndex());
		boolean targetIsContinuous = targetVar.isContinuous();

		List<Integer> inputs = new ArrayList<Integer>();
		inputs.addAll(setting.getInputFieldsIndexes());
		
		// add categorical target into input to get interestness
		if (setting.getTargetFieldIndex() >= 0 &&
				(targetVar.isCategorical() || targetVar.isOrdinal() || targetVar.isFlag())) {
			// The target is then treated like any categorical input and gets its own catInfos
			// entry with a mode and category list.
			inputs.add(setting.getTargetFieldIndex());
		}
		
		// Keeps the same map object the statistics return, so later changes to either one are seen
		// by both.
		interestness = info.getAssociationInterestnessIndexes();
		for (int i = 0; i < inputs.size(); i++) {
			Variable var = varList.getVar(inputs.get(i).intValue());
			String name = var.getName();
			MeasureLevel mLevel = var.getMeasureLevel();

			if (mLevel == MeasureLevel.Continuous) {
				List<DiscretizeBin> bins = info.getEqualFreqBinning(name);

				// not include the last right margin
				double[] cutPoints = new double[bins.size() - 1];
				// The last bin's right margin is dropped, leaving n-1 cut points for n bins.
				// Example: bins with right margins 10, 20, 30, 40 give cutPoints {10, 20, 30}. A
				// field with one bin gets an empty array.
				for (int j = 0; j < bins.size() - 1; j++) {
					cutPoints[j] = bins.get(j).getRightMargin();
				}

				ContinousImputingMissingValue value = (ContinousImputingMissingValue) info
						.getMissingValue(name);
				// The median is the stored fill value; when the statistics have no median, the
				// mean is used.
				Double median = value.getMedian();
				if (median == null)
					median = value.getMean();

				binInfos.put(name, new Tuple2<Double, double[]>(median, cutPoints));
			} else if (mLevel == MeasureLevel.Ordinal || mLevel == MeasureLevel.Nominal
					|| mLevel == MeasureLevel.Flag) {
				List<String> varValue = info.getVarCategories(name);

				List<DataVal> catVals = new ArrayList<DataVal>();
				AbstractImputingMissingValue modeValue = info.getMissingValue(name);
				// The cast needs the statistics to hold a categorical imputation record for every
				// ordinal, nominal or flag field.
				CategoricaImputingMissingValue value = (CategoricaImputingMissingValue) modeValue;
				String mode = value.getMode();
				DataVal catMode = null;
				
				for (String key : varValue) {
					DataVal val = SRFUtility.toDataVal(key, var.getStorage(), false);
					catVals.add(val);
				}
				// The mode goes through the same conversion as the categories, so it uses the
				// variable's storage type and can be compared with them.
				catMode = SRFUtility.toDataVal(mode, var.getStorage(), false);

				catInfos.put(name, new Tuple2<DataVal, List<DataVal>>(catMode, catVals));
			} else {
				// not support
				throw new ACException(ACMessages.METADATA_ERROR);
			}
		}
		
		// Category strings are turned into DataVal keys using the target's storage type.
		if (!targetIsContinuous) {
			Map<String, Long> varValue = info.getTargetCategories();
			for (Map.Entry<String, Long> entry : varValue.entrySet()) {
				String key = entry.getKey();
				DataVal val = SRFUtility.toDataVal(key, targetVar.getStorage(), false);
				Long count = entry.getValue();
				// When two category strings convert to equal DataVal keys, their counts are added
				// under one key.
				Long countVal = targetCatFreq.get(val);
				if (countVal != null) {
					count += countVal;
				}
			
				// Zero means "not yet set", so the first count seen becomes the minimum; after
				// that only smaller counts replace it.
				if (targetMinCatCount == 0) {
					targetMinCatCount = count;
				} else if (targetMinCatCount > count) {
					targetMinCatCount = count; 
				}
				targetCatFreq.put(val, count);
			}
		}

		// Both totals must be known before validation(), which rejects zero or negative values
		// with an ACException.
		totalFreq = info.getTotalFreqCount().intValue();
		totalCase = info.getTotalNumOfCases().intValue();

		validation();

	}

	private void validation() {
		if (totalFreq <= 0)
			throw new ACException(Messages.SRF_INVALID_TOTALFREQ);
		if (totalCase <= 0)
			throw new ACException(Messages.SRF_INVALID_TOTALCASE);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The stream holds three longs, then four sections in a fixed order: bins, categories,
		// target counts, interestingness. Each section starts with a presence flag, and readObject
		// must read in exactly this order.
		dataOutput.writeLong(this.totalFreq);
		dataOutput.writeLong(this.totalCase);
		dataOutput.writeLong(targetMinCatCount);

		// A null map is written as false with no size, so readObject skips that section.
		boolean binExist = binInfos != null;
		dataOutput.writeBoolean(binExist);
		if (binExist) {
			dataOutput.writeInt(binInfos.size());

			for (Map.Entry<String, Tuple2<Double, double[]>> entry : binInfos.entrySet()) {
				dataOutput.writeUTF(entry.getKey());
				dataOutput.writeDouble(entry.getValue()._1());
				ACSerializationUtils.writeDoubleArray(entry.getValue()._2(), dataOutput);
			}
		}

		boolean catExist = catInfos != null;
		dataOutput.writeBoolean(catExist);
		if (catExist) {
			dataOutput.writeInt(catInfos.size());

			for (Map.Entry<String, Tuple2<DataVal, List<DataVal>>> entry : catInfos
					.entrySet()) {
				dataOutput.writeUTF(entry.getKey());

				ACSerializationUtils.writeDataVal(entry.getValue()._1(), dataOutput);

				// The category count is written before the values so the reader knows how many
				// DataVal entries follow.
				dataOutput.writeInt(entry.getValue()._2().size());
				for (DataVal val : entry.getValue()._2()) {
					ACSerializationUtils.writeDataVal(val, dataOutput);
				}
			}
		}

		boolean targetCatExist = targetCatFreq != null;
		dataOutput.writeBoolean(targetCatExist);
		
		if (targetCatExist) {
		    dataOutput.writeInt(targetCatFreq.size());
		    
		    for (Map.Entry<DataVal, Long> entry : targetCatFreq.entrySet()) {
		        ACSerializationUtils.writeDataVal(entry.getKey(), dataOutput);
		        dataOutput.writeLong(entry.getValue());
		    }
		}

		boolean inteExist = interestness != null;
		dataOutput.writeBoolean(inteExist);
		if (inteExist) {
			dataOutput.writeInt(interestness.size());

			for (Map.Entry<String, Double> entry : interestness.entrySet()) {
				dataOutput.writeUTF(entry.getKey());
				dataOutput.writeDouble(entry.getValue());
			}
		}

	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The order must match writeObject exactly; a mismatch shifts every later field.
		totalFreq = dataInput.readLong();
		totalCase = dataInput.readLong();
		targetMinCatCount = dataInput.readLong();

		boolean binExist = dataInput.readBoolean();
		if (binExist) {
			// Maps that already exist are cleared, so reading replaces the contents instead of
			// merging. A section whose flag is false leaves the field unchanged.
			if (binInfos != null) {
				binInfos.clear();
			} else {
				binInfos = new HashMap<String, Tuple2<Double, double[]>>();
			}

			int size = dataInput.readInt();
			for (int i = 0; i < size; i++) {
				String key = dataInput.readUTF();
				Double vKey = dataInput.readDouble();
				double[] vVal = ACSerializationUtils.readDoubleArray(dataInput);

				binInfos.put(key, new Tuple2<Double, double[]>(vKey, vVal));
			}
		}

		boolean catExist = dataInput.readBoolean();
		if (catExist) {
			if (catInfos != null) {
				catInfos.clear();
			} else {
				catInfos = new HashMap<String, Tuple2<DataVal, List<DataVal>>>();
			}

			int size = dataInput.readInt();
			for (int i = 0; i < size; i++) {
				String key = dataInput.readUTF();
				DataVal replaceModleVal = ACSerializationUtils.readDataVal(dataInput);

				int vSize = dataInput.readInt();
				List<DataVal> value = new ArrayList<DataVal>();
				for (int j = 0; j < vSize; j++) {
					DataVal vKey = ACSerializationUtils.readDataVal(dataInput);
					value.add(vKey);
				}

				catInfos.put(key, new Tuple2<DataVal, List<DataVal>>(replaceModleVal, value));
			}
		}

		boolean targetCatExist = dataInput.readBoolean();
		if (targetCatExist) {
		    if (targetCatFreq != null) {
		        targetCatFreq.clear();
		    } else {
		        targetCatFreq = new HashMap<DataVal, Long>();
		    }
		    
		    int size = dataInput.readInt();
		    for (int i = 0; i < size; i++) {
		        DataVal key = ACSerializationUtils.readDataVal(dataInput);
                Long value = dataInput.readLong();
                targetCatFreq.put(key, value);
		    }
		}

		boolean inteExist = dataInput.readBoolean();
		if (inteExist) {
			if (interestness != null) {
				interestness.clear();
			} else {
				interestness = new HashMap<String, Double>();
			}

			int size = dataInput.readInt();
			for (int i = 0; i < size; i++) {
				String key = dataInput.readUTF();
				Double value = dataInput.readDouble();
				
				interestness.put(key, value);
			}
		}

		return this;
	}

	/**
	 * Getters return the stored maps themselves, and setters store the caller's map, so changes
	 * made through either side affect this object.
	 */
	public Map<String, Tuple2<Double, double[]>> getBinInfos() {
		return binInfos;
	}

	public void setBinInfos(Map<String, Tuple2<Double, double[]>> binInfos) {
		this.binInfos = binInfos;
	}

	public Map<String, Tuple2<DataVal, List<DataVal>>> getCatInfos() {
		return catInfos;
	}

	public void setCatInfos(Map<String, Tuple2<DataVal, List<DataVal>>> catInfos) {
		this.catInfos = catInfos;
	}

	public Map<DataVal, Long> getTargetCatFreq() {
		return targetCatFreq;
	}

	public void setTargetCatFreq(Map<DataVal, Long> targetCatFreq) {
		this.targetCatFreq = targetCatFreq;
	}
	
	public long getTotalFreq() {
		return totalFreq;
	}

	public long getTargetMinCatCount() {
		return targetMinCatCount;
	}

	public Map<String, Double> getInterestness() {
		return interestness;
	}

	public void setInterestness(Map<String, Double> interestness) {
		this.interestness = interestness;
	}

	public long getTotalCase() {
		return totalCase;
	}

	public void setTotalCase(long totalCase) {
		this.totalCase = totalCase;
	}

}
