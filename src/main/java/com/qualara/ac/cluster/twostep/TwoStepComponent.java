/*
 * Exposes the whole TwoStep clustering run as one analytic component by forwarding init, the input
 * containers, the input data and the output channel to a DirectorLocalRunner that wraps a
 * TwoStepIterativeExecutionDirector. The runner drives that director's map-reduce jobs, so this
 * class keeps no state of its own beyond the runner.
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

public class TwoStepComponent implements AnalyticComponent, Progressable, ContainerProducer {

    /**
     * The single runner through which every input reaches the director and from which the output
     * containers are read; it is created with the component, before init.
     */
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TwoStepIterativeExecutionDirector());

    @Override
    public ComponentDescriptor getDescriptor() {

        // Uses the same supported parameter set as the director and the finalizer, registered here
        // under the name twostep_.
        return new ACComponentDescriptor("cluster", "twostep_",
                "twostep engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        localRunner.init(context, parameters);

    }

    @Override
    public void release() {

    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

        localRunner.setInputContainers(containers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> data) {

        localRunner.setInputData(data);

    }

    @Override
    public void cancel() {

    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public ContainerChannel getContainerChannel() {

        return localRunner.getContainerChannel();
    }

}
