package com.qualara.ac.sampling.scatter;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

/**
 * The <code>com.qualara.ac.sampling.scatter.ScatterComponentDescriptor</code> class describes a scatter implementation of a
 * sampling component.
 */
public class ScatterComponentDescriptor implements ComponentDescriptor {

  /**
   * The <code>TOTAL_DATA_SIZE</code> constant is a key in map of component parameters.
   */
  public static final String TOTAL_DATA_SIZE = "totalDataSize";

  /**
   * The <code>PARTITION_DATA_SIZE</code> constant is a key in map of component parameters.
   */
  public static final String PARTITION_DATA_SIZE = "partitionDataSize";

  /**
   * The <code>VALIDATION_DATA_SIZE</code> constant is a key in map of component parameters.
   */
  public static final String VALIDATION_DATA_SIZE = "validationDataSize";

  /**
   * The <code>HOLDOUT_DATA_SIZE</code> constant is a key in map of component parameters.
   */
  public static final String HOLDOUT_DATA_SIZE = "holdoutDataSize";

  /**
   * The <code>RANDOM_SEED</code> constant is a key in map of component parameters.
   */
  public static final String RANDOM_SEED = "randomSeed";

  @Override
  public String getComponentId() {
    return "scatterSampling";
  }

  @Override
  public String getModuleId() {
    return "samplingComponent";
  }

  @Override
  public String getDescription() {
    return "Scatter PSM Sampling Component";
  }

  @Override
  public String getVendor() {
    return "Example Vendor";
  }

  @Override
  public String getCopyright() {
    return "Copyright Example Vendor 2014";
  }

  @Override
  public Parameters getSupportedParameters() {
    // All five parameters are required and default to 0; the context divides by totalDataSize and
    // partitionDataSize, so both must be set to positive values.
    return new Parameters(

        new ExpectParam() {
          {
            // Maximum records per partition; together with the sizes below it fixes how many
            // partitions (base models) records are spread across.
            name = PARTITION_DATA_SIZE;
            value = new IntParamValue(0);
            optional = false;
          }
        },

        new ExpectParam() {
          {
            // Total record count of the input, used only to turn the holdout and validation sizes
            // into ratios.
            name = TOTAL_DATA_SIZE;
            value = new IntParamValue(0);
            optional = false;
          }
        },

        new ExpectParam() {
          {
            // Added to the context seed in ScatterContext and narrowed to int.
            name = RANDOM_SEED;
            value = new IntParamValue(0);
            optional = false;
          }
        },

        new ExpectParam() {
          {
            name = VALIDATION_DATA_SIZE;
            value = new IntParamValue(0);
            optional = false;
          }
        },

        new ExpectParam() {
          {
            name = HOLDOUT_DATA_SIZE;
            value = new IntParamValue(0);
            optional = false;
          }
        });
  }

  @Override
  public String getVersion() {
    return "0.0.1";
  }

}
