/*
 * Exposes outlier detection as an analytic component by passing each lifecycle call to a
 * DirectorLocalRunner that wraps one ODDirector. The context and parameters from init, the input
 * containers and the input data all go to that runner, and getContainerChannel returns the
 * runner's output channel. Progress is a single flag: it reads 0 until input data has been handed
 * over, then 1.
 */
package com.qualara.ac.tcm.analysis.od;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

public class ODComponent implements AnalyticComponent, ContainerProducer, Progressable {

    private float progress = 0.0f;
    private DirectorLocalRunner localRunner;

    public ODComponent() {
        // The runner and its director are created once per component, so the state that init, the
        // input setters and getContainerChannel rely on lives in that single ODDirector.
        localRunner = new DirectorLocalRunner(new ODDirector());
    }

    @Override
    public void cancel() {

    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // The same OD parameter list is used in ODDirector's descriptor, so the component and its
        // director accept the same parameters.
        return new ACComponentDescriptor("tcm",
                "od_",
                "od component of TCM engine",
                SupportedParameter.getODSupportedParameters()
        );
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        localRunner.init(context, parameters);
    }

    @Override
    public void release() {

    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        localRunner.setInputContainers(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        localRunner.setInputData(inputData);
        // Progress moves straight from 0.0 to 1.0 once the runner has taken the input data; no
        // value in between is ever reported.
        progress = 1.0f;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }


    @Override
    public float getProgress() {
        return progress;
    }
}
