/*
 * Drives a random-forest build as a series of distributed jobs and keeps the whole model state
 * between iterations. Each round, getExecutionPlan builds shared data through
 * generateMapSharedData and returns a plan. postAnalyze then folds the job results into the tree
 * lists and picks the next job type. The phases are PREPARE (a delegated descriptives job, used
 * only while the data model lacks usable statistics), then GETENV (merging factor counts), then
 * repeated SMARTTREEGROW or TREEGROW rounds. A tree moves from the trees stack to newReachedTrees
 * when it stops growing, and into inModelTrees once an evaluation accepts it. setDataModel must
 * run before init, because init reads the data model and the StatsInfo that setDataModel creates.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.ac.acxml.CatUniStat;
import com.qualara.ac.acxml.CatUniStats;
import com.qualara.ac.acxml.ContUniStats;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.MapReduceJob;
import com.qualara.ac.srf.base.SRFInfo;
import com.qualara.ac.srf.base.SRFMessageService;
import com.qualara.ac.srf.base.SRFModelManager;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.extractstats.StatsInfo;
import com.qualara.ac.srf.i18n.Messages;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.env.GetEnvMapperResult;
import com.qualara.ac.srf.mr.env.GetEnvPlan;
import com.qualara.ac.srf.mr.env.GetEnvSharedData;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowPlan;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowReducerResult;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowMapperResult;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowPlan;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowSharedData;
import com.qualara.ac.srf.output.OutputStat;
import com.qualara.ac.srf.output.SRFOutputUtils;
import com.qualara.ac.srf.output.SRFPMMLExporter;
import com.qualara.ac.srf.output.SRFStatXMLExporter;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.sampling.MCRNGUCongruential;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.componenttype.NoPiggyback;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public class SRFIterativeExecutionDirector implements IterativeExecutionDirector, ContainerProducerDirector,DataModelConsumer, ContainerConsumerDirector, NoPiggyback {
    private static final Logger log = Logger.getLogger(SRFIterativeExecutionDirector.class);
    /**
     * Mutable copy of the incoming parameters. It is rewritten when fields are filtered, when
     * weighted sampling is switched off and when the in-memory size is computed, and each plan
     * receives the current job type through it.
     */
    private MutableParameters parameters = null;
    private DirectorContext context = null;
    private DataModel dataModel = null;
    private VarList varList = null;
    /**
     * Lifecycle: Loaded until init succeeds, Initialized while jobs run, and Finished once
     * postAnalyze finds nothing left to grow or evaluate. postAnalyze rejects any call that is not
     * in the Initialized state.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private SRFSettings settings = null;
    /**
     * Rebuilt on every getExecutionPlan call before the plan is created. It stays null for
     * PREPARE, whose branch in generateMapSharedData only updates settings.
     */
    private ACSerializable mapperSharedData = null;
    /**
     * Current phase. It starts at PREPARE, moves to GETENV in UpdateJobType once statistics exist,
     * and is set to SMARTTREEGROW or TREEGROW after GETENV.
     */
    private MapReduceJob jobType = MapReduceJob.UNKNOWN;
    /**
     * Set after an accepted stepwise evaluation. It lets getContainerChannel export before the
     * build is Finished, and it marks DATA results as intermediate. finished() resets it.
     */
    private boolean isIntermediate = false;
    private StatsInfo statsInfo;
    /* is descriptive statistics is needed and available */
    private boolean isStatisticsAvailable = false;
    /**
     * Output channel of the descriptives job, or a non-empty channel given to setContainers. It is
     * the fallback statistics source when the data model's statistics are invalid.
     */
    private ContainerChannel inputContainer = null;
    /* input container for Stepwise in Mapper */
    private List<ReadableContainer> mapperInputContainers = null;
    /**
     * Containers exported by getContainerChannel. They accumulate until finished() clears them
     * after an intermediate export.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    private List<ReadableContainer> descriptiveOutputContainers = new ArrayList<ReadableContainer>();
    /**
     * Shared warning channel. init wires it to the framework's message service through the same
     * singleton.
     */
    private SRFMessageService warningServ = SRFMessageService.getIntance();
    private SRFModelManager manager = null;
    /**
     * Trees still to be grown. init pushes them in id order, and TREEGROW post-analysis pushes
     * them back in ascending id order, so the highest id is popped first.
     */
    private Stack<RFTree> trees = new Stack<RFTree>();
    /**
     * Trees accepted into the model. manager.setModels receives this list after each accepted
     * evaluation.
     */
    private List<RFTree> inModelTrees = new ArrayList<RFTree>();
    /**
     * Trees that have stopped growing and wait for an evaluation round. Each merge path re-sorts
     * the list by ascending id, so index i lines up with the i-th accuracy value in the stop
     * rule's list.
     */
    private List<RFTree> newReachedTrees = new ArrayList<RFTree>();
    private DataInformation dataInfo;
    /**
     * Cap on the total frontier nodes in one TREEGROW batch. It is taken from settings in init and
     * then replaced by the memory-based value in the PREPARE branch of generateMapSharedData.
     */
    private long maxAllowNodesInMapper = 1000;
    /**
     * Passed only to GetEnvPlan.
     */
    private int taskParallelThreshold = 128;

    /**
     * Evaluation results kept during normal tree growth. On a stop, only the results before the
     * accepted index are pushed.
     */
    private Stack<MEResult> evaluationResults = new Stack<MEResult>();
    /**
     * Accuracy stop rule kept across rounds. After acceptStop returns true, getAccTreeIndex gives
     * the number of evaluated trees to keep.
     */
    private StopRule stopRule = new StopRule();
    /**
     * Trees in the current TREEGROW batch, keyed by tree id. generateMapSharedData rebuilds it,
     * and postAnalyseNormalTreeGrow uses it to match grown nodes.
     */
    private Map<Integer, RFTree> inProcessTrees;

    /**
     * Never appended to in this class. It is handed to GetEnvPlan and NormalTreeGrowPlan, and
     * after GETENV it is read to choose the grow mode.
     */
    private List<Integer> maxReducerCap = new ArrayList<Integer>();
    /**
     * Estimated data size in bytes, set only by needTaskParallel and passed to SmartTreeGrowPlan.
     */
    private long totalByte = 0;
    /**
     * Set as a side effect of maxMemoryForOneNodeStatistics: the number of target categories, or 1
     * for a continuous target.
     */
    private int targetCatNum = 0;
    /**
     * Largest bin count over the inputs, also set by maxMemoryForOneNodeStatistics.
     */
    private int maxBins = 0;
    /**
     * Becomes true once the stop rule fires. Later evaluations then skip the stop check, and their
     * result is recorded as the in-model one.
     */
    private boolean meOnlyJob = false;
    /**
     * Running merge of the factor counts from all GETENV mapper results. It is stored into the
     * shared info when that job ends.
     */
    private FactorCounts finalfactorcounts=new FactorCounts();

    // ===============
    // BaseDirector
    // ===============
    @Override
    public DirectorDescriptor getDescriptor() {
        log.debug("SRF director: Enter getDescriptor");
        // The descriptor carries the full list of supported parameters, so the framework can
        // validate what it passes to init.
        return new ACDirectorDescriptor("srf", "srf", "iterative director component of Scalable Random Forest", SRFSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        log.debug("SRF director: Enter init");
        // Copy the parameters so later edits (filtered fields, job type, in-memory size) do not
        // touch the caller's object.
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        SRFMessageService.getIntance().setMessageService(context.getMessageService());
        try {
            // Relies on dataModel having been set by setDataModel beforehand.
            varList = VarListHelper.createVarList(dataModel, this.parameters);
            log.debug("SRF director: createVarList successfully");
            jobType = MapReduceJob.PREPARE;
            settings = new SRFSettings(parameters, varList);
            this.taskParallelThreshold = settings.getTaskParallelThreshold();
            log.debug("SRF director: Parse settings successfully");
            manager = new SRFModelManager(settings, varList);

            manager.setJobType(MapReduceJob.PREPARE);
            SRFInfo info = new SRFInfo();
            // The shared info object collects counts, evaluation results and statistics for the
            // final exports.
            manager.setSharedInfo(info);
            /* check the statistics from data model */
            SRFStatisticsCollectionUtils.getStatisticsFromDataModel(statsInfo, dataModel, varList, settings);
            /* update inputFields, when statistics is invalid */
            checkStatisticsAndUpdateParameters(false);
            // init trees
            MCRNGUCongruential rand = new MCRNGUCongruential(settings.getRandomSeed());
            int totalTrees = settings.getNumberOfBaseModels();
            for (int i = 0; i < totalTrees; i++) {
                RFTreeNode root = new RFTreeNode();
                int treeID = i + 1;
                root.setNodeID(1);
                root.setTreeID(treeID);
                // Scales the draw into a long seed. For example, a draw of 0.123456789 gives
                // 12345678.9, which is floored to 12345678.
                Double seed = rand.nextDouble();
                seed = seed * 100000000;
                long rSeed = (long)Math.floor(seed);
                RFTree tree = new RFTree(treeID, rSeed, root);
                // Pushing trees in id order leaves tree N on top of the stack.
                trees.push(tree);
            }

            maxAllowNodesInMapper = settings.getNumberOfNodesToExpand();
            state = ACConstants.State.Initialized;
            jobType = MapReduceJob.PREPARE;

            log.debug("SRF director: Return Init");
        } catch (ACException e) {
            log.error("Error occurred:" + e);
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        /* update jobtype */
        UpdateJobType();
        log.debug("SRF director: Enter ExecutionPlan");
        log.debug("JobType:" + jobType.name());
        // The job type travels to the job in the parameters.
        this.parameters.setParameter(Parameter.makeStringParam("jobType", jobType.name()));
        if (settings.isDebug()) {
        }

        /* generate sharedData */
        mapperSharedData = generateMapSharedData();
        if (jobType == MapReduceJob.PREPARE) {
            // Hands the PREPARE round to the descriptives module and director. Its container
            // output returns to postAnalyze.
            return new DelegateExecutionPlan() {

                @Override
                public String getModuleId() {
                    return "descriptives";
                }

                @Override
                public String getDirectorId() {
                    return "descriptives";
                }

                @Override
                public Parameters getParameters() {
                    // Names the current input fields so descriptives are computed only for them.
                    List<String> inputs = new ArrayList<String>();
                    for (int input : settings.getInputFieldsIndexes()) {
                        inputs.add(varList.getVar(input).getName());
                    }

                    return SRFStatisticsCollectionUtils.generateDescriptiveParameters(parameters, inputs);
                }

                @Override
                public ContainerChannel getInputContainers() {
                    // Returning null gives the delegate no input containers from this director.
                    return null;
                }
            };

        } else {
            if (jobType == MapReduceJob.GETENV) {
                return new GetEnvPlan(parameters, mapperSharedData, maxReducerCap, this.taskParallelThreshold);            
            } else {
                if (jobType == MapReduceJob.SMARTTREEGROW) {
                    // With trees still growing and nothing waiting for evaluation, the plan gets
                    // no in-model or reached trees, so it only grows. Otherwise both lists go
                    // along for evaluation.
                    if (trees.size() > 0 && newReachedTrees.size() == 0) {
                        return new SmartTreeGrowPlan(parameters, mapperSharedData,trees,null,null,mapperInputContainers,
                                settings.isUseStopRuleForAccuracryTag(),settings.isStepwise(),settings.getStepSize(),
                                settings.getNumberOfBaseModels(),totalByte);
                    } else {
                        return new SmartTreeGrowPlan(parameters, mapperSharedData,trees,inModelTrees,newReachedTrees,mapperInputContainers,
                                settings.isUseStopRuleForAccuracryTag(),settings.isStepwise(),settings.getStepSize(),
                                settings.getNumberOfBaseModels(),totalByte);
                    }                    
                }
                else {
                    if (jobType == MapReduceJob.TREEGROW) {
                        return new NormalTreeGrowPlan(parameters, (NormalTreeGrowSharedData) mapperSharedData,maxReducerCap,mapperInputContainers);
                    }
                    else{
                        // Any job type other than the four handled ones gets no plan.
                        return null;
                    }
                }
            }
        }             
    }
    
    /* move from PREPARE to GETENV once the statistics are available */
    private void UpdateJobType(){
        if (jobType.equals(MapReduceJob.PREPARE)) {
            if (isStatisticsAvailable) {
                this.jobType = MapReduceJob.GETENV;
            }
        }
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        log.debug("SRF director: Enter postAnalyze");
        if (this.settings.isRecordTime()) {
            log.debug("SRF director: Enter postAnalyze");
        }
        // Also rejects calls made after the build is Finished, not only calls made before init.
        if (state != ACConstants.State.Initialized) {
            log.error("state != Initialized");
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        Iterator<DirectorExecutionResults.Result> it = results.iterator();
        int resultCount = 0;
        // Smart growth returns containers that the next plan reads, so the list must exist before
        // they are appended.
        if (this.mapperInputContainers==null && jobType.equals(MapReduceJob.SMARTTREEGROW)){
            this.mapperInputContainers=new ArrayList<ReadableContainer>();
        }
        // Trees that smart growth reports as finished during this call. They are merged into
        // newReachedTrees after all results are read.
        List<RFTree> nFinishTrees = new ArrayList<RFTree>();
        while (it.hasNext()) {
            DirectorExecutionResults.Result result = it.next();
            log.debug("SRF director: ResultType:" + result.getType().name());
            if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                // deSerialize redResult
                RecordChannel recordChannel = result.asRecordChannel();
                RecordIterator reducerResIter = recordChannel.getRecordIterator();
                                
                // Only the counts from the grow jobs decide termination below. PREPARE counts its
                // results, and the GETENV return value is not used.
                switch (jobType) {
                    case PREPARE:
                        resultCount++;
                        break;
                    case SMARTTREEGROW:
                        resultCount+=postAnalyseSmartTreeGrow(reducerResIter,nFinishTrees);
                        break;
                    case TREEGROW:
                        resultCount+=postAnalyseNormalTreeGrow(reducerResIter);
                        break;
                    case GETENV:
                        postAnalyseGetEnv(reducerResIter);
                        break;
                }

                // Flags this DATA result as an intermediate output of a stepwise build.
                if (isIntermediate) {
                    result.setIntermediateResult(true);
                }
            } else {
                if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
                    ContainerIterator reducerResIter = result.asContainerChannel().getContainerIterator();
                    // Descriptives output is kept whole and becomes the statistics input container
                    // below.
                    if(jobType.equals(MapReduceJob.PREPARE) ){
                        while (reducerResIter.hasNext()) {
                            resultCount++;
                            descriptiveOutputContainers.add(reducerResIter.next());
                        }
                    }   
                    else{
                        if (jobType.equals(MapReduceJob.SMARTTREEGROW) ){
                            while (reducerResIter.hasNext()) {
                                ReadableContainer con=reducerResIter.next();
                                if (con!=null){
                                    // Null containers are skipped. Containers are appended, so the
                                    // list grows over successive rounds.
                                    this.mapperInputContainers.add(con);
                                }                                
                            }
                        }
                    else{
                        if (jobType.equals(MapReduceJob.TREEGROW) ){
                            while (reducerResIter.hasNext()) {
                                if (this.mapperInputContainers==null){
                                    this.mapperInputContainers=new ArrayList<ReadableContainer>();
                                }
                                ReadableContainer con=reducerResIter.next();
                                if (con!=null){
                                    this.mapperInputContainers.add(con);
                                }                                
                            }
                        }
                    }
                    }
                }
            }
            log.debug("SRF director: deserialize redresult successfully");
        }
        // After GETENV, the merged counts become the shared factor table used by
        // getContainerChannel.
        if(jobType.equals(MapReduceJob.GETENV)){
        	this.manager.getSharedInfo().setFactorCounts(finalfactorcounts);
        }

        // merge trees
        if (nFinishTrees.size() > 0) {
            newReachedTrees.addAll(nFinishTrees);
            // Keeps reached trees in id order so they line up with the evaluation accuracy list.
            SortWithID(newReachedTrees);
        }

        /* shift state when necessary */
        switch (jobType) {
            case PREPARE:
                this.inputContainer = SRFOutputUtils.getContainerChannel(this.descriptiveOutputContainers);
                // With true, statistics that are still invalid after reading the descriptives
                // containers throw. On success isStatisticsAvailable becomes true, and the next
                // plan becomes GETENV.
                checkStatisticsAndUpdateParameters(true);
                break;
            case SMARTTREEGROW:                
                // Growth continues while any tree remains to grow or to evaluate. Once both lists
                // are empty, the build is Finished.
                if (trees.size() > 0 || newReachedTrees.size() > 0) {
                    jobType = MapReduceJob.SMARTTREEGROW;
                }
                else{                    
                    log.debug("State: Finished");
                    state = ACConstants.State.Finished;
                }
                // A round that produced neither evaluations nor trees also ends the build.
                if (resultCount == 0) {
                    state = ACConstants.State.Finished;
                }
                break;
            case TREEGROW:
                if (trees.size() > 0 || newReachedTrees.size() > 0) {
                    jobType = MapReduceJob.TREEGROW;
                }
                else{
                    state = ACConstants.State.Finished;
                }
                // Same rule as smart growth: a round with no evaluations and no grown nodes ends
                // the build.
                if (resultCount == 0) {
                    state = ACConstants.State.Finished;
                }
                break;
            case GETENV:
                resultCount++;              
                // Parsed as (size is 4 and entry 3 is 1) or (size is not 4 and entry 1 is 1). For
                // example, [5,7,2,1] and [3,1] pick SMARTTREEGROW, while [3,2] picks TREEGROW. A
                // list whose size is not 4 needs at least two entries.
                if(this.maxReducerCap.size()==4 && this.maxReducerCap.get(3)==1 || (this.maxReducerCap.size()!=4 && this.maxReducerCap.get(1)==1)){
                    jobType = MapReduceJob.SMARTTREEGROW;
                    log.debug("SMARTTREEGROW");
                }
                else{
                    jobType = MapReduceJob.TREEGROW;
                    log.debug("TREEGROW"); 
                }               
                break;

        }
        if (settings.isDebug()||settings.isRecordTime()){
            log.debug("Tress count:"+trees.size()+" ;Finished trees count:"+(inModelTrees.size()+newReachedTrees.size()));
            log.debug("SRF director: End postAnalyze");
        }        
        log.debug("SRF director: End postAnalyze");
        return results;
    }

    


    @Override
    public void setDataModel(DataModel dataModel) {
        log.debug("SRF director:  Enter setDataModel");
        this.dataModel = dataModel;
        // A null model throws after the assignment, so the field is left null.
        if (this.dataModel == null) {
            log.error("Input datamodel object is null");
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        // Created only once, so a second setDataModel call keeps the statistics gathered so far.
        if (statsInfo == null) {
            statsInfo = new StatsInfo();
        }
        log.debug("SRF director:  Return setDataModel");
    }

    // ===============
    // ContainerProducerDirector
    // ===============

    @Override
    public ContainerChannel getContainerChannel() {
        log.debug("SRF director:  Enter getContainerChannel");
        if (this.settings.isRecordTime()) {
            log.debug("SRF director:  Enter getContainerChannel");
        }
        // Outside an intermediate step, nothing is exported until the build is Finished.
        if (!isIntermediate && state != ACConstants.State.Finished) {
            return null;
        }

        log.debug("SRF Finished. Trying to export statXML file.");
        // Requires dataInfo, which checkStatisticsAndUpdateParameters builds once statistics are
        // available.
        manager.getSharedInfo().setTotalCount(dataInfo.getTotalCase());
        manager.getSharedInfo().setTotalFrequencyCount(dataInfo.getTotalFreq());
        
        OutputStat outputStats = new OutputStat(manager.getSharedInfo(), manager.getModels());
        FactorCounts factorTable = manager.getSharedInfo().getFactorCounts();
        CatUniStats catUniStats = new CatUniStats();
        ContUniStats contUniStats = new ContUniStats();
        // Continuous statistics are exported only when the factor table holds covariate means.
        if (factorTable.getMeanCovarValues() != null) {
            contUniStats.setFieldMaximums(transfer(factorTable.getMaxCovarValues()));
            contUniStats.setFieldMinimums(transfer(factorTable.getMinCovarValues()));
            contUniStats.setFieldMeans(transfer(factorTable.getMeanCovarValues()));
            contUniStats.setFieldStdDevs(transfer(factorTable.getStdErrCovarValues()));
            contUniStats.setFieldNames(factorTable.getCovarDep(), varList);
        }
        if (factorTable.getFactors() != null) {
            for (int i = 0; i < factorTable.getFactors().length; i++) {
                int orgVarIndex = factorTable.getFactors()[i];
                // An entry of -1 has no original variable and is skipped. Index i also selects
                // that factor's category counts, so both lists must line up.
                if (orgVarIndex != -1) {           
                    Variable catVar = varList.getVar(orgVarIndex);
                    CatUniStat catUniStat = new CatUniStat(catVar.getName());
                    catUniStat.setCatValues(catUniStat.getOriginalCatValues(catVar.getEncoder()));
                    catUniStat.setCatValueNumbers(catUniStat.toArrayList(factorTable.getFactorCategCounts().get(i)));
                    catUniStat.setCatValuePercents(catUniStat.calcPercentsOfNumbers(factorTable.getFactorCategCounts().get(i)));
                    catUniStat.setCatValueWeightedNumbers(catUniStat.toArrayList(factorTable.getWFactorCategCounts().get(i)));
                    catUniStats.addCatUniStat(catUniStat);
                }
                
            }               
        }            
        Variable target = varList.getTarget();
        // A categorical target gets its own category table built from the dependent counts. A
        // continuous target adds nothing here.
        if (target.isCategorical()){
            CatUniStat catUniStat =new CatUniStat(target.getName());
            catUniStat.setCatValues(catUniStat.getOriginalCatValues(target.getEncoder()));
            catUniStat.setCatValueNumbers(catUniStat.toArrayList(factorTable.getDepCatCounts()));
            catUniStat.setCatValuePercents(catUniStat.calcPercentsOfNumbers(factorTable.getDepCatCounts()));
            catUniStat.setCatValueWeightedNumbers(catUniStat.toArrayList(factorTable.getDepCatWCounts()));
            catUniStats.addCatUniStat(catUniStat);              
        }
        outputStats.setCatUniStats(catUniStats);
        outputStats.setContUniStats(contUniStats);
        // Counts are held as doubles and truncated to long, so 12.7 becomes 12.
        outputStats.setWeightedValidRecords(new Double(factorTable.getTotalWCount()).longValue());
        outputStats.setUnweightedValidRecords( new Double (factorTable.getTotalCases()).longValue());
        
        final SRFStatXMLExporter exporter = new SRFStatXMLExporter(varList, settings, parameters, dataModel, outputStats,
                state == ACConstants.State.Finished);
        outputContainers.add(XMLHelper.writeStatXML2Container(context.getContainerService(), exporter));
        
        SRFPMMLExporter exporterPMML = new SRFPMMLExporter(outputStats, context.getApplicationInfo(), varList, settings);
        outputContainers.add(XMLHelper.writePMML2Container(context.getContainerService(), exporterPMML));

        log.debug("SRF director:  Return getContainerChannel");
        
        // Returns every export gathered so far, including those from earlier calls that finished()
        // has not cleared.
        return SRFOutputUtils.getContainerChannel(outputContainers);
    }
    
    /**
     * Boxes each value in order. An empty array gives an empty list.
     */
    private ArrayList<Double> transfer(double [] temp){
        ArrayList<Double> newarraylist= new ArrayList<Double>();
        for (int i=0;i<temp.length;i++){
            newarraylist.add(temp[i]);
        }
        return newarraylist;
    }
    // ===============
    // Iterative Execution Director
    // ===============

    @Override
    public boolean finished() {
        boolean ret = false;
        // True only in the Finished state.
        if (state==ACConstants.State.Finished){
            ret=true;
        }        
     // check IntermediateState
        if (isIntermediate) {
            // Clearing here means a later intermediate export does not carry the earlier files
            // along.
            this.isIntermediate = false;
            outputContainers.clear();
        }

        return ret;
    }

    @Override
    public int getNumIterationsHint() {
        // Rough iteration count: maximum depth times the number of trees. For example, depth 10
        // and 100 trees give 1000.
        return settings.getMaxTreeDepth() * settings.getNumberOfBaseModels();
    }

    @Override
    public void setContainers(ContainerChannel inputContainer) {
        if (inputContainer != null) {
            ContainerIterator iter = inputContainer.getContainerIterator();
            // A null or empty channel is ignored and any earlier channel is kept.
            if (iter!=null && iter.hasNext()){
                this.inputContainer = inputContainer;
            }            
        }
    }

    // ===================
    //
    // inner functions
    //
    // ===================
    /* check if statistics is available */
    private void checkStatisticsAndUpdateParameters(boolean isCheckingDescriptive) {

        List<String> inputFields = new ArrayList<String>();
        for (int index : settings.getInputFieldsIndexes()) {
            inputFields.add(varList.getVar(index).getName());
        }

        List<String> filteredVars = new ArrayList<String>();
        List<VarFilteredReason> reasons = new ArrayList<VarFilteredReason>();
        List<String> dateVars = new ArrayList<String>();
        // Date-time inputs are filtered with a DATE_TIME_VAR reason, placed at the same index in
        // both lists.
        dateVars.addAll(checkDateVar(inputFields));
        for (int i = 0; i < dateVars.size(); i++) {
            filteredVars.add(dateVars.get(i));
            reasons.add(VarFilteredReason.DATE_TIME_VAR);
        }
        // First attempt uses only the data model's statistics.
        boolean isSuccess = statsInfo.checkStatistics(inputFields, varList, settings, filteredVars, reasons, false, false);
        if (!isSuccess) {
            /* Statistics from data model is invalid */
            if (this.inputContainer == null) {
                // From init (false), missing statistics just postpone the check to the PREPARE
                // job. After descriptives (true), they are an error.
                if (isCheckingDescriptive) {
                    throw new ACException(Messages.DE_INVALID_STATISTICS_INFORMATION);
                } else {
                    return;
                }
            }
            // Reset to the date-time entries only, so entries added by the failed first attempt
            // are not reported twice.
            filteredVars.clear();
            reasons.clear();
            for (int i = 0; i < dateVars.size(); i++) {
                filteredVars.add(dateVars.get(i));
                reasons.add(VarFilteredReason.DATE_TIME_VAR);
            }
            // Second attempt reads the descriptives containers.
            statsInfo.setContainer(inputContainer);
            isSuccess = statsInfo.checkStatistics(inputFields, varList, settings, filteredVars, reasons, true, true);
            if (!isSuccess) {
                throw new ACException(Messages.DE_INVALID_STATISTICS_INFORMATION);
            }
        }
        // update parameter
        if (filteredVars.size() > 0) {
            // Filtering can rebuild varList and settings, so the steps below read the updated
            // settings.
            updateParameters(filteredVars, reasons);
        }
        
        Parameter param = parameters.getParameter("numberOfVariables");
        if (param != null) {
            IntParamValue intValue = (IntParamValue) param.getValue();
            // A value of 0 is replaced with the count that settings resolves.
            if (intValue.getValue() == 0) {
                int number = settings.getNumberOfVariables();
                parameters.removeParameter("numberOfVariables");
                parameters.setParameter(Parameter.makeIntParam("numberOfVariables",number));
            }
        }
        
        param = parameters.getParameter("selectVariablesByWeightedSampling");
        if (param != null) {
            BoolParamValue boolValue = (BoolParamValue)param.getValue();
            if (boolValue.getValue()) {
                Map<String, Double> intes = statsInfo.getAssociationInterestnessIndexes();
                boolean needChangeSetting = false;
                long count = 0;
                for (Map.Entry<String, Double> entry : intes.entrySet()) {
                    // Counts fields whose interestingness is missing or not positive, and stops
                    // once too few positive fields would remain. For example, with 10 indexes and
                    // numberOfVariables 8, a third such field leaves 10-3=7<8, which turns
                    // weighted sampling off.
                    if (entry.getValue() == null || entry.getValue() <= 0) {
                        count++;
                        if (intes.size() - count < settings.getNumberOfVariables()) {
                            needChangeSetting = true;
                            break;
                        }
                    }
                }
                
                if (needChangeSetting) {
                    closeWeightSampling();
                    warningServ.sendWarningMessage(Messages.INVALID_INTERESTINGNESS_VALUE);
                }
                
            }
            
        }
        
        // Only reached when statistics passed. This is the flag that moves the job type from
        // PREPARE to GETENV.
        this.isStatisticsAvailable = true;
        manager.getSharedInfo().setDEStatsInfo(statsInfo);
        // Parsed data information supplies the case totals and the shared data for later jobs.
        dataInfo = new DataInformation(statsInfo, varList, settings);
        dataInfo.parse();

    }

    /**
     * Returns the date-time fields among the given names, in input order.
     */
    private Collection<? extends String> checkDateVar(List<String> inputFields) {
        List<String> dateVars = new ArrayList<String>();
        for (String var : inputFields) {
            if (varList.getVar(var).isDateTime())
                dateVars.add(var);
        }
        return dateVars;
    }

    private void closeWeightSampling() {
        ParamParser parser = ParamParser.getParser(parameters);
        // Replaces the flag with false only when the parameter is present.
        if (parser.hasParam("selectVariablesByWeightedSampling")) {
            parameters.removeParameter("selectVariablesByWeightedSampling");
            parameters.setParameter(Parameter.makeBoolParam("selectVariablesByWeightedSampling", false));
        }
    }
    private void updateParameters(List<String> filteredVars, List<VarFilteredReason> reasons) {
        boolean isUpdate = false;

        ParamParser parser = ParamParser.getParser(parameters);
        List<String> inputFieldList = parser.getStringList("inputFieldList");

        // delete invalid inputFields
        Iterator<String> iter = inputFieldList.iterator();
        while (iter.hasNext()) {
            String inputField = iter.next();
            // Blank entries are dropped before matching.
            if (inputField.trim().isEmpty()) {
                iter.remove();
            }
        }
        // An empty list falls back to the input fields that settings currently resolves, so
        // filtering still has names to remove.
        if (inputFieldList.size() == 0) {
            List<Integer> inputs = settings.getInputFieldsIndexes();
            for (Integer i : inputs) {
                Variable v = varList.getVar(i);
                inputFieldList.add(v.getName());
            }
        }

        int index = 0;
        // index follows the position in filteredVars, so the warning reason matches the removed
        // field.
        for (String filter : filteredVars) {
            if (inputFieldList.contains(filter)) {
                inputFieldList.remove(filter);
                // Reasons are taken at the same position as the field in filteredVars.
                warningServ.sendWarningMessage(Messages.VAR_FILTERED, filter, reasons.get(index).toString());
                isUpdate = true;
            }
            index++;
        }
        if (isUpdate) {
            parameters.removeParameter("inputFieldList");
            StringParamValue[] paramIter = new StringParamValue[inputFieldList.size()];
            for (int i = 0; i < inputFieldList.size(); i++) {
                paramIter[i] = new StringParamValue(inputFieldList.get(i));
            }
            // Throws when filtering leaves no input field at all.
            if (paramIter.length == 0) {
                throw new ACException(Messages.SRF_NO_INVALID_INPUT);
            }
            parameters.setParameter(new Parameter("inputFieldList", new ListParamValue(paramIter)));
        }
        String frequencyWeightField = parser.getString("frequencyWeightField");
        // A filtered weight field drops that weight parameter and forces a rebuild.
        if (filteredVars.contains(frequencyWeightField)) {
            isUpdate = true;
            parameters.removeParameter("frequencyWeightField");
        }
        String regressionWeightField = parser.getString("regressionWeightField");
        if (filteredVars.contains(regressionWeightField)) {
            isUpdate = true;
            parameters.removeParameter("regressionWeightField");
        }

        // The new varList and settings are pushed to the manager so later jobs see the reduced
        // field set.
        if (isUpdate) {
            varList = VarListHelper.createVarList(dataModel, parameters);
            settings = new SRFSettings(parameters, varList);
            manager.setSettings(settings);
            manager.setVarList(varList);
        }

    }

    public StatsInfo getStatsInfo() {
        return statsInfo;
    }

    /**
     * Returns how many records carried evaluations or finished trees. Finished trees go into
     * nFinishTrees for the caller to merge.
     */
    private int postAnalyseSmartTreeGrow(RecordIterator iter,List<RFTree> nFinishTrees){
        int resultCount=0;
        boolean isStop=false;      
        
        while (iter.hasNext()){
            Record record = iter.next();
            DataVal val = record.getField(0);
            // Non-opaque records are skipped. Field 0 holds the serialized mapper result.
            if (DataVal.DataType.OPAQUE == val.getDataType()) {
                ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
                log.debug("Buffer size of shared data in mapper: " + byteBuff.array().length);
                ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                DataInput input = new DataInputStream(inStream);
                SmartTreeGrowMapperResult result = new SmartTreeGrowMapperResult();

                try {
                    result.readObject(input);
                    List<RFTree> resultTrees = result.getTrees();
                    List<MEResult> meResult = result.getEvaluations();
                    CountStatistics countStat=result.getCountStats();                    
                    if (meResult != null && meResult.size() > 0) {
                        resultCount++;
                        // Once meOnlyJob is set, the stop check is overridden, so that round's
                        // evaluation is simply accepted.
                        isStop = checkStopRule6(meResult,newReachedTrees);
                        if (this.meOnlyJob){
                            isStop=false;
                        }
                        if (isStop) {
                            meOnlyJob = true;
                            // set current best result
                            if (stopRule.getAccTreeIndex() < meResult.size()) {
                                manager.getSharedInfo().addMEResult(meResult.get(stopRule.getAccTreeIndex()), false);
                                 for (int i = 0; i < stopRule.getAccTreeIndex(); i++) {
                                     inModelTrees.add(newReachedTrees.get(i));
                                 }
                                manager.getSharedInfo().addModeSize(inModelTrees.size());
                                newReachedTrees.clear();
                                this.trees.clear();
                                RFTree last = inModelTrees.remove(inModelTrees.size()-1);
                                newReachedTrees.add(last);
                                // Drops trees finished in this call and returns at once, skipping
                                // the remaining records.
                                nFinishTrees.clear();
                                log.debug("ME only task!");
                                return resultCount;
                            } else {
                                throw new ACException(ACMessages.INTERNAL_ERROR);
                            }
                        } else {
                            if (meOnlyJob) { // indicate the tree is with In model
                                // The evaluation-only round: its last result is recorded as the
                                // in-model evaluation, and the reached tree rejoins the model.
                                manager.getSharedInfo().addMEResult(meResult.get(meResult.size() - 1), true);
                                inModelTrees.addAll(newReachedTrees);
                                newReachedTrees.clear();
                            } else {
                                manager.getSharedInfo().addMEResult(meResult.get(meResult.size() - 1), false);
                                inModelTrees.addAll(newReachedTrees);
                                manager.getSharedInfo().addModeSize(inModelTrees.size());
                                newReachedTrees.clear();
                                // A stepwise build exports an intermediate result after each
                                // accepted evaluation.
                                this.isIntermediate = settings.isStepwise();
                            }
                            manager.setModels(inModelTrees);
                        }
                    }
                    
                    if (countStat!=null){
                        manager.getSharedInfo().setTotalCount(countStat.getTotalCount());
                        manager.getSharedInfo().setTotalFrequencyCount(countStat.getTotalFreq());
                        // Later records overwrite earlier totals. Dropped counts are total minus
                        // valid, so 1000 total and 950 valid give 50.
                        manager.getSharedInfo().setDroppedCount(countStat.getTotalCount() - countStat.getValidCount());
                        manager.getSharedInfo().setDroppedFreq(countStat.getTotalFreq() - countStat.getValidFreq());
                        manager.getSharedInfo().setBadWeightCount(countStat.getBadWeight());
                    }
                    
                    if (resultTrees != null && resultTrees.size() > 0) {
                        resultCount++;                       
                        nFinishTrees.addAll(resultTrees);
                    }                           
                   

                } catch (IOException e) {
                    throw new ACException(e, ACMessages.UNKNOWN_ERROR);
                }
            }
        }
        return resultCount;
    }
    
    private int postAnalyseNormalTreeGrow(RecordIterator origIter){
        // Record chunks are filtered through the helper before each record is deserialized.
        RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(origIter);
        boolean isStop=false;
        int resultCount=0;
        while (iter.hasNext()){
            Record record = iter.next();
            NormalTreeGrowReducerResult redResult = (NormalTreeGrowReducerResult)ACSerializationUtils.readObject(NormalTreeGrowReducerResult.class, record);
            //Add count statistic
            if (redResult.getCountStat()!=null){
                CountStatistics countStat=redResult.getCountStat();
                manager.getSharedInfo().setTotalCount(countStat.getTotalCount());
                manager.getSharedInfo().setTotalFrequencyCount(countStat.getTotalFreq());
                manager.getSharedInfo().setDroppedCount(countStat.getTotalCount() - countStat.getValidCount());
                manager.getSharedInfo().setDroppedFreq(countStat.getTotalFreq() - countStat.getValidFreq());
                manager.getSharedInfo().setBadWeightCount(countStat.getBadWeight());

            }
            
            if (redResult.getEvaluationResult() != null && redResult.getEvaluationResult().size()>0) {
                resultCount++;
                log.debug("MEResult in controller:"+ resultCount+"- "+redResult.getEvaluationResult().size());
                isStop = checkStopRule6(redResult.getEvaluationResult(),newReachedTrees);
                if (this.meOnlyJob){
                    isStop=false;
                }
                // Same stop handling as smart growth, except the kept evaluation results are also
                // pushed. The break below skips the grown nodes of this record and of all later
                // records. Because isStop stays true, the batch is not re-sorted afterwards.
                if (isStop) {
                    meOnlyJob = true;
                    // set current best result
                    if (stopRule.getAccTreeIndex() < redResult.getEvaluationResult().size()) {                        
                        manager.getSharedInfo().addMEResult(redResult.getEvaluationResult().get(stopRule.getAccTreeIndex()), false);
                        for (int i = 0; i < stopRule.getAccTreeIndex(); i++) {
                            this.evaluationResults.push(redResult.getEvaluationResult().get(i));
                            inModelTrees.add(newReachedTrees.get(i));                            
                        }                       
                        manager.getSharedInfo().addModeSize(inModelTrees.size());
                        newReachedTrees.clear();
                        this.trees.clear();
                        RFTree last = inModelTrees.remove(inModelTrees.size()-1);
                        newReachedTrees.add(last);
                        log.debug("ME only task!");
                        break;
                    } else {
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    }
                } else {
                    if (meOnlyJob) { // indicate the tree is with In model
                        manager.getSharedInfo().addMEResult(redResult.getEvaluationResult().get(redResult.getEvaluationResult().size()-1), true);
                        inModelTrees.addAll(newReachedTrees);
                        newReachedTrees.clear();
                    }else{
                        manager.getSharedInfo().addMEResult(redResult.getEvaluationResult().get(redResult.getEvaluationResult().size()-1), false);
                        this.isIntermediate = settings.isStepwise();
                        // All results of this round are pushed, in list order.
                        for (int i = 0; i < redResult.getEvaluationResult().size(); i++) {
                            evaluationResults.push(redResult.getEvaluationResult().get(i));
                        }
                        inModelTrees.addAll(newReachedTrees);
                        manager.getSharedInfo().addModeSize(inModelTrees.size());
                        newReachedTrees.clear();
                    }
                    manager.setModels(inModelTrees);
                }
            }

            Map<Integer, RFTreeNode> nodes = redResult.getGrowedNodes();
            if (nodes != null) {
                resultCount++;
                int id = redResult.getTreeID();
                // Grown nodes apply only to trees of the current batch. Unknown ids are ignored.
                RFTree tree = inProcessTrees.get(id);
                if (tree != null) {                    
                    // The target distribution is taken from the first reducer result for the tree.
                    if (tree.getTargetDist() == null) {
                        tree.setTargetDist(redResult.getTargetDist());
                    }
                    List<RFTreeNode> growNode = tree.getLastGrowLevel();
                    for (int i = 0; i < growNode.size(); i++) {
                        RFTreeNode gnode = growNode.get(i);
                        // Frontier nodes are matched by node id. Nodes the reducer did not return
                        // stay as they are.
                        RFTreeNode node = nodes.get(gnode.getNodeID());

                        if(node!=null){
                            gnode.copyContentFromOther(node);
                        }
                    }
                }
            }
        }
        if(!isStop && this.inProcessTrees.size()>0){
            // A fresh local StopRule decides per tree whether growth ends. It is separate from the
            // accuracy stop rule in the field.
            StopRule stopRule=new StopRule();
            List<RFTree> tempTree=new ArrayList<RFTree>();
            for (Map.Entry<Integer, RFTree> entry : inProcessTrees.entrySet()) {
                RFTree tree = entry.getValue();              
                tempTree.add(tree);
            }
            inProcessTrees.clear();
            int size=tempTree.size();
            SortWithID(tempTree);
            // Walks the batch in ascending id order. Accepted trees join newReachedTrees, and the
            // rest are pushed back, leaving the highest id on top.
            for (int i=0;i<size;i++){
                RFTree tree=tempTree.remove(0);
                
                // The first tree's case count fills the data total when none is known.
                if (this.dataInfo.getTotalCase()==0){
                    this.dataInfo.setTotalCase(tree.getTotalCaseCount());
                }
                boolean accept=stopRule.acceptStop(tree.getRoot(), null, settings);
                if (accept){
                    newReachedTrees.add(tree);
                }
                else{
                    trees.push(tree);
                }
            }
            SortWithID(newReachedTrees); 
        }
        return resultCount;
    }
    
    /**
     * Merges each opaque mapper result's factor counts into finalfactorcounts. It returns 0 in
     * every case, and the caller ignores the result.
     */
    private int postAnalyseGetEnv(RecordIterator origIter){
        RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(origIter);
        int resultCount=0;
        while(iter.hasNext()){
            Record record = iter.next();
            DataVal val = record.getField(0);
            if (DataVal.DataType.OPAQUE == val.getDataType()) {
                ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
                log.debug("Buffer size of shared data in mapper: " + byteBuff.array().length);
                ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                DataInput input = new DataInputStream(inStream);
                GetEnvMapperResult result = new GetEnvMapperResult(settings,varList);
                try {
                    result.readObject(input);
                    FactorCounts factorCounts=result.getFactorCounts();
                    if (factorCounts!=null && this.finalfactorcounts==null){
                    	this.finalfactorcounts=factorCounts;
                    }
                    else{
                    	if (factorCounts!=null){
                    		this.finalfactorcounts.mergeObject(factorCounts);
                    	}                    	
                    }                  

                } catch (IOException e) {
                    throw new ACException(e, ACMessages.UNKNOWN_ERROR);
                }
            }
        }     
        return resultCount;
    }

    private ACSerializable generateMapSharedData() {
        ACSerializable result = null;
        switch (jobType) {
            case PREPARE:
                // Must precede the tree-grow rounds: it fixes the node cap from the memory budget
                // and rewrites the in-memory record count in both the parameters and the settings.
                this.maxAllowNodesInMapper=this.computeMaxGrowNodes();    
                parameters.removeParameter("sizeOfDataForInMemoryBuilding");
                long imRecordCount=maxCaseForInmemoryBuild();
                parameters.setParameter(Parameter.makeIntParam("sizeOfDataForInMemoryBuilding", imRecordCount));
                this.settings.setSizeOfDataForInMemoryBuilding(imRecordCount);
                break;
                
            case SMARTTREEGROW:
                // The flag tells mappers whether earlier jobs left input containers to read.
                SmartTreeGrowSharedData shD = new SmartTreeGrowSharedData(dataInfo, mapperInputContainers == null || mapperInputContainers.size() == 0 ? false : true);
                result = shD;
                break;
            case TREEGROW:
                // take the next batch of trees to grow from the stack
                List<RFTree> growTree = getGrowTrees(trees, this.maxAllowNodesInMapper);
                if (inProcessTrees == null) {
                    inProcessTrees = new HashMap<Integer, RFTree>();
                }
                inProcessTrees.clear();
                for (int i = 0; i < growTree.size(); i++) {
                    inProcessTrees.put(growTree.get(i).id(), growTree.get(i));
                }
                
                if (growTree.size() > 0) {
                    // Without the stop rule or stepwise mode, the batch only grows and nothing is
                    // evaluated.
                    if (!settings.isUseStopRuleForAccuracryTag() && !settings.isStepwise()) {                        
                        result = new NormalTreeGrowSharedData(dataInfo, growTree,null, null);
                    } else {
                        // Evaluates only after at least stepSize trees are waiting. Without the
                        // stop rule, all reached trees but the last join the model first, so only
                        // the newest is fresh. For example, reached [t2,t5,t7] puts t2 and t5 in
                        // the model and leaves t7.
                        if (newReachedTrees.size() >= settings.getStepSize()) {
                            SortWithID(newReachedTrees);
                            if (!settings.isUseStopRuleForAccuracryTag() && newReachedTrees.size()>1){
                                int moveSize=newReachedTrees.size();
                                for(int i=1 ;i<moveSize;i++){
                                    inModelTrees.add(newReachedTrees.remove(0));                                    
                                }
                            }
                            result = new NormalTreeGrowSharedData(dataInfo, growTree,inModelTrees, newReachedTrees);
                        } else {
                            
                            result = new NormalTreeGrowSharedData(dataInfo, growTree,null, null);
                        }
                    }
                }else{                    
                    SortWithID(newReachedTrees);
                    if (!settings.isUseStopRuleForAccuracryTag() && newReachedTrees.size()>1){
                        int moveSize=newReachedTrees.size();
                        for(int i=1 ;i<moveSize;i++){
                            inModelTrees.add(newReachedTrees.remove(0));                                    
                        }
                    }
                    result = new NormalTreeGrowSharedData(dataInfo, growTree,inModelTrees, newReachedTrees);
                }
                ((NormalTreeGrowSharedData)result).setVarList(this.varList);
                NormalTreeGrowSharedData shad=(NormalTreeGrowSharedData)result;
                // Counts the model, in-model and fresh tree lists of the shared data, for the
                // debug log.
                int modelTSize=shad.getModelTrees()==null?0:shad.getModelTrees().size();
                int inMTSize=shad.getBaseEvaluationTrees()==null?0:shad.getBaseEvaluationTrees().size();
                int nTSize=shad.getFreshEvaluationTrees()==null?0:shad.getFreshEvaluationTrees().size();
                StringBuffer buf=new StringBuffer();
                buf.append("Plan Contains --  modelTree:");buf.append(modelTSize);
                buf.append("; inModelTree:");buf.append(inMTSize);
                buf.append("; freshTree:");buf.append(nTSize);
                log.debug(buf.toString());

                break;
            case GETENV:
                GetEnvSharedData shd=new GetEnvSharedData(dataInfo,mapperInputContainers==null||mapperInputContainers.size()==0?false:true);
                result=shd;
                break;
        }
        return result;
    }

    /**
     * Pops trees until the batch's frontier-node total would exceed allowNodes. The first growable
     * tree is always taken, so a single large tree still progresses. For example, with a cap of
     * 100 and frontiers of 60, 30 and 20, the first two are taken and the third is pushed back.
     */
    private List<RFTree> getGrowTrees(Stack<RFTree> allTrees, long allowNodes) {
        List<RFTree> mTrees = new ArrayList<RFTree>();
        int curCount = 0;
        while (allTrees.size() > 0) {
            RFTree tree = allTrees.pop();
            List<RFTreeNode> nodes = tree.getLastGrowLevel();
            // A tree with no frontier is done growing and goes straight to the reached list.
            if (nodes == null || nodes.size() <= 0) { // leaf tree can be moved to
                // checked
                newReachedTrees.add(tree);
                continue;
            }
            curCount += tree.getLastGrowLevel().size();
            if (mTrees.size() == 0) {
                mTrees.add(tree);
            } else {
                if (curCount > allowNodes) {
                    allTrees.push(tree);
                    break;
                } else {
                    mTrees.add(tree);
                }
            }
        }
        log.debug("Step grow tree size:" + mTrees.size());
        return mTrees;
    }   

    private boolean checkStopRule6(List<MEResult> list,List<RFTree> nReachedTrees) {
        // Without the accuracy stop rule, evaluations never stop growth.
        if (!this.settings.isUseStopRuleForAccuracryTag()) {
            return false;
        }
        ArrayList<Double> accList = new ArrayList<Double>();
        for (int i = 0; i < list.size(); i++) {
            double acc=list.get(i).getEvaluationMeasure().getAcc();
            accList.add(acc);            
        }
        // Accuracies are passed in evaluation order. The rule keeps the accepted index in its own
        // state for the callers.
        boolean ret = stopRule.acceptStop(settings, accList);
        return ret;
    }

    
    private void SortWithID(List<RFTree> trees){
        Collections.sort(trees, new TreeComparator());
    }
    
    /**
     * Orders trees by ascending id. Ids run from 1 to the tree count, so the subtraction stays in
     * range.
     */
    class TreeComparator implements Comparator<RFTree> {
        
        public int compare(RFTree object1, RFTree object2) {
            return object1.id() - object2.id();
        }
    }
    
    /**
     * Memory budget in bytes divided by the worst-case statistics size of one node. For example,
     * 512 MB is 536870912 bytes, which at 1048576 bytes per node allows 512 nodes. The per-node
     * size must be non-zero.
     */
    private long computeMaxGrowNodes() {
        long maxAllowMemBytes=this.settings.getMemorySizeForUseMB()*1024L*1024L;
        long oneNodeMem=maxMemoryForOneNodeStatistics();
        return maxAllowMemBytes/oneNodeMem;
    }
    
    /**
     * Depends on targetCatNum and maxBins, which only have values after
     * maxMemoryForOneNodeStatistics has run.
     */
    private long maxMemoryForOneNode() {
        long ret=0;
        ret+=RFTreeNode.memBytes(this.targetCatNum, this.maxBins);
        return ret;
    }
    
    /**
     * Rows that fit in memory at 8 bytes per value, counting the inputs, the target and any weight
     * fields. For example, 256 MB with 10 inputs, a target and a frequency weight gives
     * 268435456/96 = 2796202.
     */
    private long maxCaseForInmemoryBuild(){
        long ret=0;
        long varCount=0;
        if (this.settings.getFrequencyWeightFieldIndex() >= 0) {
            varCount++;
        }
        if (this.settings.getRegressionWeightFieldsIndex() >= 0) {
            varCount++;
        }
        
        varCount++; //target field
        if (this.settings.getInputFieldsIndexes()!=null){
            varCount+=this.settings.getInputFieldsIndexes().size();
        }
        long inmemByte=this.settings.getMemoryForInMemoryBuildMB()*1024L*1024L;
        ret=inmemByte/(varCount*8);             
        return ret;
    }

    private long maxMemoryForOneNodeStatistics() {

        long ret = 0;
        boolean targetIsCat = this.varList.getVar(this.settings.getTargetFieldIndex()).isCategorical();
        if (targetIsCat) {
            this.targetCatNum = this.varList.getVar(this.settings.getTargetFieldIndex()).getEncoder().getNumOfCategories();
        } else
            targetCatNum = 1;

        List<Long> sizes = new ArrayList<Long>();
        for (int i = 0; i < this.settings.getInputFieldsIndexes().size(); i++) {
            Variable var = this.varList.getVar(this.settings.getInputFieldsIndexes().get(i));
            int binCount = this.settings.getNumberOfBins();
            // A continuous input gets one extra bin for missing values. A categorical input uses
            // its category count instead.
            binCount++; // for missing tags
            if (!var.isContinuous()) {
                binCount = var.getEncoder().getNumOfCategories();
            }
            if (binCount > this.maxBins)
                this.maxBins = binCount;
            if (targetIsCat) {
                sizes.add(ClsSplitStatistics.memBytes(false, this.targetCatNum, binCount));
            } else {
                sizes.add(RegSplitStatistics.memBytes(false, binCount));
            }
        }
        // Summing the largest numberOfVariables sizes gives the worst case for any sampled subset.
        // For example, sizes [10,40,25] with 2 variables give 40+25 = 65. Extra slots beyond the
        // input count are skipped.
        Collections.sort(sizes);
        for (int i = 0; i < this.settings.getNumberOfVariables(); i++) {
            if (sizes.size() - i - 1 >= 0) {
                ret += sizes.get(sizes.size() - i - 1);
            }
        }
        return ret;
    }

    /**
     * Estimates the data at 8 bytes per value for every case, and stores the estimate in
     * totalByte. Returns true when it fits the limit: 12 values and 1000000 cases give 96000000
     * bytes, under 100 MB (104857600). With no cases it returns false.
     */
    private boolean needTaskParallel(int maxTaskParallelMemoryMb, DataInformation dataInfo, SRFSettings setting) {
        if (dataInfo.getTotalCase() == 0) { // no case
            return false;
        }
        long maxBytes = maxTaskParallelMemoryMb * 1024 * 1024;
        int varCount = 0;
        varCount += setting.getInputFieldsIndexes().size();
        if (setting.getFrequencyWeightFieldIndex() >= 0)
            varCount++;
        if (setting.getRegressionWeightFieldsIndex() >= 0)
            varCount++;
        varCount++; // for Y index
        long caseCount = dataInfo.getTotalCase();
        long totalByte = varCount * 8 * caseCount;
        this.totalByte = totalByte;
        if (totalByte <= maxBytes) {
            return true; // use task parallel
        } else {
            return false; // use data parallel
        }

    }

}
