/*
 * Exposes the input channel's records with bin fields appended. The output data model is computed
 * once, in the constructor, through augmentDataModel. Each getRecordIterator call wraps a fresh
 * iterator of the input channel together with the bin requests and that model.
 */
package com.qualara.ac.binning.assignment;

import com.qualara.ac.binning.BinRequestCollection;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

/**
 * This channel is responsible for the actual binning of the fields.
 */
class BinAssignmentRecordChannel implements RecordChannel {
    
    private BinRequestCollection binRequestCollection;
    private DataModel outputDataModel;
    
    private RecordChannel inputChannel;

    public BinAssignmentRecordChannel( RecordChannel inputData, BinRequestCollection binRequestCollection ) {
        this.inputChannel = inputData;
        // The model is built eagerly, so a failure in augmentDataModel surfaces when the component
        // creates the channel rather than during iteration.
        prepareOutputDataModel( inputData.getDataModel(), binRequestCollection );
    }
    
    private void prepareOutputDataModel( DataModel inModel, BinRequestCollection binRequestCollection){

        this.binRequestCollection = binRequestCollection;
        outputDataModel = binRequestCollection.augmentDataModel( inModel);
        
    }
    @Override
    public String getName() {
        return "binAssignmentRecordChannel";
    }

    @Override
    public RecordIterator getRecordIterator() {
        // Every call returns a new iterator with its own empty plan cache, so separate passes over
        // the data do not share plans.
        return new BinAssignmentRecordIterator(this.inputChannel.getRecordIterator(), this.binRequestCollection, getDataModel());
    }

    @Override
    public DataModel getDataModel() {
        return outputDataModel;
    }
}
