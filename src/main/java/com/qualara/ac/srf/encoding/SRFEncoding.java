package com.qualara.ac.srf.encoding;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes an input record into the values the forest works on, one for each variable of the list:
 * a continuous input becomes the index of its equal frequency bin, a categorical field the index of
 * its category, and a missing or unknown input value is replaced by the median or mode first. A
 * continuous target and the weights keep their values.
 */
public class SRFEncoding {

	private final VarList varList;
	private final SRFSettings setting;
	private final Map<Integer, Encoder> inputsEncoder = new HashMap<Integer, Encoder>();
	/** the replacement of a missing input: the median of a continuous one, the mode of another */
	private final Map<Integer, DataVal> replacements = new HashMap<Integer, DataVal>();
	private final Map<Integer, Double> medians = new HashMap<Integer, Double>();

	public SRFEncoding(DataInformation info, VarList varList, SRFSettings setting) {
		this.varList = varList;
		this.setting = setting;
		for (int index : setting.getInputFieldsIndexes()) {
			Variable var = varList.getVar(index);
			if (var.isContinuous()) {
				Tuple2<Double, double[]> bins = info.getBinInfos().get(var.getName());
				inputsEncoder.put(index, new BinningEncoder(bins == null ? new double[0] : bins._2()));
				medians.put(index, bins == null || bins._1() == null ? MissingValue.getMissing() : bins._1());
			} else {
				addCategorical(info, index);
			}
		}
		Variable target = varList.getVar(setting.getTargetFieldIndex());
		if (!target.isContinuous()) {
			addCategorical(info, setting.getTargetFieldIndex());
		}
	}

	private void addCategorical(DataInformation info, int index) {
		Tuple2<DataVal, List<DataVal>> cats = info.getCatInfos().get(varList.getVar(index).getName());
		inputsEncoder.put(index, cats == null ? new CategoricalEncoder() : new CategoricalEncoder(cats._2()));
		if (cats != null) {
			replacements.put(index, cats._1());
		}
	}

	/** @return the record with continuous inputs as bin indexes */
	public double[] EncodRecord(Record record) {
		return encode(record, true);
	}

	/** @return the record with continuous inputs as their values, for statistics */
	public double[] EncodRecordnoCon(Record record) {
		return encode(record, false);
	}

	private double[] encode(Record record, boolean binContinuous) {
		double[] out = new double[varList.size()];
		for (int i = 0; i < out.length; i++) {
			Variable var = varList.getVar(i);
			int pos = var.getValueIndex() >= 0 ? var.getValueIndex() : i;
			DataVal val = pos < record.getNumFields() ? record.getField(pos) : null;
			Encoder encoder = inputsEncoder.get(i);
			if (encoder == null) {
				out[i] = numeric(val);
			} else if (encoder instanceof BinningEncoder) {
				double d = numeric(val);
				if (MissingValue.isMissing(d)) {
					d = medians.get(i);
				}
				out[i] = binContinuous && !MissingValue.isMissing(d) ? encoder.encodeConst(new RealVal(d)) : d;
			} else {
				double code = val == null || val.isNull() ? MissingValue.getMissing() : encoder.encodeConst(val);
				if (MissingValue.isMissing(code) && i != setting.getTargetFieldIndex() && replacements.get(i) != null) {
					code = encoder.encodeConst(replacements.get(i));
				}
				out[i] = code;
			}
		}
		return out;
	}

	private static double numeric(DataVal val) {
		if (val == null || val.isNull()) {
			return MissingValue.getMissing();
		}
		Object o = val.getUnderlyingValue();
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return MissingValue.getMissing();
		}
	}

	/**
	 * @return the encoders of the inputs and of a categorical target, by position in the variable
	 *         list: bins of a continuous input, categories of a categorical field
	 */
	public Map<Integer, Encoder> getInputsEncoder() {
		return inputsEncoder;
	}
}
