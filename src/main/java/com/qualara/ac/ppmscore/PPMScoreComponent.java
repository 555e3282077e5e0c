/*
 * Wraps a PPMScoreExecutionDirector in a DirectorLocalRunner and forwards each framework call to
 * that runner: init, input containers, input data and both output getters. The component holds no
 * scoring logic of its own. Its only state is a progress value, which stays 0 until either output
 * getter is called and is then set to 100.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

public class PPMScoreComponent implements AnalyticComponent, Progressable, ContainerProducer, RecordProducer {

	private static final Logger log = Logger.getLogger(PPMScoreComponent.class);
	/**
	 * Only ever 0 or 100 here, so callers of getProgress see no intermediate values.
	 */
	private float                progress = 0.0f;
	/**
	 * Each component instance owns one runner around a fresh director, and every protocol call
	 * below reaches the director only through it.
	 */
	private DirectorLocalRunner  localRunner = new DirectorLocalRunner(new PPMScoreExecutionDirector());
	
	
	public PPMScoreComponent(){
		log.debug("load STPScore");
	}

    /**
     * [protocol function] get component's descriptor
     */
    @Override
    public ComponentDescriptor getDescriptor() {
    	log.debug("getDescriptor");
        // Module "ppm" with id "score_". The director uses "score" and the map-side component uses
        // "score_mapper", and all three share the same supported-parameter list.
        return new ACComponentDescriptor("ppm", "score_",
                "PPMScore engine", PPMScoreSupportedParameters
                        .getSupportedParameters());
    }

	
	/**
     * [protocol function] init a PPMScoreComponent instance
     */
	@Override
	public void init(ComponentContext componentContext, Parameters parameters) {
		log.debug("init");
		// The context and parameters go straight to the runner, which passes them on to the
		// director's init.
		localRunner.init(componentContext, parameters);
	}

	/**
     * [protocol function] set the input containers for a component
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {
    	log.debug("setInputContainers");
        // The director builds its ppm.xml parser from these containers.
        localRunner.setInputContainers(builder);
    }

    /**
     * [protocol function] set the record channels for a component
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> builder) {
    	log.debug("setInputData");
        localRunner.setInputData(builder);
    }
    
    
    @Override
    public ContainerChannel getContainerChannel() {
    	log.debug("getContainerChannel");

    	// Progress is marked complete as soon as output is requested, before the runner has
    	// produced anything.
    	progress = 100.0f;
    	
    	return localRunner.getContainerChannel();
    }

    /**
     * The scored records, which the director's plan gives as its last record channel.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
    	log.debug("getRecordChannels");
    	progress = 100.0f;
    	// Only the runner's last record channel is returned, converted to a Traversable by
    	// AFUtils.
    	return AFUtils.toTraversable(localRunner.getLastRecordChannel());
    }

    @Override
    public float getProgress() {
    	return progress;
    }

    @Override
    public void cancel() {
    	//TODO implement this method.
    	log.debug("cancel");
    }


    @Override
    public void release() {
    	//needn't be implement
    	log.debug("release");
    }
}
