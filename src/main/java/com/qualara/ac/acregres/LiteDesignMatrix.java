package com.qualara.ac.acregres;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.qualara.ac.acbase.serialization.ACSerializable;

/**
 * The layout of a regression design matrix: its effects and the target column, from which a
 * record is expanded into its design row followed by the target value. Categorical variables get
 * one indicator column per category; redundant columns are left to the sweep that follows.
 */
public class LiteDesignMatrix implements ACSerializable {

	private List<ModelEffect> effects = new ArrayList<ModelEffect>();
	private int targetIndex = -1;

	public LiteDesignMatrix() {
	}

	/**
	 * @param effects the effects in column order, the intercept (an effect with no variables)
	 *            first if the model has one
	 * @param targetIndex record column of the target
	 */
	public LiteDesignMatrix(List<ModelEffect> effects, int targetIndex) {
		this.effects = new ArrayList<ModelEffect>(effects);
		this.targetIndex = targetIndex;
	}

	public boolean hasIntercept() {
		return !effects.isEmpty() && effects.get(0).isIntercept();
	}

	public List<ModelEffect> getModelEffects() {
		return effects;
	}

	public int getNEffects() {
		return effects.size();
	}

	public int getNParams4Effect(int effect) {
		return effects.get(effect).getNParams();
	}

	/** @return the number of design columns of each effect */
	public int[] getvNEffectParams() {
		int[] n = new int[effects.size()];
		for (int i = 0; i < n.length; i++) {
			n[i] = getNParams4Effect(i);
		}
		return n;
	}

	public int getNParameters() {
		int n = 0;
		for (ModelEffect effect : effects) {
			n += effect.getNParams();
		}
		return n;
	}

	/**
	 * Writes the full design row of the record and then the target into rowValues, which holds
	 * getNParameters() + 1 values.
	 *
	 * @return false if a value of the record is missing or out of range
	 */
	public boolean expandRowXY(double[] record, double[] rowValues) {
		Arrays.fill(rowValues, 0.0);
		double[] value = new double[1];
		int start = 0;
		for (ModelEffect effect : effects) {
			int column = effect.expand(record, value);
			if (column < 0) {
				return false;
			}
			rowValues[start + column] = value[0];
			start += effect.getNParams();
		}
		double y = record[targetIndex];
		rowValues[start] = y;
		return !Double.isNaN(y);
	}

	/**
	 * Writes the row in sparse form: one column and value per effect, then the target column
	 * (getNParameters()) and value. Both arrays hold getNEffects() + 1 entries.
	 *
	 * @return false if a value of the record is missing or out of range
	 */
	public boolean expandRowXY(double[] record, int[] nonZeroIndices, double[] nonZeroValues) {
		double[] value = new double[1];
		int start = 0;
		for (int i = 0; i < effects.size(); i++) {
			ModelEffect effect = effects.get(i);
			int column = effect.expand(record, value);
			if (column < 0) {
				return false;
			}
			nonZeroIndices[i] = start + column;
			nonZeroValues[i] = value[0];
			start += effect.getNParams();
		}
		double y = record[targetIndex];
		nonZeroIndices[effects.size()] = start;
		nonZeroValues[effects.size()] = y;
		return !Double.isNaN(y);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(targetIndex);
		dataOutput.writeInt(effects.size());
		for (ModelEffect effect : effects) {
			effect.writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		targetIndex = dataInput.readInt();
		int n = dataInput.readInt();
		effects = new ArrayList<ModelEffect>(n);
		for (int i = 0; i < n; i++) {
			effects.add((ModelEffect) new ModelEffect().readObject(dataInput));
		}
		return this;
	}
}
