/*
 * Runs ARDirector in-process through a DirectorLocalRunner so it can be used as a plain component.
 * The init, container and data calls pass straight through to the runner. cancel sets a CancelInfo
 * that the director also holds, and the output is the runner's last record channel.
 */
package com.qualara.ac.tcm.ar;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.ar.parameter.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class ARComponent implements AnalyticComponent, RecordProducer{
    /**
     * This same instance is passed to the ARDirector constructor, so setting it here is visible to
     * the director's cancel checks.
     */
    private CancelInfo cancelInfo = new CancelInfo();
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new ARDirector(cancelInfo));

	@Override
	public void cancel() {
		// The director shares this CancelInfo and checks it.
		cancelInfo.setCancel();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Wraps the runner's last record channel in a one-element traversable.
		return AFUtils.toTraversable(new RecordChannel[] { localRunner.getLastRecordChannel() } );
	}
	
	@Override
	public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "ar_", "component of TCM AR calculator", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext compCtx, Parameters params) {
	    localRunner.init(compCtx, params);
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
	public void release() {
	    // do nothing
	}	
}
