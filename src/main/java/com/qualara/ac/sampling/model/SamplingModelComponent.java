/*
 * Sampling component that reads its parameters in init, rejects a ratio outside 0 to 1 or a step
 * below 1, and folds the context seed into the random seed. setInputData then wraps the first
 * non-custom input channel in a SamplingModelRecordChannel built from those fields, and
 * getRecordChannels exposes that channel. So init must run before setInputData, and setInputData
 * before the channels are read.
 */
package com.qualara.ac.sampling.model;

import com.qualara.ac.sampling.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Logger;

/**
 * Sampling component
 * 
 * 
 */
public class SamplingModelComponent implements AnalyticComponent,
        RecordProducer
{
    private static final ComponentDescriptor DESCRIPTOR = new SamplingModelComponentDescriptor();

    private static final Logger log = Logger.getLogger(SamplingModelComponent.class);

    protected static final int DEFAULT_DATA_SIZE = 3000;

    protected float samplingRatio = 1;

    protected long samplingSize = -1;

    protected int samplingStep = 1;

    protected int randomSeed = 239176229;

    protected boolean discard = false;

    private ComponentContext ctx;

    /**
     * Stays null until setInputData finds an input channel; getRecordChannels wraps it as is.
     */
    SamplingModelRecordChannel recordChannel = null;

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        return AFUtils.toTraversable(new SamplingModelRecordChannel[] { recordChannel });
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        this.ctx = context;
        log.debug("Init component : " + getClass().getName());
        Parameter samplingRatioParam = parameters.getParameter("samplingRatio");
        ParamValue paramVal = samplingRatioParam.getValue();

        // The ratio may arrive as an integer or a real value; any other value type fails the cast.
        // An integer passes the range check only as 0 or 1, e.g. 1 becomes 1.0f.
        if (paramVal instanceof IntParamValue)
        {
            this.samplingRatio = ((IntParamValue) paramVal).getValue()
                    .floatValue();
        }
        else
        {
            this.samplingRatio = ((RealParamValue) paramVal).getValue()
                    .floatValue();
        }

        // Both ends are allowed: 0.0 and 1.0 pass, while 1.5 or -0.1 is rejected.
        if (samplingRatio < 0.0 || samplingRatio > 1.0)
        {
            // invalid sampling ratio input
            throw new ComponentException(new LocMsg(
                    Messages.INVALID_SAMPLING_RATIO));
        }

        // Zero or a negative size, such as the default -1, places no cap, since the record
        // iterator stops early only when the size is above zero.
        Parameter samplingSizeParam = parameters.getParameter("samplingSize");
        samplingSize = ((IntParamValue) samplingSizeParam.getValue()).getValue()
                .longValue();

        Parameter samplingStepParam = parameters.getParameter("samplingStep");
        samplingStep = ((IntParamValue) samplingStepParam.getValue())
                .getValue().intValue();
        // A step of n makes every n-th input record a candidate for the random draw, e.g. 3 gives
        // records 3, 6, 9; a step of 0 or less has no meaning there.
        if (samplingStep < 1)
        {
            throw new ComponentException(new LocMsg(
                    Messages.INVALID_SAMPLING_STEP));
        }

        Parameter rndSeedParam = parameters.getParameter("randomSeed");
        // The parameter seed plus the context seed is narrowed to int, so only the low 32 bits of
        // the sum are kept.
        randomSeed = (int) (((IntParamValue) rndSeedParam.getValue())
                .getValue().longValue() + context.getContextSeed());

        Parameter discardParam = parameters
                .getParameter(SamplingModelComponentDescriptor.DISCARD);
        this.discard = ((BoolParamValue) discardParam.getValue()).getValue();
    }

    @Override
    public void setInputContainers(
            TraversableBuilder<ContainerChannel> inputContainers)
    {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        // Custom record channels are dropped first; only the first remaining channel is sampled,
        // and any further ones are ignored.
        Traversable<RecordChannel> it = AFUtils
                .filterOutCustomRecordChannels(inputData);
        if (it.hasNext())
        {
            RecordChannel inputRecordChannel = it.next();
            // The channel copies the parameter values as they are now, so later changes to these
            // fields do not reach it.
            this.recordChannel = new SamplingModelRecordChannel(
                    inputRecordChannel, samplingRatio, samplingSize,
                    samplingStep, ctx, randomSeed, discard);
        }
        else
        {
            throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
        }
    }

    @Override
    public void release()
    {
    }

    @Override
    public void cancel()
    {
    }
}
