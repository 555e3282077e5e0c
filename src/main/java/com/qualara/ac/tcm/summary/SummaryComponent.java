/*
 * Exposes the TCM model-summary director as a container-producing component. Every lifecycle call
 * except cancel and release is forwarded to one DirectorLocalRunner. That runner wraps a new
 * SummaryDirector, is created with the component and is used for the component's whole lifetime.
 */
package com.qualara.ac.tcm.summary;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.summary.parameter.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

/**
 * Component of TCM models summary
 * 
 */
public class SummaryComponent implements AnalyticComponent, ContainerProducer {
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new SummaryDirector());
    private CancelInfo cancelInfo = new CancelInfo();

    @Override
    public void cancel() {
        // Only marks this component's own CancelInfo; no call is forwarded to the runner.
        cancelInfo.setCancel();
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // Reuses the summary SupportedParameters, the same set that the director and the mapper
        // component report, under the name "summary_".
        return new ACComponentDescriptor("tcm", "summary_", "component of TCM models summary", SupportedParameters.getSupportedParameters());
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

    /**
     * Nothing is freed here; the runner is left as it is.
     */
    @Override
    public void release() {
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return localRunner.getContainerChannel();
    }
}
