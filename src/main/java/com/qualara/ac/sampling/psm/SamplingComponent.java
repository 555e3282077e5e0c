/*
 * Wraps the single non-custom input record channel in a SamplingRecordChannel configured from five
 * framework parameters. It exposes that channel both as a record channel and, through a container
 * channel, as one sampling container. The framework must call init before setInputData, because
 * setInputData copies the sizes, ratios, seed and context that init stored. The container iterator
 * then reads from the channel, so setInputData must have run first.
 */
package com.qualara.ac.sampling.psm;

import com.qualara.ac.sampling.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Logger;

/**
 * SamplingComponent is the PSM sampling component; it produces sampled records and a sampling container.
 * 
 */
public class SamplingComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

  private static final ComponentDescriptor DESCRIPTOR = new SamplingComponentDescriptor();

  private static final Logger log = Logger.getLogger(SamplingComponent.class);

  /**
   * Starting value only: init assigns both sizes unconditionally from the parameters.
   */
  protected static final int DEFAULT_DATA_SIZE = 3000;

  // SetParameters
  protected int validationSize = DEFAULT_DATA_SIZE;
  protected int holdoutSize = DEFAULT_DATA_SIZE;
  protected float validationSamplingRatio = 0.75F;
  /**
   * Holds the value of the holdoutSamplingRatio parameter read in init.
   */
  protected float validationHoldoutRatio = 0.75F;
  protected int randomSeed = 239176229;
  protected ComponentContext ctx;

  /**
   * Stays null until setInputData builds it, and both the record channels and the container
   * iterator read it.
   */
  protected SamplingRecordChannel recordChannel = null;

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    return AFUtils.toTraversable(recordChannel);
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Reads each parameter under the names SamplingComponentDescriptor declares, casting to
   * IntParamValue or RealParamValue to match that descriptor's default value types.
   */
  @Override
  public void init(ComponentContext context, Parameters parameters) {
    log.debug("Init component : " + this.getClass().getName());
    this.ctx = context;

    Parameter valDataSizeParam = parameters.getParameter("validationDataSize");
    this.validationSize = ((IntParamValue) valDataSizeParam.getValue()).getValue()
        .intValue();

    Parameter holDataSizeParam = parameters.getParameter("holdoutDataSize");
    this.holdoutSize = ((IntParamValue) holDataSizeParam.getValue()).getValue()
        .intValue();

    Parameter valSamplRationParam = parameters.getParameter("validationSamplingRatio");
    this.validationSamplingRatio = ((RealParamValue) valSamplRationParam.getValue())
        .getValue()
        .floatValue();

    Parameter valHolRationParam = parameters.getParameter("holdoutSamplingRatio");
    this.validationHoldoutRatio = ((RealParamValue) valHolRationParam.getValue())
        .getValue()
        .floatValue();

    // The seed is the parameter plus the context seed, summed as a long and then cast to int,
    // which keeps only the low 32 bits: 2155844 plus a context seed of 10 gives 2155854.
    Parameter rndSeedParam = parameters.getParameter("randomSeed");
    this.randomSeed = (int) (((IntParamValue) rndSeedParam.getValue()).getValue()
        .longValue() + context
        .getContextSeed());
  }

  @Override
  public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    return;
  }

  /**
   * Only the first channel left after filtering out custom record channels is sampled and any
   * others are ignored; having none throws ComponentException.
   */
  @Override
  public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);

    if (it.hasNext()) {
      RecordChannel inputRecordChannel = it.next();
      this.recordChannel = new SamplingRecordChannel(inputRecordChannel, this.validationSize, this.holdoutSize,
          this.validationSamplingRatio, this.validationHoldoutRatio, this.ctx, this.randomSeed);
    } else {
      throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
    }
  }

  @Override
  public void release() {

  }

  @Override
  public void cancel() {
  }

  @Override
  public ContainerChannel getContainerChannel() {
    return new ContainerChannel() {
      @Override
      public String getName() {
        return "aeSamplingContainer";
      }

      @Override
      public ContainerIterator getContainerIterator() {
        // A one-element array lets the anonymous iterator flip the flag, and each call to
        // getContainerIterator gets its own fresh flag.
        final boolean[] bServeSampling = { true };

        return new ContainerIterator() {

          // Returns true on the first call only, so each iterator offers exactly one container.
          @Override
          public boolean hasNext() {
            boolean firstContainer = bServeSampling[0];
            bServeSampling[0] = false;
            return firstContainer;
          }

          // Does not consult the flag, so it returns the channel's sampling container on every
          // call.
          @Override
          public ReadableContainer next() {
            return recordChannel.getSamplingContainer();
          }

          // Reports 0 until hasNext has been called once, then 100.
          @Override
          public float getProgress() {
            return bServeSampling[0] ? 0.0F : 100.0F;
          }

        };
      }
    };
  }

}
