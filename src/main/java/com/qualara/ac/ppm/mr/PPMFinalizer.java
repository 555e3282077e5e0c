/*
 * Builds the final result of one PPM map-reduce stage by pulling every reducer output record into
 * a result object that ResultFactory picks for the job type, then finishing it when it supports
 * that. getFinalizerResult reads the field that mergeReducerResults sets, so the merge must run
 * first.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;

import org.apache.log4j.Logger;

public class PPMFinalizer implements Finalizer {
    
    private static final Logger log = 
        Logger.getLogger(PPMFinalizer.class);    
    private PPMFinalizerResult finalizerResult;  
    private MapReduceJob mrJob;

    public PPMFinalizer(MapReduceJob mrJob) {
        this.mrJob = mrJob;
    }    
    
    @Override
    public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {

    }

    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        
        RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResults);

        // A new result is created on each call, so calling again discards whatever an earlier
        // merge built.
        this.finalizerResult = ResultFactory.generateFinalizerResult(mrJob);
        
        while(newIterator.hasNext()) {
            finalizerResult.mergeResult (newIterator.next());
        }

        // finish runs once, after the last record, and only for results that implement Finishable;
        // any other result is used exactly as merged.
        if (finalizerResult instanceof Finishable) {
                ((Finishable)finalizerResult).finish();
            }
        
    }

    @Override
    public ACSerializable getFinalizerResult() {

        // Hands back the serializable payload held by the merged result rather than the result
        // object itself.
        return this.finalizerResult.getFinalizerResult();
    }

}
