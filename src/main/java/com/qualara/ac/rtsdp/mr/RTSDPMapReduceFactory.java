/*
 * Creates the pieces of the RTSDP map-reduce job: an execution plan for the transpose job, and the
 * output channels of the map and reduce steps. Both step methods follow the same path. They get a
 * variable list, parse and validate a fresh RTSDPSettings from the parameters, and wrap a record
 * iterator over the input records in an anonymous RecordChannel returned as a Traversable. The map
 * side derives the variable list from the input, while the reduce side reads it back from the
 * shared data channel.
 */
package com.qualara.ac.rtsdp.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.settings.MRJobType;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.ac.rtsdp.transposition.MapOutputRecordIterator;
import com.qualara.ac.rtsdp.transposition.RedOutputRecordIterator;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

/**
 * Builds the plan of the RTSDP job and the outputs of its map and reduce components. The reducers
 * get the variables of the input records as their shared data.
 */
public class RTSDPMapReduceFactory
{
    public static ExecutionPlan createExecutionPlan(MRJobType jobType, MutableParameters parameters,
                    RTSDPSettings settings, VarList varList, ACSerializable mapSharedData,
                    ACSerializable redSharedData, ContainerChannel inputContainer)
    {
        if (jobType == MRJobType.TRANSPOSE) {
            return new TranspositionMRPlan(parameters, settings, varList, mapSharedData, redSharedData,
                            inputContainer);
        }
        // Any job type other than TRANSPOSE, UNKNOWN included, gets no plan, so callers receive
        // null for it.
        return null;
    }

    public static Traversable<? extends RecordChannel> createMapOutput(RecordChannel inputChannel,
                    RecordChannel sharedDataChannel, ContainerChannel inputContainer, MutableParameters parameters)
    {
        // The map side builds the variable list from the data model of the input records and the
        // parameters, because its input still has the original variables.
        VarList varList = VarListHelper.createVarList(inputChannel.getDataModel(), parameters);
        RTSDPSettings settings = settings(parameters, varList, inputContainer);
        RecordIterator it = new MapOutputRecordIterator(inputChannel.getRecordIterator(), settings, varList);
        return AFUtils.toTraversable(channel("mapOutputRecordChannel",
                        RTSDPUtils.createMapOutputDataModel(settings, varList), it));
    }

    public static Traversable<? extends RecordChannel> createReduceOutput(RecordChannel inputChannel,
                    RecordChannel sharedDataChannel, ContainerChannel inputContainer, MutableParameters parameters)
    {
        // The reduce side reads the variable list serialized into its shared data channel instead
        // of rebuilding it, since its input records carry the map output layout rather than the
        // original variables.
        VarList varList = ComponentUtils.readObject(VarList.class, sharedDataChannel);
        RTSDPSettings settings = settings(parameters, varList, inputContainer);
        // The channel's data model comes from the same settings and variable list, so the records
        // the iterator yields must follow the createOutputDataModel layout.
        RecordIterator it = new RedOutputRecordIterator(inputChannel.getRecordIterator(), settings, varList);
        return AFUtils.toTraversable(channel("rtsdpOutputRecordChannel",
                        RTSDPUtils.createOutputDataModel(settings, varList), it));
    }

    /**
     * Each call builds and validates its own settings object, so the map and reduce steps check
     * the same parameters independently against their variable list and container.
     */
    private static RTSDPSettings settings(MutableParameters parameters, VarList varList,
                    ContainerChannel inputContainer)
    {
        RTSDPSettings settings = new RTSDPSettings();
        settings.parseAndValidateParams(parameters, varList, RTSDPUtils.createContainer(inputContainer));
        return settings;
    }

    /**
     * The channel hands back the one iterator it was given on every getRecordIterator call, so all
     * readers share that iterator's position.
     */
    private static RecordChannel channel(final String name, final DataModel dataModel, final RecordIterator it)
    {
        return new RecordChannel() {
            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public RecordIterator getRecordIterator()
            {
                return it;
            }

            @Override
            public DataModel getDataModel()
            {
                return dataModel;
            }
        };
    }
}
