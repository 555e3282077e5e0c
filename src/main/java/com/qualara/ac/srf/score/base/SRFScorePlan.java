/*
 * Describes how the distributed random forest scoring job is split between mappers and a reducer.
 * The constructor derives the mapper count from the number of segments, at nTreesPerMapper
 * segments per mapper. getMapperInstructions gives each mapper a start index and a count that
 * together cover every segment exactly once. The map stream runs the score mapper on the model
 * container. The reduce stream runs SRFScoreReducerComponent on the same container and passes it
 * the input data model through a named record channel. A single reducer is requested, which lets
 * that component merge every partial result for a record in one place.
 */
package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.srf.score.SRFScoreConstants;
import com.qualara.ac.srf.score.SRFScoreReducerComponent;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class SRFScorePlan implements TaskParallelPlan, MapperSharedData, JobDimension, JobAware, MappersShareDataSource, ReducerSharedData
{
    protected ScoreSettings setting;
    protected Parameters parameters;

    protected int nSegment;
    protected List<SRFScoreInstruction> instructions;
    protected DataModel dataModel;
    protected ContainerChannel containerChannel;
    protected int nMappers = 0;
    /**
     * Static, so it is shared by every plan instance; changing it alters the mapper count and
     * ranges of all plans.
     */
    protected static int nTreesPerMapper = 5;

    public SRFScorePlan(DataModel dataModel, Parameters parameters, ScoreSettings setting,
            int nSeg, ContainerChannel containerChannel)
    {
        this.dataModel = dataModel;
        this.parameters = parameters;
        this.setting = setting;
        this.nSegment = nSeg;

        this.containerChannel = containerChannel;
        // Rounds up so a partial group still gets a mapper: 12 segments give ceil(12 / 5.0) = 3
        // mappers, while 0 segments give 0 mappers and no instructions.
        nMappers = (int) Math.ceil(nSegment * 1.0 / nTreesPerMapper);
    }

    @Override
    public ExecutionStream getMapStream()
    {
        Components components = new Components(new StreamComponent()
        {
            {
                id = "0";
                moduleId = SRFScoreConstants.SCORE_MODULE_ID;
                componentId = SRFScoreConstants.SCORE_MAPPER_COMPONENT_ID;
                parameters = SRFScorePlan.this.parameters;
            }
        });

        DataConnections dataConnection = new DataConnections();
        // The mapper component is wired to the application input under the same id used for its
        // container mapping below.
        dataConnection = dataConnection.connect("0", "application");

        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(components);
        builder.setDataConnections(dataConnection);

        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>()
        {
            {
                mapId("0", containerChannel);
            }
        };
        builder.setApplicationInputContainers(contMap);
        // Mappers receive no application record data here, only the model container.
        builder.setApplicationInputData(null);

        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream()
    {
        Components components = new Components(new StreamComponent()
        {
            {
                id = "0";
                moduleId = SRFScoreReducerComponent.getModelID();
                componentId = SRFScoreReducerComponent.getComponentID();
                parameters = SRFScorePlan.this.parameters;
            }
        });
        DataConnections dataConnection = new DataConnections();
        dataConnection = dataConnection.connect("0", "application");

        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(components);
        builder.setDataConnections(dataConnection);

        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>()
        {
            {
                mapId("0", containerChannel);
            }
        };
        builder.setApplicationInputContainers(contMap);
        // The channel name matches the one that SRFScoreReducerComponent.setInputData tests, which
        // is how the reducer tells the data model apart from map output.
        IdMapping<TraversableBuilder<RecordChannel>> reducerSharedData = new IdMapping<>("0",
                AFUtils.toTraversableBuilder(ComponentUtils.asRecordChannel(SRFScoreConstants.SCORE_REDUCER_SHAREDATA_CHANEL,
                        new SRFScoreReducerShareData(dataModel))));
        builder.setApplicationInputData(reducerSharedData);

        return builder.build();
    }

    @Override
    public void setProperties(Properties props)
    {
    }

    @Override
    public Integer getNumMappersHint()
    {
        return nMappers;
    }

    @Override
    public Integer getNumReducersHint()
    {
        // One reducer, so all partial results for a record reach the same component instance.
        return 1;
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData()
    {
        SRFScoreSharedData data = new SRFScoreSharedData();
        return SRFUtility.generateSharedData("mapSharedDataChannel", data);
    }

    @Override
    public ComponentId getMapperTargetComponent()
    {
        return new ComponentId()
        {
            @Override
            public String getModuleId()
            {
                return SRFScoreConstants.SCORE_MODULE_ID;
            }

            @Override
            public String getComponentId()
            {
                return SRFScoreConstants.SCORE_MAPPER_COMPONENT_ID;
            }
        };
    }

    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions()
    {
        // Rebuilt on each call. Every mapper except the last gets nTreesPerMapper segments, and
        // the last takes the remainder: with 12 segments the ranges are (0,5), (5,5) and (10,2).
        instructions = new ArrayList<>();
        int startIndex = 0;
        for (int i = 0; i < nMappers; ++i)
        {
            if (i < nMappers - 1)
            {
                instructions.add(new SRFScoreInstruction(startIndex, nTreesPerMapper));
                startIndex += nTreesPerMapper;
            }
            else if (i == nMappers - 1)
            {
                // The last mapper's count is nSegment minus the segments already assigned, so
                // uneven totals leave it with fewer segments.
                instructions.add(new SRFScoreInstruction(startIndex, nSegment - startIndex));
            }
        }
        return ComponentUtils.asInstructions("mapInstructions", instructions);
    }

    @Override
    public int getNumberOfTargets()
    {
        return 50;
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData()
    {
        SRFScoreReducerShareData data = new SRFScoreReducerShareData(dataModel);
        // Carries the same data model that getReduceStream passes as application input, but under
        // a different channel name.
        return SRFUtility.generateSharedData("redSharedDataChannel", data);
    }

    @Override
    public ComponentId getReducerTargetComponent()
    {
        return new ComponentId()
        {
            @Override
            public String getModuleId()
            {
                return SRFScoreReducerComponent.getModelID();
            }

            @Override
            public String getComponentId()
            {
                return SRFScoreReducerComponent.getComponentID();
            }
        };
    }

}
