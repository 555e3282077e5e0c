/*
 * Plans a data-parallel scoring job whose map stream runs score_data_parallel_mapper and whose
 * reduce stream runs score_reducer, both in module tsc, each fed the same container channel under
 * id "0". The target fields are split into groups keyed by reducer id strings "0", "1" and so on.
 * The grouping is computed once, lazily, from the job's reduce capacity and the settings' model
 * limit. The same map, together with the input var list, is sent as shared data to both mappers
 * and reducers. setProperties should run before the first shared-data call, because the grouping
 * reads maxReduceCapacity and is cached once built.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DataParallePlan
        implements
            DataParallelPlan,
            JobDimension,
            MapperSharedData,
            ReducerSharedData,
            JobAware {

    private static Logger log = Logger.getLogger(DataParallePlan.class);

    private final MutableParameters parameters;
    private TSScoreSettings settings = null;
    private final ContainerChannel containerChannel;
    private ContainerParser conParser = null;

    private List<FieldID> targetFieldList = null;
    /**
     * Null until getSharedKeyTargetsInfo builds it; after that it is reused unchanged by both
     * shared-data methods.
     */
    private Map<String, List<String>> keyTargetsInfo = null;

    /**
     * Capacities default to 1 until setProperties reads them from the job properties.
     */
    private int maxMapCapacity = 1;
    private int maxReduceCapacity = 1;
    /**
     * The default of 500 is replaced in the constructor by the settings' reduce maximum of models;
     * it caps the group size.
     */
    private int maxReduceAbility = 500;
    private VarList inputVarList = null;

    public DataParallePlan(MutableParameters parameters, TSScoreSettings settings, ContainerChannel containerChannel,
            List<FieldID> targetFieldList, VarList inputVarList, ContainerParser conParser) {
        this.parameters = parameters;
        this.settings = settings;
        this.containerChannel = containerChannel;
        this.targetFieldList = targetFieldList;
        this.inputVarList = inputVarList;
        this.conParser = conParser;
        this.maxReduceAbility = settings.getReduceMaxModels();

    }

    @Override
    public ExecutionStream getMapStream() {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        // A single mapper component with stream id "0", fed from "application", whose input
        // container is the plan's container channel.
        builder.setComponents(new Components(new StreamComponent() {
            {
                id = "0";
                componentId = "score_data_parallel_mapper";
                moduleId = "tsc";
                parameters = DataParallePlan.this.parameters;
            }
        }));
        builder.setDataConnections(new DataConnections()
                .connect("0", "application"));
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                mapId("0", DataParallePlan.this.containerChannel);
            }
        };
        builder.setApplicationInputContainers(contMap);
        // The map stream gets containers only, with no application record data.
        builder.setApplicationInputData(null);
        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream() {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        // The reduce stream uses stream id "0" with score_reducer and maps the same container
        // channel, which gives ScoreReducerComponent its containers.
        builder.setComponents(createReducerComponents());
        builder.setDataConnections(createReduceDataConnections());
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                mapId("0", DataParallePlan.this.containerChannel);
            }
        };
        builder.setApplicationInputContainers(contMap);
        return builder.build();
    }

    private Components createReducerComponents() {
        return new Components(ComponentUtils.createStreamComponent(
                "0",
                "score_reducer",
                "tsc", parameters));
    }

    private DataConnections createReduceDataConnections() {
        DataConnections connections = new DataConnections();
        connections = connections.connect("0", "application");
        return connections;
    }

    @Override
    public void setProperties(final Properties props) {
        if (log.isDebugEnabled()) {
            log.debug("JobAware properties: " + props);
        }
        ACJobAware jobAware = new ACJobAware(props);
        maxMapCapacity = jobAware.getMaxMapCapacity();
        maxReduceCapacity = jobAware.getMaxReduceCapacity();

    }

    /**
     * Both hints are null, so this plan suggests no mapper or reducer count.
     */
    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        return null;
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // Called for its side effect of filling keyTargetsInfo; its return value is not needed
        // here.
        if (keyTargetsInfo == null) {
            getSharedKeyTargetsInfo();
        }
        // This channel name is the one ScoreReducerComponent.setInputData looks for.
        return ScoreUtils.generateSharedData("DataParallelReduceSharedData",
                new ScoreSharedData(keyTargetsInfo, inputVarList));
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        return new ComponentId() {

            @Override
            public String getModuleId() {
                return "tsc";
            }

            @Override
            public String getComponentId() {
                return "score_reducer";
            }
        };
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        if (keyTargetsInfo == null) {
            getSharedKeyTargetsInfo();
        }
        return ScoreUtils.generateSharedData("DataParallelMapSharedData",
                new ScoreSharedData(keyTargetsInfo, inputVarList));

    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {

            @Override
            public String getModuleId() {
                return "tsc";
            }

            @Override
            public String getComponentId() {
                return "score_data_parallel_mapper";
            }
        };
    }

    private Map<String, List<String>> getSharedKeyTargetsInfo() {
        if (keyTargetsInfo == null) {
            keyTargetsInfo = new HashMap<String, List<String>>();

            // Group size: with capacity 1 all targets form one group; otherwise it is
            // size/capacity minus 1, so 10 targets and capacity 3 give 10/3 - 1 = 2. Either way
            // the result is capped at maxReduceAbility.
            int entriesOfEachMapper = 0;
            if (maxReduceCapacity == 1) {
                entriesOfEachMapper = targetFieldList.size() / maxReduceCapacity;
            } else {
                entriesOfEachMapper = (targetFieldList.size() / maxReduceCapacity) - 1;
            }
            if (entriesOfEachMapper > maxReduceAbility) {
                entriesOfEachMapper = maxReduceAbility;
            }

            // num counts entries in the current group. At 0, a new list is registered under the
            // next reducer id. With group size 2, targets a, b, c give {"0":[a,b], "1":[c]}. A
            // size of 0 or below, as with 5 targets and capacity 4 (5/4 - 1 = 0), meets num >=
            // size after every increment, so each target gets its own group.
            int num = 0;
            List<String> targetList = null;
            int reducerID = 0;
            // When tsIndex lies below 0 or above numOfTimePoints, this branch also reads the
            // container's predictor ARIMA target list; the grouping follows the same rule as the
            // else branch.
            if (settings.getTsIndex() < 0 || settings.getTsIndex() > settings.getNumOfTimePoints()) {
                List<String> predictorArimaTargetList = conParser.getPredictorArimaModelTargetList();
                List<String> faildTargetList = new ArrayList<String>();

                for (FieldID name : targetFieldList) {
                    String strTarget = name.toString();
                    if (predictorArimaTargetList.contains(strTarget)) {
                    }

                    if (num == 0) {
                        targetList = new ArrayList<String>();
                        keyTargetsInfo.put(Integer.toString(reducerID), targetList);
                        reducerID++;
                    }
                    num++;
                    if (num >= entriesOfEachMapper) {
                        targetList.add(strTarget);
                        num = 0;
                    } else {
                        targetList.add(strTarget);
                    }
                }

                // When the failed list is as long as the target list, the data is invalid. An
                // empty target list also meets this test, since 0 equals 0, and throws.
                if (faildTargetList.size() == targetFieldList.size()) {
                    throw new ACException(Messages.INVALID_DATA);
                }

                ACMessageService msg = this.settings.getMessageService();
                // A warning with the failed targets is sent only when a message service is
                // present and at least one target failed. The log line is written only in that
                // case too.
                if (msg != null && !faildTargetList.isEmpty()) {
                    msg.sendWarningMessage(Messages.MULTIVATE_ARIMA_SCORE_FAILED, faildTargetList);

                    log.warn("warning:" + Messages.MULTIVATE_ARIMA_SCORE_FAILED);
                }

            } else {
                // For an in-range tsIndex the targets are grouped with the same counter rule and
                // no failure checks.
                for (FieldID name : targetFieldList) {
                    if (num == 0) {
                        targetList = new ArrayList<String>();
                        keyTargetsInfo.put(Integer.toString(reducerID), targetList);
                        reducerID++;
                    }
                    num++;
                    if (num >= entriesOfEachMapper) {
                        targetList.add(name.toString());
                        num = 0;
                    } else {
                        targetList.add(name.toString());
                    }
                }
            }
        }
        return keyTargetsInfo;
    }

}
