package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.io.InputStream;
import java.util.Map;

/**
 * Creates the plans and the map, reduce and final steps of the TwoStep jobs. Both jobs gather
 * cluster features of the input fields: feature selection one over all records (the statistics of
 * each field), distribution clustering up to maxSubClusters sub-clusters, merged by the
 * log-likelihood distance in each map task and again on the reducer and the finalizer. Each step
 * hands on its features under the key "1".
 */
public class TwoStepMapReduceFactory {

    private static final String RESULT_KEY = "1";

    /**
     * @param jobName the job, put into the parameters as "jobName" for the map and reduce steps
     * @param mapSharedData the fields that the mappers use, or null for the input fields
     * @param redSharedData the data shared with the reducers, or null
     */
    public ExecutionPlan createExecutionPlan(String jobName, MutableParameters parameters,
            ACSerializable mapSharedData, ACSerializable redSharedData) {
        parameters.setParameter(Parameter.makeStringParam("jobName", jobName));
        return new SharedDataPlan(parameters, mapSharedData, redSharedData);
    }

    public Mapper createMapper(String jobName) {
        return new FeaturesMapper(MapReduceJob.fromString(jobName));
    }

    public Reducer createReducer(String jobName) {
        return new FeaturesMerger(MapReduceJob.fromString(jobName));
    }

    public Finalizer createFinalizer(String jobName) {
        return new FeaturesMerger(MapReduceJob.fromString(jobName));
    }

    public Finalizer createFinalizer(String jobName, ACMessageService msgService) {
        return createFinalizer(jobName);
    }

    /** @return how many sub-clusters a step keeps: one for feature selection */
    private static int maxEntries(MapReduceJob job, Parameters parameters) {
        ParamParser parser = ParamParser.getParser(parameters);
        if (job == MapReduceJob.FEATURE_SELECTION) {
            return 1;
        }
        return parser.hasParam("maxSubClusters") ? parser.getInt("maxSubClusters") : 100;
    }

    /** The plan of a job, with the shared data of its mappers and reducers. */
    private static class SharedDataPlan extends TwoStepPlan implements MapperSharedData, ReducerSharedData {
        private final ACSerializable mapData;
        private final ACSerializable redData;

        SharedDataPlan(Parameters parameters, ACSerializable mapData, ACSerializable redData) {
            super(parameters);
            this.mapData = mapData;
            this.redData = redData;
        }

        @Override
        public Tuple2<String, InputStream> getMapperSharedData() {
            return mapData == null ? null : ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
        }

        @Override
        public ComponentId getMapperTargetComponent() {
            return componentId("twostep_mapper");
        }

        @Override
        public Tuple2<String, InputStream> getReducerSharedData() {
            return redData == null ? null : ACMapReduceUtils.generateSharedData("redSharedDataChannel", redData);
        }

        @Override
        public ComponentId getReducerTargetComponent() {
            return componentId("twostep_reducer");
        }

        private static ComponentId componentId(final String id) {
            return new ComponentId() {
                @Override
                public String getModuleId() {
                    return "cluster";
                }

                @Override
                public String getComponentId() {
                    return id;
                }
            };
        }
    }

    /** Gathers the cluster features of the records of a task. */
    private static class FeaturesMapper implements Mapper {
        private final MapReduceJob job;
        private VarList varList;
        private ClusterFeatures features;
        private int max;

        FeaturesMapper(MapReduceJob job) {
            this.job = job;
        }

        @Override
        public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
            this.varList = varList;
            ClusterFeatures shared = sharedData == null ? null
                    : ACSerializationUtils.readObjectDirect(ClusterFeatures.class, sharedData);
            features = shared != null ? shared.emptyCopy()
                    : new ClusterFeatures(new SettingParser(varList, parameters).parse().getInputIndexes(), varList);
            max = maxEntries(job, parameters);
        }

        @Override
        public void processRecords(RecordIterator recordIterator) {
            while (recordIterator.hasNext()) {
                features.add(recordIterator.next(), varList);
                if (features.getEntries().size() >= 2 * max) {
                    features.compact(max);
                }
            }
            features.compact(max);
        }

        @Override
        public Map<String, ACSerializable> getMapperResults() {
            return ACMapReduceUtils.createResults(RESULT_KEY, features);
        }
    }

    /** Merges the cluster features of the tasks before it, as reducer or as finalizer. */
    private static class FeaturesMerger implements Reducer, Finalizer {
        private final MapReduceJob job;
        private ClusterFeatures features = new ClusterFeatures();
        private int max;

        FeaturesMerger(MapReduceJob job) {
            this.job = job;
        }

        @Override
        public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
            max = maxEntries(job, parameters);
        }

        @Override
        public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
            initReducer(parameters, varList, sharedData);
        }

        @Override
        public void mergeMapperResults(RecordIterator iterator) {
            RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
            while (it.hasNext()) {
                features.addAll(ACSerializationUtils.readObject(ClusterFeatures.class, it.next()));
                if (features.getEntries().size() >= 2 * max) {
                    features.compact(max);
                }
            }
            features.compact(max);
        }

        @Override
        public void mergeReducerResults(RecordIterator reducerResults) {
            mergeMapperResults(reducerResults);
        }

        @Override
        public Map<String, ACSerializable> getReduceResults() {
            return ACMapReduceUtils.createResults(RESULT_KEY, features);
        }

        @Override
        public ACSerializable getFinalizerResult() {
            return features;
        }
    }
}
