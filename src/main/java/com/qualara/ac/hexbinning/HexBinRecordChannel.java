/*
 * Wraps an input record channel so that its records come out with two hex-bin id fields added at
 * the end. The output data model is computed once at construction from the input channel's model
 * through HexBinConfig.augmentDataModel. Each getRecordIterator call opens a new input iterator
 * and wraps it in a HexBinRecordIterator with the same config and model.
 */
package com.qualara.ac.hexbinning;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

public class HexBinRecordChannel implements RecordChannel {

    private RecordChannel inputChannel;
    private HexBinConfig hexBinConfig;
    private DataModel outputDataModel;


    public HexBinRecordChannel(RecordChannel inputData, HexBinConfig hexBinConfig) {
        this.inputChannel = inputData;
        // The input channel's model is read here, once, and a null model leaves the output model
        // null.
        prepareOutputDataModel(inputData.getDataModel(), hexBinConfig);
    }

    private void prepareOutputDataModel(DataModel inModel, HexBinConfig hexBinConfig) {

        this.hexBinConfig = hexBinConfig;
        this.outputDataModel = hexBinConfig.augmentDataModel(inModel);        
    }

    @Override
    public String getName() {
        return "hexBinRecordChannel";
    }

    @Override
    public RecordIterator getRecordIterator() {
        return new HexBinRecordIterator(inputChannel.getRecordIterator(), hexBinConfig, outputDataModel);
    }

    @Override
    public DataModel getDataModel() {
        return outputDataModel;
    }

}
