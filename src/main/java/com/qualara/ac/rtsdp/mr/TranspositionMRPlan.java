/*
 * Describes the map-reduce job for transposition. It builds the map and reduce execution streams,
 * supplies the primary sort fields and estimates how many reducers to run. Each stream wires one
 * component, id "0", to the application endpoint and may attach the shared data and input
 * container given at construction. setProperties must be called before getNumReducersHint, because
 * the reduce-capacity lookup goes through the parser that setProperties creates.
 */
package com.qualara.ac.rtsdp.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * the plan of mapreduce job for transposition.
 */
public class TranspositionMRPlan implements DataParallelPlan, SortSpec, JobAware, JobDimension
{
    private final static Logger log = Logger.getLogger(TranspositionMRPlan.class);

    protected MutableParameters parameters;
    protected RTSDPSettings settings;
    protected VarList varList;
    /**
     * Shared data for the map stage; when it is null, the map stream gets no shared-data input.
     * redSharedData plays the same role for the reduce stage.
     */
    protected ACSerializable mapSharedData;
    protected ACSerializable redSharedData;
    protected ContainerChannel inputContainerChannel;
    /**
     * Set only by setProperties and null until then.
     */
    protected PropertiesParser propParser; 
    
    public TranspositionMRPlan(MutableParameters parameters, RTSDPSettings settings,
                     	  VarList varList, ACSerializable mapSharedData, ACSerializable redSharedData,
                     	  ContainerChannel inputContainerChannel)
    {
        this.parameters = parameters;
        this.settings = settings;
        this.varList = varList;
        this.mapSharedData = mapSharedData;
        this.redSharedData = redSharedData;
        this.inputContainerChannel = inputContainerChannel;
    }

    @Override
    public ExecutionStream getMapStream()
    {
        // The map stream holds a single component, id "0", built from "rtsdp_mapper" and "rtsdp"
        // with the plan's parameters.
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "rtsdp_mapper",
        			"rtsdp", parameters)));
        builder.setDataConnections(new DataConnections().connect("0", "application"));
        // The shared data is wrapped as one record channel named sharedDataChannel and bound to id
        // "0", the same id used by the component and the connection above.
        if (mapSharedData != null) {
        	IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>(
        			"0", AFUtils.toTraversableBuilder(new RecordChannel[] { ComponentUtils
        								.asRecordChannel("sharedDataChannel", mapSharedData) }));
        	builder.setApplicationInputData(sharedData);
        }

        if (inputContainerChannel != null) {
            // An anonymous subclass whose instance initializer binds component "0" to the input
            // container. The qualified this reaches the plan's field from inside that subclass.
            IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>()
            {
                {
                mapId("0", TranspositionMRPlan.this.inputContainerChannel);
                }
            };
            builder.setApplicationInputContainers(contMap);
        }

        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream()
    {
        // Mirrors getMapStream, using the rtsdp_reducer component and the reduce-stage shared
        // data. The same input container is attached to the reducer.
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "rtsdp_reducer",
        			"rtsdp", parameters)));
        builder.setDataConnections(new DataConnections().connect("0", "application"));
        if (redSharedData != null) {
        	IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>(
                		"0", AFUtils.toTraversableBuilder(new RecordChannel[] { ComponentUtils
                			.asRecordChannel("sharedDataChannel", redSharedData) }));
        	builder.setApplicationInputData(sharedData);
        }

        if (inputContainerChannel != null) {
            IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>()
            {
                {
                    mapId("0", TranspositionMRPlan.this.inputContainerChannel);
                }
            };
            builder.setApplicationInputContainers(contMap);
        }

        return builder.build();
    }

    @Override
    public Set<Tuple2<String, SortSpec.Direction>> getSortingFields()
    {
        // RTSDPUtils derives the primary sort keys from the parsed settings and the variable list.
        return RTSDPUtils.createMapSortFields(settings, varList);
    }

    @Override
    public Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields()
    {
    	// no secondary sorting fields
        return null;
    }

    @Override
    public void setProperties(Properties props)
    {
        log.debug("Properties: " + props);
        propParser = new PropertiesParser(props);
    }

    @Override
    public Integer getNumMappersHint()
    { 
    	// no mapper hint, let MR framework decide it
        return null;
    }

    @Override
    public Integer getNumReducersHint()
    {
	    // Estimates the number of possible series as the product of the category counts of every
	    // dimension field and of the metric field. A field with at most one category leaves the
	    // product unchanged.
	    long possibleSeriesCount = 1;
	    for (Integer index: settings.getDimFieldIndexList()) {
	        Variable var = varList.getVar(index);
	        int numOfCats = var.getEncoder().getNumOfCategories();
	        if (numOfCats > 1)         	
	            possibleSeriesCount *= (long) numOfCats;
	    }
	    
	    Variable metricVar = varList.getVar(settings.getMetricFieldIndex());
	    int numOfCats = metricVar.getEncoder().getNumOfCategories();    
	    if (numOfCats > 1)
	        possibleSeriesCount *= (long) numOfCats;
	    log.debug("Number of possible series count: " + possibleSeriesCount);
	    
	    int numPerRed = settings.getNumSeriesPerReducer();
	    // Ceiling division. For example, dimensions with 3 and 4 categories and a metric with 5
	    // give 60 series. With 25 series per reducer, 60 / 25 = 2, plus 1 for the remainder of 10,
	    // so 3 reducers. numSeriesPerReducer must be nonzero.
	    int reqNumReducer = (int) (possibleSeriesCount / numPerRed + 
				(possibleSeriesCount % numPerRed == 0? 0 : 1));
	    log.debug("Required number of reducers: " + reqNumReducer);
	    
	    // When the job properties carry max.reduce.parallel.tasks, the estimate is capped at that
	    // value; otherwise the full estimate is returned.
	    Integer reduceCapacity = propParser.getInt("max.reduce.parallel.tasks", null);
	    if (reduceCapacity != null) {
    		log.debug("Reduce capacity:  " + reduceCapacity);
    		return Math.min(reduceCapacity, reqNumReducer);
	    } else {
    		return reqNumReducer;
	    }
    }
}
