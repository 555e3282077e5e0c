package com.qualara.ac.binning;

import com.qualara.ac.binning.BinDefinitions.CutPoint;
import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.json.JObject;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

public class FixedWidthBinningSettings extends BinningAlgorithmSettings {

	/** equals width instead of equals count */
	private boolean isEqualWidth;
	/** interval size for width or number of bins for count */
	private double size;

	private static final String TYPE = "type", WIDTH = "width", COUNT = "count", SIZE = "size";

	/** Constructor */
	public FixedWidthBinningSettings(boolean equalWidth, double size) {
		isEqualWidth = equalWidth;
		this.size = size;
	}

	/** construct binning settings from the specified JSON object */
	FixedWidthBinningSettings(JObject method) {
		String type = method.getString(TYPE);
		Double dSize = method.getDouble(SIZE);

		if (type == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, TYPE));
		}

		if (dSize == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, SIZE));
		}

		this.isEqualWidth = WIDTH.equals(type);
		this.size = checkedSize(dSize);
	}
	
	/** construct binning settings from the specified AF parameter value */
	FixedWidthBinningSettings(StructParamValue methodParmValue) {
		Parameter typeParm = methodParmValue.get(TYPE);
		Parameter sizeParm = methodParmValue.get(SIZE);

		if (typeParm == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, TYPE));
		}

		if (sizeParm == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, SIZE));
		}

		this.isEqualWidth = WIDTH.equals(typeParm.getValueAs(StringParamValue.class).getValue());
		this.size = checkedSize((Double) sizeParm.getValueAs(RealParamValue.class).getValue());
	}

	/** Returns the size if it is a finite positive number, otherwise rejects it */
	private static double checkedSize(double size) {
		if (Double.isNaN(size) || Double.isInfinite(size) || size <= 0) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, SIZE));
		}
		return size;
	}

	/** @return BinningMethod.fixedWidth */
	@Override
	public BinningMethod getBinningMethod() {
		return BinningMethod.fixedWidth;
	}

	/** @return flag indicating whether the bins are of equal width (or equal count) */
	public boolean isEqualWidth() {
		return isEqualWidth;
	}

	/** @return the desired interval size */
	public double getSize() {
		return size;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (isEqualWidth ? 1231 : 1237);
		result = prime * result + (int) size;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FixedWidthBinningSettings other = (FixedWidthBinningSettings) obj;
		if (isEqualWidth != other.isEqualWidth)
			return false;
		if (size != other.size)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EqualWidthBinningSettings [isEqualWidth=" + isEqualWidth
				+ ", size=" + size + "]";
	}

	/** Returns a BinDefinitions set based on the provided info */
	public BinDefinitions discoverBins(Number minValue, Number maxValue) {

		double min = minValue.doubleValue();
		double max = maxValue.doubleValue();


		// ensure min is less than max (may have been switched by passing in the values in the wrong order)
		min = Math.min(minValue.doubleValue(), maxValue.doubleValue());
		max = Math.max(minValue.doubleValue(), maxValue.doubleValue());

		if (isEqualWidth()) {
			return discoverFixedWidthBins(min, max);
		}
		else {
			return discoverFixedCountBins(min, max);
		}
	}

	/**
	 * Discover the range where values exist, extend half of a bin width below the minimum
	 * and above the maximum.  Generate the appropriate number of equal width bins, adding
	 * additional bin width intervals until the upper bin boundary reaches the maximum.
	 * If that upper bin boundary exceeds the maximum+1/2 bin width, remove it; the last
	 * cut point is always the maximum+1/2 bin width.
	 */
	private BinDefinitions discoverFixedWidthBins(double min, double max){


		double range = getSize();

		double previousCutPoint = min - (range/2);

		List<CutPoint> cutPoints = new ArrayList<BinDefinitions.CutPoint>();
		cutPoints.add(new CutPoint(previousCutPoint, true));

		double newCutPoint;
		while (previousCutPoint < max) {
			newCutPoint = previousCutPoint + range;
			if (!(newCutPoint > previousCutPoint)) {
				throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, SIZE));
			}
			cutPoints.add(new CutPoint(newCutPoint, true));
			previousCutPoint = newCutPoint;
		}

		double nextCutPoint = max + (range/2);
		if (nextCutPoint <= previousCutPoint) {
			cutPoints.remove(cutPoints.size()-1);  // reached or went past the top end, remove last cut point
		}
		cutPoints.add(new CutPoint(nextCutPoint, false));

		BinDefinitions binDefs = new BinDefinitions(1, cutPoints);
		return binDefs;
	}


	/**
	 * Split the range between min and max into the desired number of equal width bins.
	 */
	private BinDefinitions discoverFixedCountBins(double min, double max){

		double range = max - min;
		range /= getSize();

		double previousCutPoint = min;

		List<CutPoint> cutPoints = new ArrayList<BinDefinitions.CutPoint>();
		cutPoints.add(new CutPoint(previousCutPoint, true));

		for (int i = 1; i <= size; i++) {
			
			double newCutPoint = previousCutPoint + range;
			
			if ((i + 1) > size) {
				
				// last bin: make sure the upper endpoint reaches the maximum
				
				if (newCutPoint < max) {
					newCutPoint = max;
				}
				cutPoints.add(new CutPoint(newCutPoint, false));  // exclusive upper endpoint on last iteration
			} else {
				cutPoints.add(new CutPoint(newCutPoint, true));
			}
			
			previousCutPoint = newCutPoint;
		}

		return new BinDefinitions(1, cutPoints);
	}

	@Override
	public String toJsonString(boolean compact) {
		JsonWriter writer = new JsonWriter(compact);
		writer.openObject();

		writer.field(NAME, getBinningMethod().name());
		writer.field(TYPE, isEqualWidth() ? WIDTH : COUNT);
		writer.field(SIZE, getSize());

		writer.closeObject();

		return writer.toString();
	}

	@Override
	public StructParamValue toStructParameterValue() {
		
		Parameter nameParm = new Parameter(NAME, new StringParamValue(getBinningMethod().name()));
		Parameter typeParm = new Parameter(TYPE, new StringParamValue(isEqualWidth() ? WIDTH : COUNT));
		Parameter sizeParm = new Parameter(SIZE, new RealParamValue(getSize()));
		
		return new StructParamValue(nameParm, typeParm, sizeParm);
	}


}
