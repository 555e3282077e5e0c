/*
 * Exposes TCM scoring as a local analytic component. It passes init, input containers and input
 * data to a DirectorLocalRunner wrapping a TCMScoreDirector, and returns the runner's container
 * channel and last record channel as its outputs.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

/**
 * Extension Node running on local side.
 *
 */

public class TCMScoreComponent implements AnalyticComponent, ContainerProducer, RecordProducer, Progressable {

    /**
     * Cancellation sets this flag, which the director shares and checks.
     */
    private CancelInfo cancelInfo = new CancelInfo();
    /**
     * The director is built with the same CancelInfo instance that cancel sets, so a cancel
     * request affects it through this shared object.
     */
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TCMScoreDirector(cancelInfo));

    private float progress = 0.0f;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm",
            "score_",
            "tcm score component",
            TCMScoreSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.localRunner.init(context, parameters);
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        this.localRunner.setInputContainers(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        this.localRunner.setInputData(inputData);
    }

    @Override
    public float getProgress() {
        return this.progress;
    }

    @Override
    public void cancel() {
        // Only sets the shared flag; acting on it is left to the director.
        this.cancelInfo.setCancel();
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Only the runner's last record channel is published, wrapped as a Traversable.
        return AFUtils.toTraversable(localRunner.getLastRecordChannel());
    }

}
