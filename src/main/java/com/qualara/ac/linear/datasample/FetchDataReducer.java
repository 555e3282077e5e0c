/*
 * Merges partial FetchDataMRResult objects, first across mapper output in the reduce step, then
 * across reducer output in the finalize step. Each merge method reads records, deserializes each
 * one, adopts the first result as the accumulator and merges every later one into it. The result
 * getters return the accumulator, or a fresh empty result when no record arrived, so callers never
 * get null. Neither init method does anything, so no parameters or shared data affect the merge.
 */
package com.qualara.ac.linear.datasample;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.linear.base.LinearUtils;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.Map;

/**
 * Simple Reducer/Finalizer for Reduced Fetch Data plan
 */
public class FetchDataReducer implements Reducer, Finalizer {

    /**
     * Null until the first mapper record is merged or getReduceResults is called.
     */
    private FetchDataMRResult reducerResult;
    private FetchDataMRResult finalizerResult;

    /**
     * Wraps the accumulated result under the key "LinearReducerResults"; called before any merge,
     * it returns an empty result.
     */
    @Override
    public Map<String, ACSerializable> getReduceResults() {
        if (reducerResult == null) {
            reducerResult = new FetchDataMRResult();
        }
        return LinearUtils.createResults(
                "LinearReducerResults", reducerResult);
    }

    @Override
    public void initReducer(Parameters parameters, VarList varList,
            DataInput sharedData) {
        // NOOP
    }

    @Override
    public void mergeMapperResults(RecordIterator iterator) {
                
        // Custom record chunks are dropped before deserializing, so only result records are read
        // as FetchDataMRResult.
        iterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);

        while (iterator.hasNext()) {
            Record record = iterator.next();
            FetchDataMRResult mapResult = ACSerializationUtils.readObject(
                    FetchDataMRResult.class, record);

            // The first record's object becomes the accumulator itself instead of being merged
            // into an empty one, so with a single mapper the result is that mapper's object.
            if (reducerResult == null) {
                reducerResult = mapResult;
            } else {
                reducerResult.merge(mapResult);
            }
        }
    }

    /**
     * Same lazy default as getReduceResults, but the result is returned bare rather than wrapped
     * in a keyed map.
     */
    @Override
    public ACSerializable getFinalizerResult() {
        if (finalizerResult == null) {
            finalizerResult = new FetchDataMRResult();
        }
        return finalizerResult;
    }

    @Override
    public void initFinalizer(Parameters parameters, VarList varList,
            DataInput sharedData) {
        // NOOP
    }

    /**
     * Mirrors mergeMapperResults for the finalize step: the first reducer result becomes the
     * accumulator and the rest merge into it.
     */
    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        
        reducerResults = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResults);

        while (reducerResults.hasNext()) {
            Record record = reducerResults.next();
            FetchDataMRResult redResult = ACSerializationUtils.readObject(
                    FetchDataMRResult.class, record);

            if (finalizerResult == null) {
                finalizerResult = redResult;
            } else {
                finalizerResult.merge(redResult);
            }
        }
    }
}
