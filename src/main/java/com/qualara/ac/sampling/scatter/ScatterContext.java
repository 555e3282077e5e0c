package com.qualara.ac.sampling.scatter;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;

/**
 * The <code>com.qualara.ac.sampling.scatter.ScatterContext</code> class is a shared context of a scatter sampling
 * component.
 */
class ScatterContext {

  /**
   * The <code>totalDataSize</code> field is a total number of records in the original data set.
   */
  private long totalDataSize = 0;

  /**
   * The <code>numberBaseModels</code> field is a total amount of base models to be trained.
   */
  private long numberBaseModels = 0;

  /**
   * The <code>partitionSize</code> field is a maximum size of partition that can be analyzed on a single computing
   * node.
   */
  private long partitionSize = 0;

  /**
   * The <code>holdoutDataSize</code> field is a size of data reserved for holdout.
   */
  private long holdoutDataSize = 0;

  /**
   * The <code>holdoutRatio</code> field is a ratio of data to be reserved for holdout.
   */
  private float holdoutRatio = 0;

  /**
   * The <code>validationDataSize</code> field is a size of data reserved for validation.
   */
  private long validationDataSize = 0;

  /**
   * The <code>validationRatio</code> field is a ratio of data to be reserved for validation.
   */
  private float validationRatio = 0;

  /**
   * The <code>trainingRatio</code> field is a ratio of data left over to be used in training.
   */
  private float trainingRatio = 0;

  /**
   * The <code>randomSeed</code> field is a seed to be used for repeatable random data sampling.
   */
  private int randomSeed = 0;

  /**
   * The <code>componentContext</code> field is a parent context of the scatter processing.
   */
  private ComponentContext componentContext = null;

  /**
   * The <code>recordChannel</code> field is a channel of original data records.
   */
  private RecordChannel recordChannel = null;

  /**
   * Constructs a context for a scatter sampling component.
   * @param componentContext is a parent context of the scatter processing.
   * @param parameters is a parameters available to configure the scatter sampling component.
   */
  ScatterContext(ComponentContext componentContext, Parameters parameters) {
    this.componentContext = componentContext;
    final Parameter totalDataSizeParam = parameters.getParameter(ScatterComponentDescriptor.TOTAL_DATA_SIZE);
    totalDataSize = ((IntParamValue) totalDataSizeParam.getValue()).getValue().longValue();
    final Parameter partitionDataSizeParam = parameters.getParameter(ScatterComponentDescriptor.PARTITION_DATA_SIZE);
    partitionSize = ((IntParamValue) partitionDataSizeParam.getValue()).getValue().longValue();
    final Parameter holdoutDataSizeParam = parameters.getParameter(ScatterComponentDescriptor.HOLDOUT_DATA_SIZE);
    holdoutDataSize = ((IntParamValue) holdoutDataSizeParam.getValue()).getValue().longValue();
    final Parameter validationDataSizeParam = parameters.getParameter(ScatterComponentDescriptor.VALIDATION_DATA_SIZE);
    validationDataSize = ((IntParamValue) validationDataSizeParam.getValue()).getValue().longValue();
    final Parameter randomSeedParam = parameters.getParameter(ScatterComponentDescriptor.RANDOM_SEED);
    randomSeed = (int) (((IntParamValue) randomSeedParam.getValue()).getValue().longValue() + componentContext
        .getContextSeed());
    // Float division by the total: 100 holdout of 1000 records gives 0.1. A total of 0 gives NaN
    // or Infinity rather than an exception.
    holdoutRatio = (float) holdoutDataSize / totalDataSize;
    validationRatio = (float) validationDataSize / totalDataSize;
    // Rounded up, so that no partition holds more than the partition size: 1000 total, 100
    // holdout, 100 validation, partition 300 gives 800 / 300 = 3 models. A partition size of 0
    // throws ArithmeticException; no training records give 0 models.
    numberBaseModels = (totalDataSize - holdoutDataSize - validationDataSize + partitionSize - 1) / partitionSize;
    // The three ratios sum to 1, so training gets whatever the holdout and validation sizes leave.
    trainingRatio = 1.0f - holdoutRatio - validationRatio;
  }

  /**
   * Sets a channel of original data records and returns itself as simple builder.
   * @param recordChannel is a channel of original data records to set into the context.
   * @return this context.
   */
  ScatterContext withRecordChannel(RecordChannel recordChannel) {
    // Mutates and returns this same instance rather than a copy.
    this.recordChannel = recordChannel;
    return this;
  }

  /**
   * @return a channel of original data records.
   */
  RecordChannel getRecordChannel() {
    return recordChannel;
  }

  /**
   * @return a ratio of data to be reserved for holdout.
   */
  float getHoldoutRatio() {
    return holdoutRatio;
  }

  /**
   * @return a ratio of data to be reserved for validation.
   */
  float getValidationRatio() {
    return validationRatio;
  }

  /**
   * @return a ratio of data left over to be used in training.
   */
  float getTrainingRatio() {
    return trainingRatio;
  }

  /**
   * @return a seed to be used for repeatable random data sampling.
   */
  int getRandomSeed() {
    return randomSeed;
  }

  /**
   * @return a total amount of base models to be trained.
   */
  long getNumberBaseModels() {
    return numberBaseModels;
  }

  /**
   * @return a parent context of the scatter processing.
   */
  ComponentContext getComponentContext() {
    return componentContext;
  }
  
  /**
   * @return a total number of records in the original data set.
   */
  long getTotalDataSize() {
    return totalDataSize;
  }

  /**
   * @return a size of data reserved for holdout.
   */
  long getHoldoutDataSize() {
    return holdoutDataSize;
  }

  /**
   * @return a size of data reserved for validation.
   */
  long getValidationDataSize() {
    return validationDataSize;
  }

}
