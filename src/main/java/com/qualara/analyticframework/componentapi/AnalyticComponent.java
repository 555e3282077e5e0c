package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * A component of an execution stream. The executor calls init first, then hands the inputs with
 * setInputData and setInputContainers, then reads the outputs through the producer interfaces
 * the component implements, and calls release at the end.
 */
public interface AnalyticComponent {

	ComponentDescriptor getDescriptor();

	void init(ComponentContext context, Parameters parameters);

	void setInputData(TraversableBuilder<RecordChannel> inputData);

	void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers);

	void cancel();

	void release();
}
