/*
 * Describes a data-parallel twostep job made of one map stream and one reduce stream. Each stream
 * holds a single component that gets this plan's parameters and is connected to "application". The
 * framework passes job properties through setProperties, which reads capacities and block count
 * and chooses a reducer count from the job name; getNumReducersHint turns that count into a hint.
 * For distribution clustering the count comes from the settings, so setSettings must be called
 * before setProperties.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

import org.apache.log4j.Logger;

public class TwoStepPlan implements DataParallelPlan, JobDimension, JobAware {

    private static Logger log = Logger.getLogger(TwoStepPlan.class);

    protected Properties properties;

    /**
     * Defaults to 1 and is replaced by "max.map.parallel.tasks" when that property is present; it
     * is only read back through its getter.
     */
    protected int maxMapCapacity = 1;
    /**
     * Caps the reducer hint, except for distribution clustering jobs.
     */
    protected int maxReduceCapacity = 1;
    /**
     * The number of splits of the data
     */
    private int totalBlocks = 1;
    /**
     * The parameters
     */
    protected Parameters parameters;

    /**
     * The value -1 means no count was chosen, which makes the reducer hint null.
     */
    private int numOfReducers = -1;
    /**
     * Set for distribution clustering, where the reducer count is used without the capacity cap.
     */
    private boolean isDC = false;
    private TwoStepSettings settings;

    public TwoStepPlan(Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public ExecutionStream getMapStream() {
        // The map stream's only component, "0", is linked with "application".
        return new ExecutionStream("MAP",
                new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "twostep_mapper";
                        moduleId = "cluster";
                        // The plan name is needed here because, inside the anonymous subclass, a
                        // bare parameters refers to the field StreamComponent declares.
                        parameters =
                                TwoStepPlan.this.parameters;
                    }
                }), new DataConnections()
                .connect("0", "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return new ExecutionStream("REDUCE",
                new Components(new StreamComponent() {
                    {
                        id = "0";
                        // Same layout as the map stream, with the reducer component in place of
                        // the mapper.
                        componentId = "twostep_reducer";
                        moduleId = "cluster";
                        parameters =
                                TwoStepPlan.this.parameters;
                    }
                }), new DataConnections()
                .connect("0", "application"), null);
    }

    @Override
    public Integer getNumMappersHint() {
        // No mapper count is suggested.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // With 8 reducers and a capacity of 4, feature selection gives 4 and distribution
        // clustering gives 8; with -1 the result is null.
        return numOfReducers == -1 ? null : isDC ? Integer.valueOf(numOfReducers) :
            Integer.valueOf(Math.min(numOfReducers, maxReduceCapacity));
    }

    @Override
    public void setProperties(Properties props) {
        if (log.isDebugEnabled()) {
            log.debug("JobAware properties: " + props);
        }
        this.properties = props;
        // With null properties the defaults stay and the reducer count is left unchanged.
        if (properties != null) {
            Integer value = ACMapReduceUtils.getIntProperty(
                    "max.map.parallel.tasks",
                    this.properties);
            
            if (value != null) {
                this.maxMapCapacity = value.intValue();
            }
            log.debug("Max map capacity: " + maxMapCapacity);
            
            value = ACMapReduceUtils.getIntProperty(
                    "max.reduce.parallel.tasks",
                    this.properties);
            if (value != null) {
                this.maxReduceCapacity = value.intValue();
            }
            log.debug("Max reduce capacity: " + maxReduceCapacity);
            
            value = ACMapReduceUtils.getIntProperty(
                    "total.blocks",
                    this.properties);
            if (value != null) {
                this.totalBlocks = value.intValue();
            }
            log.debug("Total blocks: " + totalBlocks);
            
            ParamParser parser = ParamParser.getParser(parameters);
            String jobName = parser.getString("jobName");
            // The job name decides the reducer count: feature selection uses one reducer per
            // block, so 5 blocks give 5 before the cap. Distribution clustering asks the settings,
            // and other jobs keep any count set earlier, or -1.
            MapReduceJob mrJob = MapReduceJob.fromString(jobName);
            switch (mrJob) {
            case FEATURE_SELECTION:
                numOfReducers = totalBlocks;
                break;
            case DISTRIBUTION_CLUSTERING:
                numOfReducers = settings.numOfReducers(totalBlocks);
                isDC = true;
                break;
            default:
                break;
            }
            log.debug("The number of reducers: " + numOfReducers);
        }
    }

    /**
     * @return the maxMapCapacity
     */
    public int getMaxMapCapacity() {
        return maxMapCapacity;
    }

    /**
     * @return the maxReduceCapacity
     */
    public int getMaxReduceCapacity() {
        return maxReduceCapacity;
    }

    /**
     * @param numOfReducers the numOfReducers to set
     */
    public void setNumOfReducers(int numOfReducers) {
        // The value is used by getNumReducersHint; setProperties overwrites it for feature
        // selection and distribution clustering jobs.
        this.numOfReducers = numOfReducers;
    }

    /**
     * @return the totalBlocks
     */
    public int getTotalBlocks() {
        return totalBlocks;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(TwoStepSettings settings) {
        this.settings = settings;
    }
}
