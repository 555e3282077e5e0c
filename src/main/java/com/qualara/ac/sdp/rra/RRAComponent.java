/*
 * Exposes the RRA director as an ordinary analytic component. `init`, the two input setters and
 * `getContainerChannel` are forwarded to a `DirectorLocalRunner` wrapped around a new
 * `RRADirector`, so the director can run beside other components in one local process.
 */
package com.qualara.ac.sdp.rra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

/**
 * RRAComponent purpose: acts as a local runner (wrapper for RRADirector)
 * making it possible to run the director together with other components
 * in a local environment.
 */
public class RRAComponent implements AnalyticComponent, Progressable, ContainerProducer {
    /**
     * Each component instance owns its own runner and director, created together with the
     * instance.
     */
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new RRADirector());

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("sdp", "rra_", "rra component of SDP engine",
                                         SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        localRunner.init(context, parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        localRunner.setInputContainers(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        localRunner.setInputData(inputData);
    }

    @Override
    public float getProgress() {
        // Progress is fixed at 1 and does not consult the runner.
        return 1;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns whatever the runner yields; RRADirector itself returns null here until its state
        // is Finished.
        return localRunner.getContainerChannel();
    }
}
