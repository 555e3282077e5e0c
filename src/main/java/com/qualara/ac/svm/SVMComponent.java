package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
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
 * Entry component for linear SVM; all work is delegated to a DirectorLocalRunner wrapping the
 * iterative director.
 */
public class SVMComponent implements AnalyticComponent, ContainerProducer,
		Progressable {

	private static final Logger log = Logger.getLogger(SVMComponent.class);

	/**
	 * The runner and its director are created once per component instance, so one instance serves
	 * one run.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(
			new SVMIterativeExecutionDirector());

	public SVMComponent() {
		log.debug("Load SVM");
	}

	/**
	 * Returns a ComponentDescriptor for this component, which provides metadata
	 * to the runtime environment.
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		// "svm" and "svm_" are the ids the runtime uses to identify this component; the director,
		// mapper and reducer share the same supported-parameter list.
		return new ACComponentDescriptor("svm", "svm_",
				"linear support vector machine",
				SVMSupportedParameters.getSupportedParameters());
	}

	/**
	 * Returns a container channel that provides an iterator over containers.
	 * 
	 * @see com.qualara.analyticframework.componentapi.componenttype.ContainerProducer#getContainerChannel()
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public void cancel() {
	}

	/**
	 * Initializes the component and uses the provided Parameters object. The
	 * java type for the value (plan parameters) of a parameter is provided by
	 * the runtime environment, and is based on the definition in the
	 * ComponentDescriptor.
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework.componentapi.ComponentContext,
	 *      com.qualara.analyticframework.api.parameters.Parameters)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("Initialize");
		// init must precede getContainerChannel, since the runner needs the context and parameters
		// before it can drive the director.
		localRunner.init(context, parameters);
	}

        @Override
            public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
            }

	/**
	 * Receives data in the form of an iterable list of RecordChannel objects.
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData(com.qualara.analyticframework.api.TraversableBuilder)
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

	/**
	 * Releases any state held by the component. Components are responsible for
	 * closing any open files, etc.
	 * 
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#release()
	 */
	@Override
	public void release() {
	}

	@Override
	public float getProgress() {
		// Progress is always reported as 0 here.
		return 0;
	}

}
