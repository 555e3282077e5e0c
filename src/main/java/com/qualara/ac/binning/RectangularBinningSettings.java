package com.qualara.ac.binning;

import com.qualara.analyticframework.api.binning.SimpleBinDefinition;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.TypedParamValue;
import com.qualara.json.JObject;
import com.qualara.json.JsonWriter;

import java.util.List;

/**
 * Rectangular binning settings: equal-width bins described by a simple bin definition (bin count,
 * width, start and end, any of which may be left out).
 */
public class RectangularBinningSettings extends BinningAlgorithmSettings {

	private SimpleBinDefinition binDefinition;

	/** construct binning settings from the specified JSON object */
	RectangularBinningSettings(JObject method) {
		this.binDefinition = SimpleBinDefinition.createSimpleBinDefinition(method);
	}

	/** construct binning settings from the specified AF parameter value */
	RectangularBinningSettings(StructParamValue methodParmValue) {
		this.binDefinition = SimpleBinDefinition.createSimpleBinDefinition(methodParmValue);
	}

	/** @return BinningMethod.rectangular */
	@Override
	public BinningMethod getBinningMethod() {
		return BinningMethod.rectangular;
	}

	/** The bin definition values are written beside the name, where createBinningAlgorithmSettings reads them */
	@Override
	public String toJsonString(boolean compact) {
		JsonWriter writer = new JsonWriter(compact);
		writer.openObject();
		writer.field(NAME, getBinningMethod().name());
		for (Parameter parm : binDefinition.toAfParameterList()) {
			writer.field(parm.getName(), ((TypedParamValue<?>) parm.getValue()).getValue());
		}
		writer.closeObject();
		return writer.toString();
	}

	@Override
	public StructParamValue toStructParameterValue() {
		List<Parameter> paramList = binDefinition.toAfParameterList();
		paramList.add(0, new Parameter(NAME, new StringParamValue(getBinningMethod().name())));
		return new StructParamValue(paramList);
	}
}
