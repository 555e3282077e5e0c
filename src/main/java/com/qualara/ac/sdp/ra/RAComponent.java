/*
 * Runs the SDP "ra_" analysis locally by wrapping an RADirector in a DirectorLocalRunner and
 * forwarding the framework lifecycle to it. init and the two input setters pass straight through,
 * and the container and record outputs are read back from the runner. Progress is fixed, and
 * release and cancel do nothing.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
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
 * ra component in sdp engine.
 */
public class RAComponent implements AnalyticComponent, Progressable,
        ContainerProducer, RecordProducer {

    /**
     * One runner per component instance holds all working state, and every input and output method
     * goes through it, so the component keeps nothing else.
     */
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new RADirector());

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "sdp",
                "ra_",
                "ra component of SDP engine",
                SDPSupportedParameters.getSupportedParameters());
    }

    /**
     * Nothing is released or cancelled here; the runner receives neither call.
     */
    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void init(ComponentContext componentContext, Parameters parameters) {
        localRunner.init(componentContext, parameters);
    }

    @Override
    public void setInputContainers(
            TraversableBuilder<ContainerChannel> inputContainers) {
        localRunner.setInputContainers(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        localRunner.setInputData(inputData);
    }

    /**
     * Progress is reported as complete at any time, independent of the runner's state.
     */
    @Override
    public float getProgress() {
        return 1.0f;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }

    /**
     * Only the runner's last record channel is exposed, wrapped in a one-element traversable, so
     * any earlier channels the runner holds are not returned.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        return AFUtils.toTraversable(new RecordChannel[]{localRunner.getLastRecordChannel()});
    }
}
