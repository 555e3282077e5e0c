/*
 * Creates the mapper, reducer, finalizer and execution plan for the pair statistics jobs. Each of
 * the three workers builds a DataDescriptiveRedResult from the data summary it reads from its
 * shared data. The mapper adds every record to that result, while the reducer and finalizer merge
 * into it the results unzipped from the records of the stage before. The plan serializes the map
 * and reduce summaries to bytes once and hands each stage a new stream over its bytes. Every
 * factory method first rejects any job type other than the three statistics jobs.
 */
package com.qualara.ac.sdp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPPlan;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The map-reduce parts of the SDP jobs. The descriptive and bivariate jobs compute the pair
 * statistics (DataDescriptiveRedResult) of the fields of the data summary they get as shared data,
 * with the rra mapper, and differ in the reducer component: sdp_reducer for DATA_DESCRIPTIVE,
 * rra_reducer for MULTIKEY_DATA_DESCRIPTIVE, ra_reducer for MULTIKEY_BIVARIATE_COMPUTATION.
 */
public class SDPMapReduceFactory {

    /**
     * Key under which the mapper and reducer publish their single result.
     */
    private static final String RESULT = "ddResult";

    public Mapper createMapper(String jobType) {
        // Checked at creation, so an unsupported type fails before any worker runs.
        check(jobType);
        return new Mapper() {
            private DataDescriptiveRedResult result;

            @Override
            public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
                // initMapper has to run first, because processRecords and getMapperResults use the
                // result built here from the shared summary.
                result = new DataDescriptiveRedResult(readSummary(sharedData));
            }

            @Override
            public void processRecords(RecordIterator recordIterator) {
                // Consumes the whole iterator, and each record updates the pair statistics.
                while (recordIterator.hasNext()) {
                    result.add(recordIterator.next());
                }
            }

            @Override
            public Map<String, ACSerializable> getMapperResults() {
                // Returns a new single-entry map on each call, holding the live result object
                // under ddResult.
                return results(result);
            }
        };
    }

    public Reducer createReducer(String jobType) {
        check(jobType);
        return new Reducer() {
            private DataDescriptiveRedResult result;

            @Override
            public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
                // The reducer starts from a result built on the reduce summary and gathers the
                // mapper results into it.
                result = new DataDescriptiveRedResult(readSummary(sharedData));
            }

            @Override
            public void mergeMapperResults(RecordIterator iterator) {
                // Each record carries one zipped mapper result; see merge.
                merge(result, iterator);
            }

            @Override
            public Map<String, ACSerializable> getReduceResults() {
                return results(result);
            }
        };
    }

    public Finalizer createFinalizer(String jobType) {
        check(jobType);
        return new Finalizer() {
            private DataDescriptiveRedResult result;

            @Override
            public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
                result = new DataDescriptiveRedResult(readSummary(sharedData));
            }

            @Override
            public void mergeReducerResults(RecordIterator reducerResults) {
                // Same merge as the reducer, applied to the reducer outputs.
                merge(result, reducerResults);
            }

            @Override
            public ACSerializable getFinalizerResult() {
                // Returned directly, not wrapped in a map like the results of the other stages.
                return result;
            }
        };
    }

    /**
     * @return the plan of the job: the rra mapper and the job's reducer, with the job type set in
     *         their parameters and the summaries as their shared data
     */
    public ExecutionPlan createExecutionPlan(String jobType, MutableParameters parameters,
                                             DataSummaryResult mapSharedData, DataSummaryResult redSharedData,
                                             SDPSettings settings) {
        check(jobType);
        // Maps the job type to its reducer component. DATA_DESCRIPTIVE gives sdp_reducer and
        // MULTIKEY_DATA_DESCRIPTIVE gives rra_reducer. The only other type that passes check,
        // MULTIKEY_BIVARIATE_COMPUTATION, gives ra_reducer.
        final String reducerId = jobType.equals(SDPJobType.DATA_DESCRIPTIVE.toString()) ? "sdp_reducer"
                : jobType.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString()) ? "rra_reducer" : "ra_reducer";
        // Serialized once here, and the plan opens new streams over these arrays each time it is
        // asked.
        final byte[] mapShared = bytes(mapSharedData);
        final byte[] redShared = bytes(redSharedData);
        // The job type is set as the mrJobType parameter on a new MutableParameters built from the
        // given ones.
        MutableParameters jobParameters = new MutableParameters(parameters);
        jobParameters.setParameter(Parameter.makeStringParam("mrJobType", jobType));
        return new SharedDataPlan(jobParameters, reducerId, mapShared, redShared);
    }

    /**
     * A plan that also supplies shared data. The mapper's data goes on mapSharedDataChannel and
     * the reducer's on redSharedDataChannel, each aimed at the sdp component that reads it.
     */
    private static class SharedDataPlan extends SDPPlan implements MapperSharedData, ReducerSharedData {
        private final String reducerId;
        private final byte[] mapShared;
        private final byte[] redShared;

        SharedDataPlan(MutableParameters parameters, String reducerId, byte[] mapShared, byte[] redShared) {
            // The mapper is always rra_mapper; only the reducer varies with the job type.
            super(parameters, "rra_mapper", reducerId);
            this.reducerId = reducerId;
            this.mapShared = mapShared;
            this.redShared = redShared;
        }

        @Override
        public Tuple2<String, InputStream> getMapperSharedData() {
            // A new stream per call, so each call reads the full bytes from the start.
            return new Tuple2<String, InputStream>("mapSharedDataChannel", new ByteArrayInputStream(mapShared));
        }

        @Override
        public ComponentId getMapperTargetComponent() {
            return id("rra_mapper");
        }

        @Override
        public Tuple2<String, InputStream> getReducerSharedData() {
            return new Tuple2<String, InputStream>("redSharedDataChannel", new ByteArrayInputStream(redShared));
        }

        @Override
        public ComponentId getReducerTargetComponent() {
            return id(reducerId);
        }

        /**
         * Every component id built here belongs to the sdp module.
         */
        private static ComponentId id(final String componentId) {
            return new ComponentId() {
                @Override
                public String getModuleId() {
                    return "sdp";
                }

                @Override
                public String getComponentId() {
                    return componentId;
                }
            };
        }
    }

    /**
     * Compares against the enum names, so UNKNOWN and FIELD_FILTER are rejected like any other
     * string. A null jobType throws NullPointerException at the first equals.
     */
    private static void check(String jobType) {
        if (!jobType.equals(SDPJobType.DATA_DESCRIPTIVE.toString())
                && !jobType.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString())
                && !jobType.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString())) {
            throw new ACException(ACMessages.SETTINGS_ERROR, "mrJobType", jobType);
        }
    }

    private static DataSummaryResult readSummary(DataInput sharedData) {
        // Without shared data no summary can be read, so the worker cannot be set up.
        if (sharedData == null) {
            throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
        return ACSerializationUtils.readObjectDirect(DataSummaryResult.class, sharedData);
    }

    private static void merge(DataDescriptiveRedResult result, RecordIterator iterator) {
        // A null iterator merges nothing and leaves the result as it was initialized.
        while (iterator != null && iterator.hasNext()) {
            // Each record holds one zipped, serialized DataDescriptiveRedResult, which is merged
            // into the running result.
            result.merge(SDPUtils.readZipObject(DataDescriptiveRedResult.class, iterator.next()));
        }
    }

    private static Map<String, ACSerializable> results(DataDescriptiveRedResult result) {
        Map<String, ACSerializable> map = new HashMap<String, ACSerializable>();
        map.put(RESULT, result);
        return map;
    }

    private static byte[] bytes(ACSerializable obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // An IOException from the write is rethrown as a SERIALIZATION_ERROR.
            obj.writeObject(new DataOutputStream(bos));
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        return bos.toByteArray();
    }
}
