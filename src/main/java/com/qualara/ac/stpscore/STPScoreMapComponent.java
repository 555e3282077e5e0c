/*
 * Passes its input records through unchanged as the mapper step of the sort plan. setInputData
 * builds the record channels and getRecordChannels returns that same traversable; init, the input
 * containers, cancel and release are ignored.
 */
package com.qualara.ac.stpscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.stpscore.parameters.STPScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class STPScoreMapComponent implements AnalyticComponent, RecordProducer
{
  /**
   * Null until setInputData runs, so getRecordChannels returns null if it is called first.
   */
  private Traversable<RecordChannel> recordChannels = null;

  @Override
  public ComponentDescriptor getDescriptor() {
    return new ACComponentDescriptor("stp",
        "score_mapper", "mapper component of STPScore engine", STPScoreSupportedParameters.getSupportedParameters());
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    // do nothing
  }

  @Override
  public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
    // do nothing
  }

  @Override
  public void setInputData(TraversableBuilder<RecordChannel> dataBuilder) {
    // Built once per call, so a later call replaces the channels an earlier call built.
    recordChannels = dataBuilder.build();
  }

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    return recordChannels; 
  }

  @Override
  public void cancel() {
    // do nothing
  }

  @Override
  public void release() {
    // do nothing 
  }
}
