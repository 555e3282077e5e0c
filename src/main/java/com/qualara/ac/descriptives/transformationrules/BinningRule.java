/*
 * Holds cut points for binning a numeric field, and a flag for whether the bin above the last
 * point is kept. Callers add points and may prune near-duplicates and an empty top bin. They can
 * then check whether the binning leaves one constant value.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule for binning cut points. All data values equal to or below the points will be put into the
 * same bin
 */
public class BinningRule extends AbstractTransformRule implements TransformRule, Cloneable {
	
	private List<Double> cutPoints = new ArrayList<Double>();
	
	private boolean isOutputLastBin = true;
	
	public void add(double value) {
		cutPoints.add(value);
	}
	
	public void removeRepeatedValues() {
		// Drops each point that is within 1e-14 above its predecessor; i stays put after a
		// removal, so [1, 1, 1, 2] becomes [1, 2].
		int i = 0;
		while (i < cutPoints.size() - 1) {
			if (cutPoints.get(i + 1) - cutPoints.get(i) < 1e-14) {
				cutPoints.remove(i + 1);
			} else {
				i++;
			}
		}
	}
	
	public void removePossibleEmptyBins(double maxValue, double tol) {
		if (cutPoints.size() > 0) {
			int lastIndex = cutPoints.size() - 1;
			double lastPoint =  cutPoints.get(lastIndex);
			// remove possible empty bins on the top
			if (maxValue <= lastPoint + tol) {
				// For example, points [2, 5] with tol 0 and maxValue 5 leave [2]; a lone point is
				// kept and the top bin is flagged off instead.
				if (cutPoints.size() == 1) {
					isOutputLastBin =  false;
				} else {
					cutPoints.remove(lastIndex);
				}
			}
		} 
	}

	@Override
	public TransformType getType() {
		return TransformType.EQUAL_FREQUENCY_BINNING;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		throw new UnsupportedOperationException();
	}

	public List<Double> getCutPoints() {
		return cutPoints;
	}

	public boolean isOutputLastBin() {
		return isOutputLastBin;
	}

	@Override
	public BinningRule clone() {
		BinningRule result = null;
		try {
			// Object.clone is shallow, so the copy shares the cutPoints list.
			result = (BinningRule) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ACException(Messages.CLONE_NOT_SUPPORTED);
		}
		return result;
	}

	public boolean isConstantAfterRule() {
		boolean result = false;
		// True when there are no points, or when there is one point whose upper bin is off.
		result = cutPoints.isEmpty() || cutPoints.size() == 1 && !isOutputLastBin;
		return result;
	}

}
