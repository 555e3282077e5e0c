/*
 * Describes a data-parallel job with one map stream and one reduce stream. The map stream runs the
 * sampling mapper component and the reduce stream runs the reducer component, each connected to
 * "application" and given the same parameters. One reducer is requested, and the mapper count gets
 * no hint. The data model is serialized as XML and shared with the component named by
 * getReducerTargetComponent.
 */
package com.qualara.ac.mrsampling;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class SamplingPlan implements DataParallelPlan, JobDimension, ReducerSharedData {

    private static Logger log = Logger.getLogger(SamplingPlan.class);
    /**
     * Module and component ids match those returned by the reducer component's descriptor, so the
     * shared data reaches that component.
     */
    private static ComponentId TARGET = new ComponentId() {
    	
        @Override public String getModuleId() {
            return "mrsampling";
        }
        
        @Override public String getComponentId() {
            return "reducer";
        }
    };

	private MRSamplingSettings settings;
    private DataModel dataModel;

    public SamplingPlan(MRSamplingSettings settings, DataModel dataModel) {
    	this.settings = settings;
    	this.dataModel = dataModel;
    }

    @Override
    public ExecutionStream getMapStream() {
        return new ExecutionStream(
        		new Components(
                    new StreamComponent() {{
                        id = "0";
                        componentId = "mapper";
                        moduleId = "mrsampling";
                        // Both stages get the same Parameters object, so mapper and reducer read
                        // the same ratio, seed and maximum sample.
                        parameters = settings.getParameters();
                    }}
                ), new DataConnections()
                .connect("0", "application"),
                null
        );
    }

    @Override
    public ExecutionStream getReduceStream() {
        return new ExecutionStream(
                new Components(
                    new StreamComponent() {{
                        id = "0";
                        componentId = "reducer";
                        moduleId = "mrsampling";
                        parameters = settings.getParameters();
                    }}
                ), new DataConnections()
                .connect("0", "application"),
                null
        );

    }

    @Override
    public Integer getNumMappersHint() {
        // A null hint gives no mapper count.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
    	// The reducer sums the counts from all mappers before it samples, so all records must
    	// reach one reducer.
    	return 1;
    }
    
    /**
     * Data model serialized as XML and shared with the reducer.
     */
    @Override
    public Tuple2<String,InputStream> getReducerSharedData() {
    	// Sent under the key "dataModel" as UTF-8 bytes; if encoding fails, null is logged and
    	// returned, though Java always supports UTF-8.
    	String dmStr = dataModel.toXmlString();
    	try {
			return new Tuple2<String,InputStream>("dataModel", new ByteArrayInputStream(dmStr.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			log.error("Cannot write data model", e);
			return null;
		}
    }

    @Override
    public ComponentId getReducerTargetComponent() {
      return TARGET;
    }
}
