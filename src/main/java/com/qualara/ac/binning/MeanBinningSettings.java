/*
 * Holds how many standard deviations the mean binning method spans on each side of the mean. The
 * value is read from a JSON object or an AF struct parameter value and written back to either form
 * under the same keys. discoverBins turns a measured mean and standard deviation into cut points
 * placed symmetrically around the mean.
 */
package com.qualara.ac.binning;

import com.qualara.ac.binning.BinDefinitions.CutPoint;
import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.json.JObject;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

public class MeanBinningSettings extends BinningAlgorithmSettings {

	private int standardDeviations = 1;
	private static final String STD_DEVS = "standardDeviations";

	public MeanBinningSettings(int standardDeviations) {
		this.standardDeviations = standardDeviations;
	}

	MeanBinningSettings(JObject method) {

		Integer intValue = method.getInt(STD_DEVS);

		// A missing key throws a component exception, so the default of 1 is never silently kept
		// for JSON input.
		if (intValue == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, STD_DEVS));
		}

		this.standardDeviations = intValue.intValue();
	}


	MeanBinningSettings(StructParamValue methodParmValue) {

		Parameter stdDevParm = methodParmValue.get(STD_DEVS);

		if (stdDevParm == null) {
			throw new ComponentException(new LocMsg(Messages.MISSING_PARAMETER, STD_DEVS));
		}

		// The AF integer value comes back as a Long and is narrowed to int here.
		this.standardDeviations = (int) ((Long)((IntParamValue) stdDevParm.getValueAs(IntParamValue.class)).getValue()).longValue();
	}

	@Override
	public BinningMethod getBinningMethod() {
		return BinningMethod.mean;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + standardDeviations;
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
		MeanBinningSettings other = (MeanBinningSettings) obj;
		if (standardDeviations != other.standardDeviations)
			return false;
		return true;
	}

	/** @return the number of standard deviations on each side of the mean */
	public int getStandardDeviations() {
		return standardDeviations;
	}

	@Override
	public String toString() {
		return "MeanBinningSettings [standardDeviations="
				+ standardDeviations + "]";
	}

	/** Returns a BinDefinitions set based on the provided info */
	public BinDefinitions discoverBins(double mean, double standardDeviation) {


		// Number given to the first bin, negative so that numbering climbs through the mean; 2
		// standard deviations gives -2.
		int startBin = standardDeviations * -1;

		List<CutPoint> cutPoints = new ArrayList<BinDefinitions.CutPoint>();

		double left = mean;
		double right = mean;

		// Example: mean 10, deviation 3, standardDeviations 2 gives cut points 4, 7, 13, 16. A
		// count of 0 or less skips the loop and leaves the list empty.
		for (int i = 0; i < standardDeviations; i++){
			left -= standardDeviation;
			right += standardDeviation;

			// Lower points are inserted at the front and upper points appended, which keeps the
			// list ascending. Lower points are inclusive and upper points exclusive, and no cut
			// point falls on the mean itself.
			cutPoints.add(0, new CutPoint(left, true));
			cutPoints.add(new CutPoint(right, false));
		}

		BinDefinitions binDefs = new BinDefinitions(true, true, startBin, cutPoints);
		return binDefs;
	}

	@Override
	public String toJsonString(boolean compact) {
		JsonWriter writer = new JsonWriter(compact);
		writer.openObject();

		writer.field(NAME, getBinningMethod().name());
		writer.field(STD_DEVS, getStandardDeviations());

		writer.closeObject();

		return writer.toString();
	}

	@Override
	public StructParamValue toStructParameterValue() {
		
		Parameter nameParm = new Parameter(NAME, new StringParamValue(getBinningMethod().name()));
		// Uses the same keys the struct constructor reads, so the output can be parsed back into
		// equal settings.
		Parameter stdDevs = new Parameter(STD_DEVS, new IntParamValue(getStandardDeviations()));
		
		return new StructParamValue(nameParm, stdDevs);
		
	}
}
