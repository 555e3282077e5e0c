package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.MissingValue;

/**
 * The records that a generalized linear model uses: no input or target missing, a frequency weight
 * above 0.5, a positive regression weight and neither offset nor trials missing.
 */
public class GLEFilterRecordIterator extends FilterRecordIterator {

	private final GLESettings settings;

	public GLEFilterRecordIterator(RecordIterator iterator, VarList varList, GLESettings settings) {
		super(iterator, varList);
		this.settings = settings;
	}

	@Override
	protected boolean isValid(double[] row) {
		if (!super.isValid(row) || MissingValue.isMissing(row[settings.getDependent()])) {
			return false;
		}
		for (int i : settings.getInputs()) {
			if (MissingValue.isMissing(row[i])) {
				return false;
			}
		}
		int freq = settings.getFrequencyWeightVar();
		int regr = settings.getRegrWeightVar();
		int offset = settings.getOffsetField();
		int trials = settings.getTrialsField();
		return (freq == -1 || row[freq] > 0.5) && (regr == -1 || row[regr] > 0.0)
				&& (offset == -1 || !MissingValue.isMissing(row[offset]))
				&& (trials == -1 || !MissingValue.isMissing(row[trials]));
	}
}
