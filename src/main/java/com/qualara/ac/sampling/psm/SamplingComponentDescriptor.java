/*
 * Declares the sampling component's identity and five parameters with their defaults.
 * SamplingComponent.init reads the values back under the same literal names, so renaming a
 * constant here needs the matching string changed there.
 */
package com.qualara.ac.sampling.psm;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

/**
 * <b>PSM Sampling component descriptor</b>
 */
public class SamplingComponentDescriptor implements ComponentDescriptor {

  public static final String VALIDATION_DATA_SIZE = "validationDataSize";

  public static final String HOLDOUT_DATA_SIZE = "holdoutDataSize";

  public static final String VALIDATION_SAMPLING_RATIO = "validationSamplingRatio";

  public static final String HOLDOUT_SAMPLING_RATIO = "holdoutSamplingRatio";
  
  public static final String RANDOM_SEED = "randomSeed";

  @Override
  public String getComponentId() {
    // The component id and the module id are the same string.
    return "samplingComponent";
  }

  @Override
  public String getModuleId() {
    return "samplingComponent";
  }

  @Override
  public String getDescription() {
    return "PSM Sampling Component";
  }

  @Override
  public String getVendor() {
    return "Example Vendor";
  }

  @Override
  public String getCopyright() {
    return "Copyright Example Vendor 2012";
  }

  /**
   * Each ExpectParam is an anonymous subclass whose instance initializer sets the inherited name
   * and value fields; the value's type, IntParamValue or RealParamValue, is the type init casts
   * to.
   */
  @Override
  public Parameters getSupportedParameters() {
    return new Parameters(

        new ExpectParam() {
          {
            name = VALIDATION_DATA_SIZE;
            // Default of 300 records, distinct from DEFAULT_DATA_SIZE in SamplingComponent, which
            // init replaces with this parameter's value.
            value = new IntParamValue(300);
          }
        },

        new ExpectParam() {
          {
            name = HOLDOUT_DATA_SIZE;
            value = new IntParamValue(300);
          }
        },

        new ExpectParam() {
          {
            name = VALIDATION_SAMPLING_RATIO;
            value = new RealParamValue(0.75);
          }
        },

        new ExpectParam() {
          {
            name = HOLDOUT_SAMPLING_RATIO;
            value = new RealParamValue(0.75);
          }
        },

        new ExpectParam() {
          {
            // Base seed; init adds the context seed to it.
            name = RANDOM_SEED;
            value = new IntParamValue(2155844);
          }
        });
  }

  @Override
  public String getVersion() {
    return "0.0.1";
  }

}
