package com.qualara.ac.binning;

import com.qualara.ac.binning.i18n.Messages;
import com.qualara.analyticframework.api.binning.SimpleBinDefinition;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.utilities.i18n.LocMsg;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Abstract base for dealing with the specific json values
 * of binning settings.  Includes factory process for
 * instantiating appropriate subclasses based on json data.
 *
 */
public abstract class BinningAlgorithmSettings {

	/** classification method, with specific binning parameters to complete the definition for performing binning */
	public enum BinningMethod { fixedWidth, mean, equalFrequency, rectangular};
	
	/** JS binning name */
	protected static final String NAME = "name";


	/** Factory method for creating the appropriate bin settings subclass from a JSON string */
	public static BinningAlgorithmSettings createBinningAlgorithmSettings(String jsonString) throws IOException {
		JsonDeflater deflater = new JsonDeflater();
		return createBinningAlgorithmSettings(deflater.deflateObject(new StringReader(jsonString)));
	}

	/** Factory method for creating the appropriate bin settings subclass */
	public static BinningAlgorithmSettings createBinningAlgorithmSettings(JObject jObject) {

		String binningMethodName = jObject.getString(NAME);
		try {
			BinningMethod binMethod = BinningMethod.valueOf(binningMethodName);

			BinningAlgorithmSettings settings = null;

			switch(binMethod) {
			case equalFrequency : settings = new TileBinningSettings(jObject);
			break;
			case fixedWidth : settings = new FixedWidthBinningSettings(jObject);
			break;
			case mean : settings = new MeanBinningSettings(jObject);
			break;
			case rectangular : settings = new RectangularBinningSettings(jObject);
			break;
			default : throw new IllegalArgumentException("Unknown binning method.");
			}

			return settings;
		} catch(IllegalArgumentException iae) {
			throw new ComponentException(new LocMsg(Messages.UNKNOWN_BINNING_METHOD, binningMethodName), iae);
		}

	}


	/** Generate a JSON string representation of the settings object */
	public abstract String toJsonString(boolean compact);

	/** Return the binning method associated with these settings */
	public abstract BinningMethod getBinningMethod();
	
	public abstract StructParamValue toStructParameterValue();

	/** Factory method to return an expect param describing the settings of all binning methods */
	public static ExpectParamValue createExpectParam() {
		List<ExpectParam> expectList = SimpleBinDefinition.createAfExpectParamList();
		expectList.add(new ExpectParam(NAME, new ExpectStringParam(null, BinningMethod.equalFrequency.name(),
																   BinningMethod.fixedWidth.name(),
																   BinningMethod.mean.name(),
																   BinningMethod.rectangular.name()), false));
		expectList.add(new ExpectParam("type", new ExpectStringParam(null, "width", "count"), true));
		expectList.add(new ExpectParam("size", new ExpectRealParam(), true));
		expectList.add(new ExpectParam("standardDeviations", new ExpectIntParam(), true));
		expectList.add(new ExpectParam("tiles", new ExpectIntParam(), true));

		return new ExpectStructParam(expectList.toArray(new ExpectParam[]{}));
	}

	/** Factory method for creating the appropriate bin settings subclass */
	public static BinningAlgorithmSettings createBinningAlgorithmSettings(StructParamValue methodParmValue) {

		String name = ((StructParamValue) methodParmValue).get(NAME).getValueAs(StringParamValue.class).getValue();
		BinningMethod binMethod = BinningMethod.valueOf(name);

		BinningAlgorithmSettings settings = null;

		switch(binMethod) {
		case equalFrequency : settings = new TileBinningSettings(methodParmValue);
		break;
		case fixedWidth : settings = new FixedWidthBinningSettings(methodParmValue);
		break;
		case mean : settings = new MeanBinningSettings(methodParmValue);
		break;
		case rectangular : settings = new RectangularBinningSettings(methodParmValue);
		break;
		default : throw new IllegalArgumentException("Unknown binning method.");
		}

		return settings;

	}

}
