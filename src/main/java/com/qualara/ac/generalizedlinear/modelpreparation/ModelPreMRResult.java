package com.qualara.ac.generalizedlinear.modelpreparation;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pass before the estimation: the number of valid records, the range of the target (for
 * events/trials the range of the proportion), against which the director checks the distribution,
 * and the categories of the model's categorical variables.
 */
public class ModelPreMRResult extends GLEMRResult implements IteratorUpdatable {

	private int target = -1;
	private int freqWeight = -1;
	private int trials = -1;
	private double sumFreq = 0.0;
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;
	/** the categorical variables of the model and the categories met of each */
	private List<Integer> catVars = new ArrayList<Integer>();
	private List<List<DataVal>> categories = new ArrayList<List<DataVal>>();
	private VarList varList = null;

	public ModelPreMRResult() {
	}

	public ModelPreMRResult(GLESettings settings) {
		target = settings.getDependent();
		freqWeight = settings.getFrequencyWeightVar();
		trials = settings.getTrialsField();
	}

	/**
	 * Also collects the categories of the model's categorical variables, as the variables'
	 * encoders meet them in the records.
	 */
	public ModelPreMRResult(GLESettings settings, VarList varList) {
		this(settings);
		this.varList = varList;
		List<Integer> used = new ArrayList<Integer>(settings.getInputs());
		used.add(settings.getDependent());
		for (int[] effect : settings.getEffects()) {
			for (int v : effect) {
				used.add(v);
			}
		}
		for (int v : used) {
			if (varList.getVar(v).isCategorical() && !catVars.contains(v)) {
				catVars.add(v);
			}
		}
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		while (iter.hasNext()) {
			double[] record = iter.next();
			double y = trials == -1 ? record[target] : record[target] / record[trials];
			sumFreq += freqWeight == -1 ? 1.0 : record[freqWeight];
			min = Math.min(min, y);
			max = Math.max(max, y);
		}
		if (varList != null) {
			categories.clear();
			for (int v : catVars) {
				Encoder encoder = varList.getVar(v).getEncoder();
				List<DataVal> values = new ArrayList<DataVal>();
				for (int c = 0; c < encoder.getNumOfCategories(); c++) {
					values.add(encoder.decode(c));
				}
				categories.add(values);
			}
		}
	}

	/**
	 * Gives each collected variable of the list an encoder of the categories met.
	 */
	public void setCategories(VarList vars) {
		for (int k = 0; k < catVars.size(); k++) {
			vars.getVar(catVars.get(k)).setEncoder(new CategoricalEncoder(categories.get(k)));
		}
	}

	@Override
	public void merge(GLEMRResult other) {
		ModelPreMRResult o = (ModelPreMRResult) other;
		sumFreq += o.sumFreq;
		min = Math.min(min, o.min);
		max = Math.max(max, o.max);
		for (int k = 0; k < o.catVars.size(); k++) {
			int at = catVars.indexOf(o.catVars.get(k));
			if (at < 0) {
				catVars.add(o.catVars.get(k));
				categories.add(new ArrayList<DataVal>());
				at = catVars.size() - 1;
			}
			for (DataVal v : o.categories.get(k)) {
				if (!categories.get(at).contains(v)) {
					categories.get(at).add(v);
				}
			}
		}
	}

	/** @return the sum of the frequency weights of the valid records */
	public double getSumFreq() {
		return sumFreq;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(target);
		out.writeInt(freqWeight);
		out.writeInt(trials);
		out.writeDouble(sumFreq);
		out.writeDouble(min);
		out.writeDouble(max);
		out.writeInt(catVars.size());
		for (int k = 0; k < catVars.size(); k++) {
			out.writeInt(catVars.get(k));
			out.writeInt(categories.get(k).size());
			for (DataVal v : categories.get(k)) {
				ACSerializationUtils.writeDataVal(v, out);
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		target = in.readInt();
		freqWeight = in.readInt();
		trials = in.readInt();
		sumFreq = in.readDouble();
		min = in.readDouble();
		max = in.readDouble();
		catVars = new ArrayList<Integer>();
		categories = new ArrayList<List<DataVal>>();
		int n = in.readInt();
		for (int k = 0; k < n; k++) {
			catVars.add(in.readInt());
			int m = in.readInt();
			List<DataVal> values = new ArrayList<DataVal>(m);
			for (int c = 0; c < m; c++) {
				values.add(ACSerializationUtils.readDataVal(in));
			}
			categories.add(values);
		}
		return this;
	}
}
