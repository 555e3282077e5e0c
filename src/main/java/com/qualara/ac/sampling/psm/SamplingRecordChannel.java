/*
 * Builds one filtering iterator over the input channel's records at construction. It hands that
 * same iterator to every caller, together with the input's data model and the sampling container
 * the iterator supplies.
 */
package com.qualara.ac.sampling.psm;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;

/**
 * SamplingRecordChannel handles the actual sampling operation.
 * 
 */
public class SamplingRecordChannel implements RecordChannel {

  private RecordChannel inputRecordChannel;
  private int validationSize;
  private int holdoutSize;
  private float validationSamplingRatio;
  private float validationHoldoutRatio;
  private ComponentContext ctx;
  private int randomSeed;
  /**
   * Created once in the constructor; getRecordIterator returns this instance each time, so all
   * readers share its position.
   */
  private FilterRecordIterator recIter;

  public SamplingRecordChannel(RecordChannel inputData, int validationSize, int holdoutSize,
      float validationSamplingRatio, float validationHoldoutRatio, ComponentContext ctx, int randomSeed) {
    this.inputRecordChannel = inputData;
    this.validationSize = validationSize;
    this.holdoutSize = holdoutSize;
    this.validationSamplingRatio = validationSamplingRatio;
    this.validationHoldoutRatio = validationHoldoutRatio;
    this.ctx = ctx;
    this.randomSeed = randomSeed;
    // The input iterator is taken eagerly in the constructor, not when a reader first asks for
    // records.
    RecordIterator inputRecIter = this.inputRecordChannel.getRecordIterator();
    this.recIter = new FilterRecordIterator(inputRecIter, this.inputRecordChannel.getDataModel(), this.validationSize,
        this.holdoutSize, this.validationSamplingRatio, this.validationHoldoutRatio, this.ctx, this.randomSeed);
  }

  /**
   * Delegates to the same iterator that serves the records.
   */
  public ReadableContainer getSamplingContainer() {
    return this.recIter.getSamplingContainer();
  }

  @Override
  public RecordIterator getRecordIterator() {
    return recIter;
  }

  @Override
  public String getName() {
    return "samplingRecordChannel";
  }

  @Override
  public DataModel getDataModel() {
    // Reports the input channel's data model rather than one of its own.
    return inputRecordChannel.getDataModel();
  }

}
