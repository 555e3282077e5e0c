package com.qualara.ac.acregres;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import com.qualara.ac.acbase.serialization.ACSerializable;

/**
 * One effect (term) of a regression model: the intercept when it has no variables, a main effect
 * with one variable, or an interaction of several. A categorical variable has its number of
 * categories in nCategories, a continuous one 0.
 */
public class ModelEffect implements ACSerializable, Cloneable {

	private int[] varIndexes = new int[0];
	private int[] nCategories = new int[0];

	public ModelEffect() {
	}

	/**
	 * @param varIndexes record columns of the variables of the effect, empty for the intercept
	 * @param nCategories categories of each variable, 0 for a continuous one
	 */
	public ModelEffect(int[] varIndexes, int[] nCategories) {
		this.varIndexes = varIndexes.clone();
		this.nCategories = nCategories.clone();
	}

	public int[] getVarIndexes() {
		return varIndexes;
	}

	public int[] getNCategories() {
		return nCategories;
	}

	public boolean isIntercept() {
		return varIndexes.length == 0;
	}

	/**
	 * @return the number of design columns of the effect: the product of the category counts of
	 *         its categorical variables (1 for the intercept or continuous variables only)
	 */
	public int getNParams() {
		int n = 1;
		for (int c : nCategories) {
			if (c > 0) {
				n *= c;
			}
		}
		return n;
	}

	/**
	 * Finds the one design column of this effect that a record sets and its value.
	 *
	 * @param record the record values, categories coded 0 to n-1
	 * @param value receives the value of that column in value[0]
	 * @return the column within the effect, or -1 if a value is missing or out of range
	 */
	public int expand(double[] record, double[] value) {
		int column = 0;
		double product = 1.0;
		for (int i = 0; i < varIndexes.length; i++) {
			double x = record[varIndexes[i]];
			if (Double.isNaN(x)) {
				return -1;
			}
			if (nCategories[i] > 0) {
				int categ = (int) x;
				if (categ < 0 || categ >= nCategories[i]) {
					return -1;
				}
				column = column * nCategories[i] + categ;
			} else {
				product *= x;
			}
		}
		value[0] = product;
		return column;
	}

	@Override
	public Object clone() {
		return new ModelEffect(varIndexes, nCategories);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(varIndexes.length);
		for (int i = 0; i < varIndexes.length; i++) {
			dataOutput.writeInt(varIndexes[i]);
			dataOutput.writeInt(nCategories[i]);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		int n = dataInput.readInt();
		varIndexes = new int[n];
		nCategories = new int[n];
		for (int i = 0; i < n; i++) {
			varIndexes[i] = dataInput.readInt();
			nCategories[i] = dataInput.readInt();
		}
		return this;
	}

	@Override
	public String toString() {
		return "ModelEffect [varIndexes=" + Arrays.toString(varIndexes) + ", nCategories="
				+ Arrays.toString(nCategories) + "]";
	}
}
