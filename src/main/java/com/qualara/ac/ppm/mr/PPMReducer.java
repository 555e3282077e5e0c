/*
 * Reduces one PPM stage. On each merge call it creates a job-specific result, initializes it with
 * the parameters and shared data saved by initReducer, merges every mapper record, and finishes
 * the result if it is Finishable. getReduceResults then exposes that result under the single key
 * "PPM_ReducerResults". It reads what the latest merge built, so mergeMapperResults must run
 * first.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PPMReducer implements Reducer {

    protected final Logger log = Logger.getLogger(PPMReducer.class);
    
    private Parameters parameters;
    private DataInput sharedData;
    private MapReduceJob mrJob;
    private PPMReduceResult mrResult;
    
    public PPMReducer(MapReduceJob mrJob) {
        this.mrJob = mrJob;
    }    
    
    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {

        // The variable list is not kept; only parameters and shared data reach the result.
        this.parameters = parameters;
        this.sharedData = sharedData;

    }
    
    @Override
    public void mergeMapperResults(RecordIterator iterator) {

        // A fresh result per call replaces any result an earlier call built.
        mrResult = ResultFactory.generateReduceResult(mrJob);

        // init runs before any record is merged, so the result already has the parameters and
        // shared data while merging.
        mrResult.init(parameters, sharedData);
        
        while (iterator.hasNext()) {

            Record rec = iterator.next();
            mrResult.mergeResult(rec);
        }
        
        // finish runs once, after the last record has been merged.
        if (mrResult instanceof Finishable) {
            ((Finishable)mrResult).finish();
        }           

    }
    
    @Override
    public Map<String, ACSerializable> getReduceResults() {        
        // A new map is built on every call and holds exactly one entry.
        Map<String, ACSerializable> result = new HashMap<>();
        result.put("PPM_ReducerResults", mrResult.getReduceResult());
        return result;
    }
}
