package com.qualara.ac.tsdp.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * Puts together the parameters that the output of a run exports, as a copy that the director may
 * change without touching the parameters of its passes.
 */
public class ParamsMerger {

	private MutableParameters mergedParams = null;

	/**
	 * @param parameters the parameters of the run
	 * @param varList the fields of the input; the parameters already name them as they are
	 * @param inputContainer the input container, or null; it adds no parameters
	 */
	public void mergeParams(Parameters parameters, VarList varList, ContainerChannel inputContainer) {
		mergedParams = new MutableParameters(parameters);
	}

	public MutableParameters getMergedParams() {
		return mergedParams;
	}
}
