/*
 * Wraps a result object from StemdpMapReduceFactory in the Mapper contract. initMapper creates the
 * result for the job and initializes it, processRecords feeds each record into it, and
 * getMapperResults wraps it under one fixed key. initMapper must run before the other two methods,
 * because mapResult is null until then. With the one-argument constructor the factory is given a
 * null data model.
 */
package com.qualara.ac.stemdp.stemdp.mapreduce;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.RawRecordUpdatableResult;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.Map;

public class StemdpMapper implements Mapper {

    private MapReduceJob mrJob;
    /**
     * Every mapper result is published under this constant key "1".
     */
    private String key = "1";
    private DataModel dataModel;
    private RawRecordUpdatableResult mapResult;

    public StemdpMapper(MapReduceJob mrJob) {
        this.mrJob = mrJob;
    }

    public StemdpMapper(DataModel dataModel, MapReduceJob mrJob) {
        this.dataModel = dataModel;
        this.mrJob = mrJob;
    }

    @Override
    public Map<String, ACSerializable> getMapperResults() {
        // The same accumulated result object is returned however many times this is called.
        return ACMapReduceUtils.createResults(key, mapResult);
    }

    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        StemdpMapReduceFactory factory = new StemdpMapReduceFactory();
        factory.setDataModel(dataModel);
        // The job's enum name selects which result type the factory builds.
        this.mapResult = factory.createMRResult(mrJob.toString());
        this.mapResult.init(parameters, varList, sharedData);
    }

    @Override
    public void processRecords(RecordIterator recordIterator) {
        // Records are added to the existing result, and nothing is reset between calls, so several
        // iterators can be fed into one result.
        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            mapResult.updateForRecord(record);
        }
    }
}
