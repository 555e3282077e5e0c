/*
 * Describes one KM map-reduce job for the framework's data-parallel director. Both the map and
 * reduce streams hold a single component with id "0" from module "lta": "km_map" or "km_reduce".
 * Each is given this plan's parameters and connected to "application". The two shared-data objects
 * from the constructor are handed out under "mapSharedDataChannel" and "redSharedDataChannel". The
 * components look for exactly these names in setInputData. The RECURRENT2 job is limited to one
 * reducer.
 */
package com.qualara.ac.km.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.km.enums.MapReduceJob;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension,JobAware{

    private static final Logger log = Logger.getLogger(KMPlan.class);
    Properties properties = null;
    private Parameters parameters;

    protected ACSerializable mapData = null;
    protected ACSerializable reduceData = null;
    private MapReduceJob mrJob;

    /**
     * mrJob only affects the reducer-count hint; the two shared-data objects are served through
     * the MapperSharedData and ReducerSharedData methods.
     */
    public KMPlan(MapReduceJob mrJob, Parameters parameters, ACSerializable mapShareData, ACSerializable redShareData){
        this.mrJob = mrJob;
        this.parameters = parameters;
        mapData = mapShareData;
        reduceData = redShareData;
    }

    @Override
    public ExecutionStream getMapStream() {
        return new ExecutionStream(
                new Components(new StreamComponent() { {
                    id = "0";
                    componentId = "km_map";
                    moduleId = "lta";
                    parameters = KMPlan.this.parameters;

                } }),
                new DataConnections().connect("0", "application"),null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return new ExecutionStream(
                new Components(new StreamComponent() { {
                    id = "0";
                    componentId = "km_reduce";
                    moduleId = "lta";
                    parameters = KMPlan.this.parameters;
                } }),
                new DataConnections().connect("0", "application"),null);
    }

    @Override
    public void setProperties(Properties properties){
        this.properties = properties;
    }

    @Override
    public Integer getNumMappersHint() {
        // A null hint sets no mapper count.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // RECURRENT2 forces a single reducer, so all map output for that job is reduced in one
        // place; other jobs give no hint.
        if (mrJob == MapReduceJob.RECURRENT2) {
            return 1;
        }
        return null;
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // The channel name must equal the one KMReduceComponent.setInputData checks, or the
        // reducer never reads its shared data.
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", reduceData);
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        // These ids must match the module and component ids in KMReduceComponent's descriptor, so
        // the shared data reaches the reducer component.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "lta";
            }

            @Override
            public String getComponentId() {
                return "km_reduce";
            }
        };
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // Must match the "mapSharedDataChannel" name that KMMapComponent.setInputData looks for.
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // Must match the "lta"/"km_map" ids in KMMapComponent's descriptor.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "lta";
            }

            @Override
            public String getComponentId() {
                return "km_map";
            }
        };
    }


}
