/*
 * Declares the sampling component's identity and its five parameters with their defaults; the
 * component's init reads these parameters by the same names.
 */
package com.qualara.ac.sampling.model;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

public class SamplingModelComponentDescriptor implements ComponentDescriptor
{
    public static final String  SAMPLING_RATIO                   = "samplingRatio";
    public static final String  SAMPLING_SIZE                    = "samplingSize";
    public static final String  SAMPLING_STEP                    = "samplingStep";
    public static final String  RANDOM_SEED                      = "randomSeed";
    /**
     * When true, the component passes on the rows that were not selected instead of the selected
     * ones.
     */
    public static final String  DISCARD                          = "discard";

    @Override
    public String getComponentId()
    {
        return "samplingModel";
    }

    @Override
    public String getModuleId()
    {
        return "samplingComponent";
    }

    @Override
    public String getDescription()
    {
        return "Sampling Component";
    }

    @Override
    public String getVendor()
    {
        return "IBM";
    }

    @Override
    public String getCopyright()
    {
        return "Copyright IBM Corp. 2012";
    }

    @Override
    public Parameters getSupportedParameters()
    {
        return new Parameters(new ExpectParam()
        {
            {
                name = SAMPLING_RATIO;
                // A real value, so the component reads this default through its RealParamValue
                // branch.
                value = new RealParamValue(1.0);
            }
        }, new ExpectParam()
        {
            {
                name = SAMPLING_SIZE;
                // -1 means no cap on the number of sampled rows.
                value = new IntParamValue(-1);
            }
        }, new ExpectParam()
        {
            {
                name = SAMPLING_STEP;
                // Step 1 makes every record a candidate.
                value = new IntParamValue(1);
            }
        }, new ExpectParam()
        {
            {
                name = RANDOM_SEED;
                // Not the seed used directly: init adds the context seed to it and narrows the sum
                // to int.
                value = new IntParamValue(229176228L);
            }
        }, new ExpectParam()
        {
            {
                name = DISCARD;
                value = new BoolParamValue(false);
            }
        });
    }


    @Override
    public String getVersion()
    {
        return "0.0.1";
    }

}
