package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

/**
 * Analytic component for Parametric Distribution Fitting. It delegates all
 * work to a local runner of the PDFDirector.
 */
public class PDFComponent implements AnalyticComponent, ContainerProducer {

	/**
	 * All lifecycle calls are forwarded to this runner, which drives a PDFDirector inside the
	 * component.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(
			new PDFDirector());

	/*
	 * Called by the Architecture when the user is cancelling an analysis.
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
	 */
	@Override
	public void cancel() {
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	/*
	 * Returns the component description and its parameters.
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		// The id suffix is read by the framework as given, so it must stay in step with anything
		// that looks this component up.
		return new ACComponentDescriptor("lta",
				"paramdistfit_", "Parametric Distribution Fitting engine",
				SupportedParameters.getSupportedParameters());
	}

	/*
	 * Called by the Architecture to initialize the component with its
	 * parameters.
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara
	 * .analyticframework.componentapi.ComponentContext,
	 * com.qualara.analyticframework.api.parameters.Parameters)
	 */
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	/*
	 * Called by the Architecture to to provide all containers for the
	 * component.
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#setInputContainers
	 * (com.qualara.analyticframework.api.TraversableBuilder)
	 */
	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
	}

	/*
	 * Called by the Architecture to provide all record channels for the
	 * component.
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData
	 * (com.qualara.analyticframework.api.TraversableBuilder)
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

	/*
	 * Called at the end of the analysis execution by the Architecture; nothing
	 * to free here.
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#release()
	 */
	@Override
	public void release() {

	}
}
