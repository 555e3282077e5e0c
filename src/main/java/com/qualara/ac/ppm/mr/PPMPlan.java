/*
 * Describes one PPM map-reduce stage to the framework: a one-component map stream and reduce
 * stream, sort fields from ResultFactory for the job type, a reducer count hint, and serialized
 * shared data for mappers and reducers. setProperties reads the parallelism limits and block
 * count, and fills the block list when it arrives empty; computeReducerNum later reads that list.
 * For covariance, AR-refit, regression-refit and post-estimation jobs, mapper shared data that has
 * no time blocks yet gets blocks built from the current reducer hint. The hint's inputs should
 * therefore be settled before getMapperSharedData is called.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.detectmissing.Span;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionMapShareData;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class PPMPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, 
                                                            JobDimension, JobAware, ExecutionPlan, SortSpec {
    
    private static Logger log = Logger.getLogger(PPMPlan.class);
    
    protected Properties properties;
    /**
     * Both parallelism limits stay at 1 unless setProperties finds the matching property.
     */
    protected int maxMapCapacity = 1;
    protected int maxReduceCapacity = 1;
    protected int largeTime = 0;
    protected int smallTime = 0;
    /**
     * Read by position: index 0 is the block count and index 1 the reducer cap. The constructor
     * keeps the caller's list object, so when setProperties adds to it, the caller's list changes
     * too.
     */
    protected List<Integer> totalBlockList;
    /**
     * Stays at 1 block when the total.blocks property is absent.
     */
    private long totalBlocks = 1;
    
    protected Parameters parameters;
    private VarList varList;
    private PPMSettings settings;
    protected ACSerializable mapSharedData = null; 
    protected ACSerializable redSharedData = null;
    private MapReduceJob mrJob;
    /**
     * The time count bounds the reducer hint for covariance and refit jobs, and the location count
     * bounds it for post-estimation and AR fitting.
     */
    private int numberOfTime;
    private int numberOflocation;

    public PPMPlan(MapReduceJob mrJob, Parameters pars, PPMSettings theSettings, VarList theVarList, ACSerializable mapSharedData, ACSerializable redSharedData,
            Span numberOfTime, int numberOflocation, List<Integer> totalBlocks) {

        this.parameters = pars;
        this.settings = theSettings;
        this.varList = theVarList;
        this.mapSharedData = mapSharedData;    
        this.redSharedData = redSharedData;
        this.mrJob = mrJob;
        // Only the span's count and its small and large values are kept, not the span itself.
        this.numberOfTime = numberOfTime.count();
        this.numberOflocation = numberOflocation;
        this.smallTime = numberOfTime.getSmall();
        this.largeTime = numberOfTime.getLarge();
        this.totalBlockList = totalBlocks;
    }

    @Override
    public ExecutionStream getMapStream() {
        log.debug("getMapStream");
        // A single component "0" runs ppm_mapper from module ppm with this plan's parameters and
        // is wired to the "application" endpoint.
        return new ExecutionStream(
                "MAP",
                new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "ppm_mapper";
                        moduleId = "ppm";
                        // PPMPlan.this is needed because inside the anonymous StreamComponent the
                        // bare name parameters means the component's own field.
                        parameters = PPMPlan.this.parameters;
                    }
                }),
                new DataConnections().connect("0", "application"), 
                null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        log.debug("getReduceStream");
        // The reducer ids here have to match those returned by getReducerTargetComponent.
        return new ExecutionStream(
                "REDUCE", 
                new Components(new StreamComponent() {
                    {
                        id = "0";
                        componentId = "ppm_reducer";
                        moduleId = "ppm";                        
                        parameters = PPMPlan.this.parameters;
                    }
                }),
                new DataConnections().connect("0", "application"), 
                null);
    }

    @Override
    public void setProperties(Properties props) {
        
        log.debug("JobAware properties: " + props);
        this.properties = props;
        // With null properties the defaults remain and the block list is left untouched.
        if (properties != null) {
            Integer value = ACMapReduceUtils.getIntProperty(
                "max.map.parallel.tasks", properties);
            if (value != null) {
                this.maxMapCapacity = value.intValue();
            }
            log.debug("Max map capacity: " + maxMapCapacity);
            value = ACMapReduceUtils.getIntProperty(
                "max.reduce.parallel.tasks", properties);
            if (value != null) {
                this.maxReduceCapacity = value.intValue();
            }
            log.debug("Max reduce capacity: " + maxReduceCapacity);
            value = ACMapReduceUtils.getIntProperty(
                    "total.blocks", properties);
                if (value != null) {
                    this.totalBlocks = value.intValue();
                }

            log.debug("Total blocks: " + totalBlocks);
            
            // Only an empty list is filled, so values given at construction stay and these
            // properties then do not change the reducer hint. For example, total.blocks=16 and
            // max.reduce.parallel.tasks=4 give [16, 4].
            if (totalBlockList.size() == 0) {
                totalBlockList.add(Long.valueOf(totalBlocks).intValue());
                totalBlockList.add(this.maxReduceCapacity);
            }
        }
    }

    @Override
    public Integer getNumMappersHint() {       
        // Only the reducer count is suggested; no mapper hint is given.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // Recomputed on every call, so it reflects the block list as it stands at that moment.
        return computeReducerNum();
    }
    
    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {

        // With no reducer shared data, null is returned instead of an empty channel.
        if (redSharedData == null) {
            return null;
        }

        return ACMapReduceUtils
                .generateSharedData(
                        "redSharedDataChannel",
                        redSharedData);
    }

    
    /**
     * Retrieves the reducers' target component, the one specified in the
     * ExecutionStream topology of the getReduceStream() method.
     */
    @Override
    public ComponentId getReducerTargetComponent() {        
        return new ComponentId() {            
            @Override
            public String getModuleId() {                
                return "ppm";
            }            
            @Override
            public String getComponentId() {
                return "ppm_reducer";
            }            
        };
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        
        if (mapSharedData == null) {
            return null;
        }
        // Time blocks are attached only once; if the shared object already has them, it is sent
        // unchanged.
        switch (mrJob) {
            case ESTIMATE_COVARIANCE:
            case REFIT_AR_MODEL:
            case POST_ESTIMATION:
                // These three job types must be given an EstimateCovMapShareData here, otherwise
                // the cast throws ClassCastException.
                if (((EstimateCovMapShareData)mapSharedData).getTimeBlocks() == null) {
                    ((EstimateCovMapShareData)mapSharedData).setTimeBlocks(this.generateSTTimeBlocks());
                }                
                break;
            case REFIT_REGRESSION:
                // A regression refit expects RefitRegressionMapShareData instead.
                if (((RefitRegressionMapShareData)mapSharedData).getTimeBlocks() == null) {
                    ((RefitRegressionMapShareData)mapSharedData).setTimeBlocks(this.generateSTTimeBlocks());
                }                
                break;
        // Other job types send their shared data without attaching time blocks.
        default:
            break;
        }
        
        return ACMapReduceUtils
                .generateSharedData(
                        "mapSharedDataChannel",
                        mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {

        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "ppm";
            }

            @Override
            public String getComponentId() {
                return "ppm_mapper";
            }
        };
    }

    @Override
    public Set<Tuple2<String, Direction>> getSecondarySortingFields() {

        return ResultFactory.getSecondarySortingFields(mrJob);
    }

    @Override
    public Set<Tuple2<String, Direction>> getSortingFields() {

        // Primary sort fields also depend on the variables and settings, while the secondary ones
        // depend only on the job type.
        return ResultFactory.getSortingFields(mrJob, varList, settings);
    }
    
    /**
     * Passes the smallest and largest time and the current reducer hint to PPMTimeBlocks. The hint
     * is computed once for the log and again for the blocks.
     */
    private PPMTimeBlocks generateSTTimeBlocks() {
        log.debug("timeS:" + smallTime + "|timeL:" + largeTime + "|reducerNumber:" + this.getNumReducersHint());
        
        PPMTimeBlocks blocks = new PPMTimeBlocks(
                smallTime, largeTime, this.getNumReducersHint());

        return blocks;
    }
    
    private int computeReducerNum() {  
        int totalB = 1;
        int redNumCap = 1;
        // An empty list means one block with a cap of one, which forces the result to 1.
        if (totalBlockList.size() > 0) {
            totalB = totalBlockList.get(0);
            redNumCap = totalBlockList.get(1);
        }        
       
        // Job types outside the switch use the floor of the square root of the block count; for
        // example, 20 blocks give 4.
        int result = (int) Math.sqrt(totalB);
        
        switch (mrJob) {
            case ESTIMATE_COVARIANCE:
            case REFIT_AR_MODEL:
            case REFIT_REGRESSION:
                    // For example, 100 time points give 10. If that is not above the AR lag, say a
                    // lag of 12, a single reducer is used; otherwise it is capped at the block
                    // count.
                    result = (int) Math.sqrt(this.numberOfTime);
                    if (result <= settings.getArLag()) {
                        result = 1;
                    } else if (result > totalB) {
                        result = (int) totalB;
                    }
                break;
            case POST_ESTIMATION:
            case FIT_AR_MODEL:
                // No block-count bound applies here; for example, 50 locations give 7.
                result = (int) Math.sqrt(this.numberOflocation);
                break;
            case TRAINING_INST:
                // Training uses the AR lag itself as the reducer count.
                result = settings.getArLag();
                break;
        default:
            break;
        }

        // The reducer cap applies to every job type; for example, 10 with a cap of 4 becomes 4.
        if (result > redNumCap) {
            result = redNumCap;
        }
        log.debug("Reducers hint: " + result);
        return result;
    }
    
    
}
