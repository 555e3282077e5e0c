/*
 * Adapts the PPM engine to the analytic-component interface by handing all of its real work to a
 * DirectorLocalRunner built around a PPMIterativeExecutionDirector. Calls to init and setInputData
 * go straight to that runner, and getContainerChannel returns the runner's output containers.
 * Progress is reported as 0 until output is requested and 100 after that.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.ppm.settings.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

public class PPMComponent implements AnalyticComponent, Progressable, ContainerProducer{

	/**
	 * Has only two values: 0 from construction and 100 once getContainerChannel has run, because
	 * no step reports anything in between.
	 */
	private float progress = 0;
    private static final Logger log = Logger.getLogger(PPMComponent.class);
    private DirectorLocalRunner localRunner;

    public PPMComponent(){
        // The director is created once per component, so every iteration the runner drives shares
        // that director's job state.
        localRunner = new DirectorLocalRunner(new PPMIterativeExecutionDirector());
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        log.debug("Enter getDescriptor");
		return new ACComponentDescriptor("ppm", "ppm_", "PPM engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Set before delegating, so progress reads 100 even if the runner then fails to build the
        // channel.
        progress = 100;
        return localRunner.getContainerChannel();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        localRunner.init(context, paras);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> channels) {
        localRunner.setInputData(channels);
    }

    @Override
    public void release() {

    }

    @Override
    public float getProgress() {
        return progress;
    }
}
