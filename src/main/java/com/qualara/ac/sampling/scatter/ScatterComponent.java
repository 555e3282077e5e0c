package com.qualara.ac.sampling.scatter;

import com.qualara.ac.sampling.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.i18n.LocMsg;

/**
 * The <code>com.qualara.ac.sampling.scatter.ScatterComponent</code> class is a scatter implementation of a sampling
 * component.
 */
public class ScatterComponent implements AnalyticComponent, RecordProducer {

  /**
   * The <code>DESCRIPTOR</code> constant is a component descriptor of scatter sampling.
   */
  private static final ComponentDescriptor DESCRIPTOR = new ScatterComponentDescriptor();

  /**
   * The <code>recordChannel</code> field is a channel of scattered records.
   */
  private ScatterRecordChannel recordChannel = null;

  /**
   * The <code>scatterContext</code> field is a shared context of a scatter sampling component.
   */
  private ScatterContext scatterContext = null;

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    return AFUtils.toTraversable(recordChannel);
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  public void init(ComponentContext componentContext, Parameters parameters) {
    // Parameters are read here, so init must run before setInputData, which dereferences
    // scatterContext.
    scatterContext = new ScatterContext(componentContext, parameters);
  }

  @Override
  public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    // Ignore input containers, scatter sampling doesn't need
  }

  @Override
  public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    // Only the first non-custom input channel is used; further ones are ignored.
    final Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
    if (it.hasNext()) {
      // The shared context is mutated to carry the input channel before the record channel and its
      // iterator are built from it.
      recordChannel = new ScatterRecordChannel(scatterContext.withRecordChannel(it.next()));
    } else {
      // Missing input is a hard failure rather than an empty output.
      throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
    }
  }

  @Override
  public void release() {
  }

  @Override
  public void cancel() {
    // no method body to cancel
  }

}
