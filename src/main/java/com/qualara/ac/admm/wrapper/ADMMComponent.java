/*
 * Runs the ADMM director inside a single-thread local runner, forwarding the component's
 * initialisation and input records to it and handing back the runner's output container channel.
 * The runner and its director are built once per component instance, so one instance serves one
 * run. Input containers are ignored here, and cancel, progress and release do no work beyond
 * logging.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.admm.setting.SupportedParameters;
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

/**
 * @brief the component class of admm
 */
public class ADMMComponent implements AnalyticComponent, ContainerProducer, Progressable {
	
	private static final Logger log = Logger.getLogger(ADMMComponent.class);
	/**
	 * Wraps the one ADMMDirector created in the constructor; every data-bearing call below is
	 * forwarded to it.
	 */
	private DirectorLocalRunner localRunner;

    public ADMMComponent() {
    	localRunner = new DirectorLocalRunner(new ADMMDirector());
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

	@Override
	public ComponentDescriptor getDescriptor() {
		// Uses the same supported-parameter list as the director's descriptor, so the component
		// and the director accept the same settings.
		return new ACComponentDescriptor("admm", "admm_", "Single Thread Component of admm",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters paramteres) {
		// Hands the framework context and parameters to the runner, which passes them on to the
		// director it wraps.
		localRunner.init(context, paramteres);
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> data) {
		log.debug("[admm component] setInputData() Enter");
		// The records are handed to the runner without being read here.
		localRunner.setInputData(data);
		log.debug("[admm component] setInputData() Exit");
	}

	@Override
	public void release() {
		log.debug("[admm component] release()");
	}

}
