/*
 * Reads and checks the sampling parameters and, when a component context is given, adds the
 * context seed and the task id. The parameter-only constructor leaves contextSeed at 0 and taskId
 * at -1; the context constructor calls it first and then replaces both. A maximum sample of 0 or
 * less selects single-stage mode.
 */
package com.qualara.ac.mrsampling;

import com.qualara.ac.mrsampling.i18n.Messages;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.utilities.i18n.LocMsg;

class MRSamplingSettings {
    private Parameters parameters;
    private double samplingRatio; 
    private long componentSeed;
    private int contextSeed;
    private long maxSample;
    private boolean discard;   
    private int taskId;
    
    /**
     * Delegates first so that the parameter checks run, then replaces the defaults; if the task.id
     * property is absent, taskId becomes -1.
     */
    MRSamplingSettings(Parameters parameters, ComponentContext context) {
    	this(parameters);
    	contextSeed = context.getContextSeed();
    	final Integer tid = context.getProperties().getInt("task.id");
    	taskId = (tid != null) ? tid : -1;
    }

    /**
     * Constructor for MRSamplingSettings.
     * @param parameters
     */
    MRSamplingSettings(Parameters parameters) {
        Parameter samplingRatioParam = parameters.getParameter(ParamName.SAMPLING_RATIO);
        samplingRatio = ((RealParamValue) samplingRatioParam.getValue()).getValue();
        // The ratio must lie in (0, 1]: 1 is accepted, while 0 or 1.5 throw.
        if (samplingRatio <= 0 || samplingRatio > 1) {
        	throw new ComponentException(new LocMsg(Messages.INVALID_SAMPLING_RATIO));
        }
        Parameter randomSeedParam = parameters.getParameter(ParamName.RANDOM_SEED);
        componentSeed = ((IntParamValue)randomSeedParam.getValue()).getValue();
        Parameter maxSampleParam = parameters.getParameter(ParamName.MAX_SAMPLE);
        // Maximum sample and discard are null-checked and default to 0 and false. Ratio and seed
        // are cast without a check.
        maxSample = (maxSampleParam != null) ? ((IntParamValue)maxSampleParam.getValue()).getValue() : 0;
        Parameter discardParam  = parameters.getParameter(ParamName.DISCARD);
        discard = (discardParam != null) ? ((BoolParamValue)discardParam.getValue()).getValue() : false;
        this.parameters = parameters;
        contextSeed = 0;
        taskId = -1;
    }

    static Parameters getSupportedParameters() {
        // Declares the four parameters the constructor reads, with their expected value types.
        return new Parameters(
                new ExpectParam(ParamName.SAMPLING_RATIO, new ExpectRealParam(), false),
                new ExpectParam(ParamName.RANDOM_SEED, new ExpectIntParam(), false),
                new ExpectParam(ParamName.MAX_SAMPLE, new ExpectIntParam(), true),
                new ExpectParam(ParamName.DISCARD, new ExpectBoolParam(), true)
        );
    }

    /**
     * Returns parameters.
     * @return Parameters
     */
    Parameters getParameters()  {
        return parameters;
    }

    double getSamplingRatio() {
		return samplingRatio;
	}

    int getComponentSeed() {
        return ((int)componentSeed);
    }
    
    int getRandomSeed() {
    	// The sum is cast to int: component seed 7 with context seed 100 gives 107.
    	return ((int)(componentSeed + contextSeed));
    }

	long getMaxSample() {
		return maxSample;
	}

	boolean getDiscard() {
		return discard;
	}
	
	int getTaskId() {
		return taskId;
	}
	
	int getTaskKey() {
		// Shifts the task id by one, so a missing id (-1) maps to 0 and task 0 maps to 1.
		return taskId + 1;
	}
	
	boolean isSingleStage() {
		// The default maximum of 0 makes single-stage the mode when no maximum sample is set.
		return (maxSample <= 0);
	}

	/**
	 * Used for debug logging in init; taskId is not included.
	 */
	String getDisplayable() {
		return new String(
				ParamName.SAMPLING_RATIO + "=" + samplingRatio +
				", " +
				ParamName.MAX_SAMPLE + "=" + maxSample +
				", " +
				ParamName.DISCARD + "=" + discard +
				", componentSeed=" + componentSeed +
		        ", contextSeed=" + contextSeed
				);
	}

    private static final class ParamName {
        static final String SAMPLING_RATIO = "samplingRatio";
        static final String RANDOM_SEED = "randomSeed";
        static final String MAX_SAMPLE = "maximumSample";
        static final String DISCARD = "discard";
    }
}
