/*
 * Implements the estimated marginal means component as a container producer. init stores the
 * context and parameters, hooks the framework message service into EmmeansMessageService and
 * creates empty settings. setInputContainers opens input containers and moves state from Loaded to
 * Finished, and cancel sets it to Canceled. getContainerChannel serves outputContainers only in
 * the Finished state and returns null otherwise.
 */
package com.qualara.ac.emmeans;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.emmeans.base.EmmeansConsts;
import com.qualara.ac.emmeans.base.EmmeansMessageService;
import com.qualara.ac.emmeans.settings.EmmeansSettings;
import com.qualara.ac.emmeans.settings.EmmeansSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Component for Estimated Marginal Means.
 *
 */
public class EmmeansComponent implements AnalyticComponent, ContainerProducer {

	private static final Logger log = Logger.getLogger(EmmeansComponent.class);

	/**
	 * Built once from the module and component ids and the parameter schema from
	 * EmmeansSupportedParameters, and returned by getDescriptor.
	 */
	private static final ACComponentDescriptor DESCRIPTOR = new ACComponentDescriptor(
													EmmeansConsts.MODULE_ID, 
													EmmeansConsts.COMPONENT_ID,
													EmmeansConsts.COMPONENT_DESCRIPTION,
													EmmeansSupportedParameters.getSupportedParameters());
	
	private ComponentContext context = null;
	private Parameters parameters;
	private State state = State.Loaded;

	/**
	 * Containers handed out, in list order, by the channel from getContainerChannel.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private EmmeansSettings settings;

	public EmmeansComponent(){
		if(log.isDebugEnabled()){
			log.debug(EmmeansConsts.MODULE_ID + " loaded.");
		}
		this.state = State.Loaded;
	}

	@Override
	public void cancel() {
		
		if(log.isDebugEnabled()){
			log.debug(EmmeansConsts.MODULE_ID + " canceled.");
		}
		
		this.state = State.Canceled;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		
		if(state == State.Finished){
			return new ContainerChannel(){
				// The iterator and counter are fields of the channel, so every ContainerIterator
				// it creates shares one pass over outputContainers.
				private Iterator<ReadableContainer> iter = outputContainers.iterator();
				private int contIterCount = 0;

				@Override
				public String getName() {
					return EmmeansConsts.OUTPUT_CONTAINER_CHANNEL_ID;
				}

				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator(){

						@Override
						public boolean hasNext() {
							return iter.hasNext();
						}

						@Override
						public ReadableContainer next() {
							contIterCount++;

							return iter.next();
						}

						@Override
						public float getProgress() {
							// Reports the count of containers handed out so far rather than a
							// fraction between 0 and 1.
							return contIterCount;
						}
						
					};
				}
				
			};
		}
		return null;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		EmmeansMessageService.getIntance().setMessageService(this.context.getMessageService());
		this.parameters = parameters;
		// Settings start empty; the parameters are not parsed here.
		settings = new EmmeansSettings();

		if(log.isDebugEnabled()){
			log.debug(EmmeansConsts.MODULE_ID + " input paramters: " + this.parameters);
		}
	}

	@Override
	public void release() {
		
		if(log.isDebugEnabled()){
			log.debug(EmmeansConsts.MODULE_ID + " released.");
		}
		
		// state, settings and outputContainers are left as they are after release.
		context = null;
		parameters = null;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		
		if(log.isDebugEnabled()){
			log.debug(EmmeansConsts.MODULE_ID + " set input container.");
		}

		try {
			Traversable<ContainerChannel> iter = inputContainers.build();
			// Only the first input channel is read; when the builder yields no channel, state is
			// unchanged and nothing is thrown.
			if(iter.hasNext()){
				ContainerIterator containerIter = iter.next().getContainerIterator();
				ContainerReadEntry entry = null;
				// Each input container taken in this loop is opened and sets state to Finished.
				while (entry==null && containerIter.hasNext()) {
					ReadableContainer inputContainer = containerIter.next();
					inputContainer.open();
					state = State.Finished;
				}
				// With no read entry, the error is logged and reported as a missing PMML model.
				if(entry==null){
					log.error(EmmeansConsts.MODULE_ID + ": the PMML model is not found.");
					throw new ACException(ACMessages.PMML_NOT_EXISTING);
				}
			}
		} catch(ACException e){
			throw e;
		} catch (Exception e) {
			
			String exception = e.getMessage();
			log.error(EmmeansConsts.MODULE_ID + " " + exception);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		
		if(log.isDebugEnabled()){
			log.debug(EmmeansConsts.MODULE_ID + " set input data.");
		}
		
	}

}
