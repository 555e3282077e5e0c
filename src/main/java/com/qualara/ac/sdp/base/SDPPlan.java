/*
 * Describes a data-parallel job for the SDP module that runs a given mapper component in the map
 * stream and a given reducer component in the reduce stream. Both streams get the same
 * MutableParameters. The reducer hint of 1 funnels all mapper output into a single reducer, and a
 * null mapper hint leaves the mapper count to the framework. Each stream holds one component with
 * stream id "0" wired to "application".
 */
package com.qualara.ac.sdp.base;

import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

/**
 * Data parallel plan running the given mapper and reducer components
 * of the SDP module, with a single reducer.
 * 
 *
 */

public class SDPPlan implements DataParallelPlan, JobDimension  {

    private MutableParameters parameters;
    private String mapperID;
    private String reducerID;

    @Override
    public Integer getNumMappersHint() {
        // Null gives no hint, so the number of mappers is left open.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        return 1;
    }
    
    public SDPPlan(MutableParameters pars, String mapperID, String reducerID){
        this.parameters = pars;
        this.mapperID = mapperID;
        this.reducerID = reducerID;
    }
    
    @Override
    public ExecutionStream getMapStream() {
        // The double-brace initializer sets the inherited StreamComponent fields. SDPPlan.this is
        // needed because StreamComponent has its own parameters field, which would otherwise
        // shadow the plan's.
        return new ExecutionStream(new Components(
                new StreamComponent() {
                {
                    this.id = "0";
                    this.componentId = SDPPlan.this.mapperID; 
                    this.moduleId = "sdp";
                    this.parameters = SDPPlan.this.parameters;
                }}
                ),new DataConnections().connect("0", "application"),null);
        }

    @Override
    public ExecutionStream getReduceStream() {
        // Same layout as the map stream, but with the reducer component id.
        return new ExecutionStream(new Components(
                new StreamComponent() {
                {
                    this.id = "0";
                    this.componentId = SDPPlan.this.reducerID;
                    this.moduleId = "sdp";
                    this.parameters = SDPPlan.this.parameters;
                }}
                ),new DataConnections().connect("0", "application"),null);
    }

}
