/*
 * Describes the two-stage data-parallel job the director submits. The map stream runs the ppm
 * "score_mapper" component, connected to the application's record data. The reduce stream runs a
 * "scoring" component over the same input containers, with fixed output flags plus a forecast
 * horizon and confidence level read from the parameters. The sort fields given at construction are
 * reported through SortSpec. All state comes from the four-argument constructor; the no-arg
 * constructor leaves every field null.
 */
package com.qualara.ac.ppmscore.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.ppmscore.settings.PPMScoreSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Plan for PPMScore engine based on analytics framework: 
 * 	 MAP:    split & sort input data
 *   Reduce: PPMScore engine
 */
public class PPMScorePlan implements DataParallelPlan, SortSpec {
	
    private static Logger log = Logger.getLogger(PPMScorePlan.class);
	
	protected Parameters                                   parameters = null;
	protected ContainerChannel                             inputContainer = null;
	protected Set<Tuple2<String, SortSpec.Direction>>      sortingFields = null;
	protected Set<Tuple2<String, SortSpec.Direction>>      secondarySortingFields = null;
	
	/** 
	 * constructor for PPMScorePlan
	 */
	public PPMScorePlan() {}

	
	/** 
	 * constructor for PPMScorePlan
	 */
	public PPMScorePlan(Parameters parameters, ContainerChannel inputContainer,
						Set<Tuple2<String, Direction>> sortingFields,
						Set<Tuple2<String, Direction>> secondarySortingFields) {
		this.parameters = parameters;
		this.inputContainer = inputContainer;
		this.sortingFields = sortingFields;
		this.secondarySortingFields = secondarySortingFields;
	}
	
	/**
	 * build the parameters passed to the scoring component of the reducer
	 */
	protected Parameters createScoreParams(Parameters mutableParams) {
	    // The array size must equal the number of assignments below: a seventh entry without
	    // growing it throws ArrayIndexOutOfBoundsException.
	    Parameter[] scoreParams = new Parameter[6];
	    int index = 0;
	    // The first four flags are constants: input data passed through, no container output, no
	    // model capabilities, prediction on.
	    scoreParams[index++] = Parameter.makeBoolParam("isOutputInputData", true);
	    scoreParams[index++] = Parameter.makeBoolParam("isOutputContainer", false);
	    scoreParams[index++] = Parameter.makeBoolParam("isModelCapabilities", false);
	    scoreParams[index++] = Parameter.makeBoolParam("isPrediction", true);
	    // Only these last two values depend on the parameters, read through PPMScoreSettings from
	    // the argument passed in.
	    scoreParams[index++] = Parameter.makeIntParam("futureTimeSteps", PPMScoreSettings.getFutureTimeSteps(mutableParams));
	    scoreParams[index++] = Parameter.makeRealParam("confidenceLevel", PPMScoreSettings.getConfidenceLevel(mutableParams));
	    
	    return new Parameters(scoreParams);
	}

	
	/**
	 * get MapStream to sort input data
	 */
	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
        // A single anonymous StreamComponent with id "0", naming module "ppm" and component
        // "score_mapper". It receives the plan's raw parameters, not the score parameters built
        // for the reducer.
        return new ExecutionStream("MAP", new Components(new StreamComponent() {
            {
                id = String.valueOf(0);
                componentId = "score_mapper";
                moduleId = "ppm";
                parameters = PPMScorePlan.this.parameters;
            }
        }),
        new DataConnections().connect(String.valueOf(0), "application"),
        null);
	}
	
    /**
     * get ReduceStream to score
     */
	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        
        // Reducer component "0" runs "scoring" with createScoreParams output. The data connection
        // and the container mapping below are both keyed by "0".
        builder.setComponents(createReducer());
        builder.setDataConnections(createReducerDataConnections());
        
        IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>() {
        	{
        		// Maps the same input containers the director passed in, so the scoring component
        		// can read them alongside the record data.
        		mapId(String.valueOf(0), inputContainer);
            }
        };

        builder.setApplicationInputContainers(idMapping);
        builder.setApplicationInputData(null);

        return builder.build();
	}
    
    private Components createReducer() {
        // Capacity 1 matches the single reducer component.
        final List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
        streamComponentList.add(ComponentUtils.createStreamComponent(String.valueOf(0),
        		"scoring", "scoring", createScoreParams(parameters)));
        
        return new Components(streamComponentList);
    }
	
    private DataConnections createReducerDataConnections() {
    	DataConnections connections = new DataConnections();
    	// The value returned by connect is kept, which holds whether connect returns a new object
    	// or the same one.
    	connections = connections.connect(String.valueOf(0), 
    			"application");
        
        return connections;
    }
	
	/**
     * Get sort fields for execution stream
	 */
	@Override
	public Set<Tuple2<String, SortSpec.Direction>> getSortingFields() {
		log.debug("getSortingFields");
		// Returned exactly as passed to the constructor, and null for a plan built with the no-arg
		// constructor.
		return sortingFields;
	}
	
	/**
     * Get secondary sort fields for execution stream
	 */
	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		log.debug("getSecondarySortingFields");
		return secondarySortingFields;
	}
}
