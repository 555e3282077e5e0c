/*
 * Grows a block of random-forest trees on one data partition and, when asked, runs out-of-bag
 * model evaluation over the same partition. Both results go out through a one-field record
 * channel. The constructor takes the trees to grow and the trees to evaluate from the
 * instructions. getRecordChannel calls RunMapper, which grows the trees with runTrees, and the
 * channel's iterator later calls doEvaluations lazily. runTrees caches the partition in memory
 * through cacheData and grows all trees together, one level per scan, drawing a Poisson weight per
 * record and tree and keeping those weights for later scans. doEvaluations rescans the channel
 * with generators seeded as in runTrees to mark each tree's test records.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.MemoryCachedData;
import com.qualara.ac.srf.base.SRFRecordIterator;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.modelevaluation.Evaluation;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.sampling.PossionGenerator;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.ac.srf.tree.split.SplitStatistics;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SmartTreeGrowsMapper implements RFMapper{
	private static final Logger log = Logger.getLogger(SmartTreeGrowsMapper.class);
	/**
	 * Built once by cacheData and then read again on every level pass of runTrees.
	 */
	private MemoryCachedData cachedData;
	private RecordChannel recordChannel;
	private SRFSettings settings;
	private VarList varList;
	/**
	 * Supplies the interestingness map, the target category frequencies, the smallest category
	 * count and the total case count.
	 */
	private SmartTreeGrowSharedData sharedData;
	/**
	 * Filled from the instructions in the constructor; RunMapper clears it after growing the
	 * trees.
	 */
	private List<RFTree> modelTrees;
	private List<RFTree> inModelTrees;
	private List<RFTree> nReachedTrees;
	/**
	 * Interestingness of each input field, in the order of the input field indexes; filled only
	 * when predictors are chosen by weighted sampling.
	 */
	private List<Double> pValues;
	/**
	 * Frequency of each target category, indexed by the encoder's category index, so entry i
	 * belongs to the category that decode(i) returns.
	 */
	private List<Double> targetCatFreq;
	private StopRule stopRule=new StopRule();
	private boolean isCategoricalTarget=false;
	private int targetCatCount=1;
	
	private int maxTreeCount=20;
	private boolean imbalance=false;
	/**
	 * With imbalance handling, a record's Poisson rate is its frequency times this value divided
	 * by its category's frequency; e.g. minimum 50 and category frequency 200 give a rate of 0.25
	 * per unit of frequency.
	 */
	private double targeMinCatCount=0.0;
	private boolean meDone=false;
	private boolean needME=false;
	private List<MEResult> evaluationResult;
	/**
	 * Per tree id, the Poisson weight drawn for each cached record, with list index equal to the
	 * record's position in the cache, so later passes reuse the first pass's in-bag sample.
	 */
	private Map<Integer,List<Double>> treeSmapleWeight;
	/**
	 * Per tree id, whether treeSmapleWeight already holds that tree's weights and should be read
	 * instead of drawing new ones.
	 */
	private Map<Integer,Boolean> alreadyCachWeight;
	/**
	 * Valid flag per cached record position, drawn on the first pass that needs it and read back
	 * on later passes.
	 */
	private CCBitSet validRecord;
	//used to store ME BufferWriters
	private Map<Long, BufferedWriter> tempOut;
	//used to store building process file
	private Map<Long, BufferedWriter> buildProcessOut;
	/**
	 * Output waiting for the channel iterator; set by RunMapper or by evaluation and cleared as
	 * soon as it is emitted.
	 */
	private SmartTreeGrowMapperResult result;
	private boolean mapperRun=false;
	/**
	 * Case and frequency totals, taken from the first caching scan only.
	 */
	private CountStatistics statsCount;
	/**
	 * Poisson rate per unit of frequency when imbalance handling is off, taken from the sample
	 * size setting.
	 */
	private double lambda=1.0;	
	private boolean meOnly = false;
	private double validPercent=0.5;
	/**
	 * Reads settings and trees only; no records are read here, so the first scan happens in
	 * RunMapper or in doEvaluations.
	 */
	public SmartTreeGrowsMapper(Parameters parameters, 
			RecordChannel recordChannel, DataModel dataModel,ComponentContext context,
			List<ReadableContainer> inContainer, ACSerializable sharedData,SmartTreeGrowInstruction instructions)
	{
		this.recordChannel=recordChannel;
		this.sharedData=(SmartTreeGrowSharedData)sharedData;
		varList=VarListHelper.createVarList(dataModel, parameters);
		settings=new SRFSettings(parameters,varList);
	    int targetIndex=settings.getTargetFieldIndex();
	    Variable targetVar=varList.getVar(targetIndex);
	    // Ordinal and flag targets are handled the same way as categorical ones.
	    if(targetVar.isCategorical() || targetVar.isOrdinal() || targetVar.isFlag())
	    {
	    	isCategoricalTarget=true;
	    }
	    else
	    {
	    	isCategoricalTarget=false;
	    }
	    modelTrees=instructions.getTrees();//trees for which growing models
	    inModelTrees=instructions.getInModelTrees();//out of bag trees for trees indicated by modelTrees
	    nReachedTrees=instructions.getNReachedTrees();// trees outside of Out of bag trees for trees indicated by modelTrees
	    
	    //if there are trees to evaluate, we need to do model evaluation here.
	    if(nReachedTrees!=null && nReachedTrees.size()>0){
	    	needME = true;
	    	// mapper run model evaluation only.
	    	if(modelTrees == null || modelTrees.size() == 0){
	    		// meOnly later reaches Evaluation.update as its last argument, negated.
	    		meOnly = true;
	    	}	
	    }
	    Map<String,Double>correlations = this.sharedData.getDataInfo().getInterestness();
	    pValues=new ArrayList<Double>();
	    // The list keeps the input field order, so the selection probabilities built from it in
	    // runTrees line up with the input fields.
	    if(settings.isSelectVariablesByWeightedSamplingTag()){
	    	for (int t = 0; t < settings.getInputFieldsIndexes().size(); t++) {
				String varName = varList.getVar(settings.getInputFieldsIndexes().get(t)).getName();
				pValues.add(correlations.get(varName));
			}
	    }
	    lambda=settings.getSizeOfSample();
	    // Imbalance handling applies only to a categorical target, whatever the setting says.
	    imbalance=isCategoricalTarget && settings.isHandleImbalanceDataTag();
	    targetCatFreq=new ArrayList<Double>();
	    this.targeMinCatCount = this.sharedData.getDataInfo().getTargetMinCatCount();
	    //percentage of validation data used to get the test data set for OOB
	    this.validPercent = settings.getPercentageOfValidationData();
	    //initialize building process reports
	    if(settings.isDebug()&& settings.getOutDir()!=null)
	    {
			String outDir = settings.getOutDir(); 
			// A trailing separator is added so later code can build file names as outDir plus
			// name; e.g. "out" becomes "out/".
			char c = outDir.charAt(outDir.length() - 1);  
			if ( (c != '/') && (c != '\\')  ) {  
				outDir = outDir + "/";
				settings.setOutDir(outDir);
			}
	    	// The writer maps are created only in debug mode with an output directory set.
	    	buildProcessOut=new HashMap<Long,BufferedWriter>();
	    	tempOut=new HashMap<Long,BufferedWriter>();
	    }
	    //store valid flag for each record
	    validRecord=new CCBitSet();
		treeSmapleWeight=new HashMap<Integer,List<Double>>();
		alreadyCachWeight=new HashMap<Integer,Boolean>();
		
	}
	
	/**
	 * Grows modelTrees at most once per mapper, and later calls do nothing. With no trees to grow,
	 * result stays null and only evaluation output, if any, is emitted.
	 */
	private void RunMapper()
	{
		if(!mapperRun)
		{
			if(modelTrees!=null && modelTrees.size()>0)
			{
				result=new SmartTreeGrowMapperResult();
				List<RFTree> trees=runTrees(modelTrees);
				result.setTrees(trees);
				result.setCountStats(statsCount);
				modelTrees.clear();
			}
			mapperRun=true;
		}

	}
	
	@Override
	public float getProgress() {
		// Progress is always reported as 0.
		return 0;
	}
	
	/**
	 * Returns a new iterator over the in-memory copy of the partition, reading the record channel
	 * only on the first call. Encoders from the record iterator are set on the input and target
	 * variables before records are read, and targetCatFreq is rebuilt in encoder index order.
	 * Without a frequency field each record is cached with frequency 1.0.
	 */
	private Traversable<double[]> cacheData(){
		
		if(cachedData == null){
			cachedData = new MemoryCachedData(settings.getInputFieldsIndexes(), settings.getTargetFieldIndex(), settings.getFrequencyWeightFieldIndex(), settings.getRegressionWeightFieldsIndex());
			RecordIterator iter = recordChannel.getRecordIterator();
			SRFRecordIterator sIter = new SRFRecordIterator(varList, settings, iter, sharedData.getDataInfo());
			for(int i=0; i<settings.getInputFieldsIndexes().size();i++){
				Variable var = varList.getVar(settings.getInputFieldsIndexes().get(i));
				var.setEncoder(sIter.getInputEncoders().get(settings.getInputFieldsIndexes().get(i)));
				
			}
			Variable var = varList.getVar(settings.getTargetFieldIndex());
			targetCatFreq.clear();
			if (var.isCategorical() || var.isFlag() ||var.isOrdinal()) {
				var.setEncoder(sIter.getInputEncoders().get(settings.getTargetFieldIndex()));
				this.targetCatCount = var.getEncoder().getNumOfCategories();	
				Map<DataVal, Long> val=this.sharedData.getDataInfo().getTargetCatFreq();
				for (int i = 0; i < this.targetCatCount; i++) {
					DataVal v = var.getEncoder().decode(i);
					double count = val.get(v);
					targetCatFreq.add(count);
				}
			}
			int freqIndex = settings.getFrequencyWeightFieldIndex();
			while(sIter.hasNext()){
				double[] record=sIter.next();
				double freqVal=1.0;
				if(freqIndex>=0){
					freqVal = record[freqIndex];
				}
				cachedData.updateRecord(record,freqVal,false);
			}
			// Totals are recorded only once, even if the cache were built again.
			if(statsCount==null)
			{
				statsCount=new CountStatistics();
				statsCount.setTotalCount(sIter.getCaseCount());
				statsCount.setTotalFreq(sIter.getTotalFreq());
				statsCount.setValidCount(sIter.getValidCaseCount());
				statsCount.setValidFreq(sIter.getValidFreq());
				statsCount.setBadWeight(sIter.getBadWeight());
			}
		}
		
		return cachedData.iterater();
		
	}	
	
	
	/**
	 * A record is a test record for a tree only when that tree's weight is exactly zero and the
	 * record is not a valid record. For example, weight 0 and not valid gives true, weight 0 and
	 * valid gives false, and weight 2 gives false whatever the flag.
	 */
	private boolean isInTest(RFTree tree, double trWeight, double[] record, double sampleSize, double freqVal,boolean isValidRecord)
	{
		
		/*
		 * check if current record is not selected into in bag set, it may be candidate
		 * of out of bag set
		 */
		boolean ret=false;
		if (trWeight ==0.0) {
			//a record left out of the bag is a test record unless it is held as a valid record
			if(!isValidRecord)
			{
				ret=true;
			}
			else
			{
				ret=false;
			}
		}
		else{
			ret = false;
		}
		// Debug output writes one line per record and tree: the record values, the weight and a
		// tag, R for in-bag, V for left-out valid and T for test, to the tree's seed file if one
		// is open.
		if(settings.isDebug() && settings.getOutDir()!=null)
		{
			StringBuffer buf=new StringBuffer();
			for(int i=0;i<record.length;i++){
				buf.append(record[i]);
				buf.append(",");
			}
			buf.append(trWeight);
			if(trWeight>0.0)
				buf.append(",R");
			else
				if(isValidRecord)
				{
					buf.append(",V");
				}
				else
				{
					buf.append(",T");
				}
			buf.append("\n");
			BufferedWriter writer = tempOut.get(tree.getSeed());
			if (writer != null) {
				try {
					writer.write(buf.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Runs at most once, and meDone is set even when no evaluation is needed. It rescans the
	 * record channel, rebuilding encoders and target frequencies as cacheData does, marks for each
	 * record and tree whether the record is a test record, and then passes both flag sets to
	 * Evaluation.update.
	 */
	private void doEvaluations() throws Exception
	{
		if(needME && !meDone)
		{
			if(evaluationResult==null)
			{
				evaluationResult=new ArrayList<MEResult>();
			}
			// The valid-record generator uses the global random seed and each tree's generator
			// uses the tree's seed, both with rate lambda, as in runTrees.
			PossionGenerator oobSampler=new PossionGenerator(settings.getRandomSeed(),lambda);
			Map<Integer,PossionGenerator> samplers=new HashMap<Integer,PossionGenerator>();
			for(int i = 0; i < inModelTrees.size(); i++){
				RFTree tree = inModelTrees.get(i);
				samplers.put(tree.id(), new PossionGenerator(tree.getSeed(),lambda));
				if(settings.isDebug() && settings.getOutDir()!=null)
				{
					String filename = String.valueOf(tree.getSeed()) + ".csv";
					filename=settings.getOutDir()+filename;
					try {
						BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
						tempOut.put(tree.getSeed(), writer);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			for(int i = 0; i < nReachedTrees.size(); i++){
				samplers.put(nReachedTrees.get(i).id(), new PossionGenerator(nReachedTrees.get(i).getSeed(),lambda));
				if(settings.isDebug() && settings.getOutDir()!=null)
				{
					String filename = String.valueOf(nReachedTrees.get(i).getSeed()) + ".csv";
					filename=settings.getOutDir()+filename;
					try {
						BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
						tempOut.put(nReachedTrees.get(i).getSeed(), writer);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			
			// One flag per tree position, cleared again for every record.
			CCBitSet inModelFallEval = new CCBitSet(inModelTrees.size());
			CCBitSet nReachedFallEval = new CCBitSet(nReachedTrees.size());
			
			Evaluation eval = new Evaluation(settings, varList);
			RecordIterator iter = recordChannel.getRecordIterator();
			SRFRecordIterator sIter = new SRFRecordIterator(varList, settings, iter, sharedData.getDataInfo());
			for(int i=0; i<settings.getInputFieldsIndexes().size();i++){
				Variable var = varList.getVar(settings.getInputFieldsIndexes().get(i));
				var.setEncoder(sIter.getInputEncoders().get(settings.getInputFieldsIndexes().get(i)));
				
			}
			Variable var = varList.getVar(settings.getTargetFieldIndex());
			targetCatFreq.clear();
			if (var.isCategorical() || var.isFlag() || var.isOrdinal()) {
				var.setEncoder(sIter.getInputEncoders().get(settings.getTargetFieldIndex()));
				this.targetCatCount = var.getEncoder().getNumOfCategories();
				Map<DataVal, Long> val=this.sharedData.getDataInfo().getTargetCatFreq();
				for (int i = 0; i < this.targetCatCount; i++) {
					DataVal v = var.getEncoder().decode(i);
					double count = val.get(v);
					targetCatFreq.add(count);
				}
			}
			int freqIndex = settings.getFrequencyWeightFieldIndex();
			double sampleSize = settings.getSizeOfSample();
			// Rate for the valid-record draw, computed from the sample size, the validation
			// percentage, the total case count and the static OOB rate.
			double iBeta=SRFUtility.getOOBSamplingRate(settings.getSizeOfSample(),validPercent,sharedData.getDataInfo().getTotalCase(),settings.getStaticRateForOOB());
			while(sIter.hasNext()){
				boolean isValidRecord=false;
				//We need to get valid record for each record if need bias
				if(settings.isCorrectTheBiasTag() && !imbalance)
				{
					// The valid draw happens once per record, before the record is read, as in
					// runTrees.
					isValidRecord=oobSampler.getWeight(iBeta)>0.0;
				}
				inModelFallEval.clear();
				nReachedFallEval.clear();
				double[] record = sIter.next();
				double freqVal = 1.0;
				if(freqIndex>=0){
					freqVal = record[freqIndex];//weight sample
				}
				
				for(int i = 0; i < inModelTrees.size(); i++){
					RFTree tree = inModelTrees.get(i);
					int treeID=tree.id();
					double trWeight = 0.0;
					PossionGenerator sampler = samplers.get(treeID);
					if(imbalance){
						// The target value in the record is used as the category index into
						// targetCatFreq.
						trWeight = sampler.getWeight(freqVal * this.targeMinCatCount/targetCatFreq.get((int)record[settings.getTargetFieldIndex()]));
					}
					else{
						trWeight = sampler.getWeight(freqVal * sampleSize);
					}
					boolean isTest=isInTest(tree,trWeight,record,sampleSize,freqVal,isValidRecord);
					inModelFallEval.set(i,isTest);
				}
				for(int i = 0; i < nReachedTrees.size(); i++){
					RFTree tree = nReachedTrees.get(i);
					int treeID=tree.id();
					double trWeight = 0.0;
					PossionGenerator sampler = samplers.get(treeID);
					if(imbalance){
						trWeight = sampler.getWeight(freqVal * this.targeMinCatCount / this.targetCatFreq.get((int)record[settings.getTargetFieldIndex()]));
					}
					else{
						trWeight = sampler.getWeight(freqVal * sampleSize);
					}
					boolean isTest=isInTest(tree,trWeight,record,sampleSize,freqVal,isValidRecord);
					nReachedFallEval.set(i,isTest);
				}
				// Both tree lists are passed with their flag sets, and bit i belongs to tree i of
				// its list.
				eval.update(record,inModelTrees, inModelFallEval, nReachedTrees, nReachedFallEval,freqVal,!meOnly);
			}
			if(settings.isDebug() && settings.getOutDir()!=null)
			{
				for(Map.Entry<Long, BufferedWriter> entry:tempOut.entrySet())
				{
					try {
						entry.getValue().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Writers are closed and dropped so no file stays open after the scan.
				tempOut.clear();
			}
			// Results are appended, so evaluationResult keeps everything collected by this mapper.
			evaluationResult.addAll(eval.getEvaluationResultList());
		}
		// Set on every path, so a second call never rescans the data.
		meDone=true;
	}
	
	/**
	 * Grows all trees in blockTrees together, one level per scan of the cached data, and returns
	 * them in the order they finish. Each pass picks candidate predictors for every node on each
	 * live tree's last grown level and passes each record down with its Poisson weight to gather
	 * split statistics. It then either splits each node into two children or marks it as a stop
	 * node. A tree is returned at the start of the first pass that finds no node left to grow.
	 */
	private List<RFTree> runTrees(List<RFTree> blockTrees)
	{
		//we should get all tier information from trees and try to run trees in one scan data
		List<RFTree> ret=new ArrayList<RFTree>();
		
		List<RFTree> runTrees=new ArrayList<RFTree>();
		
		runTrees.addAll(blockTrees);
		
		Map<Integer,TargetCategoricalDistribute> targetDists=new HashMap<Integer, TargetCategoricalDistribute>();
		boolean first=true;
		Map<Integer,PossionGenerator> samplers=new HashMap<Integer,PossionGenerator>();
		// Stop flags and weight caches are reset for every tree in this block before the first
		// pass.
		Map<Integer,Boolean> treeStops=new HashMap<Integer, Boolean>();
		for(int i=0;i<blockTrees.size();i++)
		{
			treeStops.put(blockTrees.get(i).id(), false);
			alreadyCachWeight.put(blockTrees.get(i).id(), false);
			treeSmapleWeight.put(blockTrees.get(i).id(), new ArrayList<Double>());
		}
		if(settings.isDebug() && settings.getOutDir()!=null)
		{
			for(int i=0;i<blockTrees.size();i++){
				String filename=String.valueOf(blockTrees.get(i).getSeed())+"_process.txt";
				filename = settings.getOutDir() + filename;
				try {
					BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
					buildProcessOut.put(blockTrees.get(i).getSeed(),writer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		boolean weightSample=settings.isSelectVariablesByWeightedSamplingTag();
		List<Double> probilitys=null;
		if(weightSample){
			// Probabilities come from the interestingness values in input field order.
			probilitys=SRFUtility.getSelectionProbabilitiesByInterestingnessIndex(pValues);
		}
		// The loop keeps running until every tree in the block has been marked stopped.
		while(!isFinish(blockTrees,treeStops))
		{
			
			Traversable<double[]> citer=cacheData();
			Tuple2<VarList, SRFSettings> vAs = MemoryCachedData.getCoordianteVarListASetting(varList, settings);					
			// The valid-record generator is recreated with the same seed each pass, but after the
			// first pass the flags come from validRecord instead.
			PossionGenerator oobSampler=new PossionGenerator(settings.getRandomSeed(),lambda);
			int freqInd=vAs.second.getFrequencyWeightFieldIndex();
			int regInd=vAs.second.getRegressionWeightFieldsIndex();
			int targetIndex=vAs.second.getTargetFieldIndex();
			samplers.clear();
			for(int i=0;i<runTrees.size();i++){
				// Generators are recreated each pass; after the first pass a tree's weights come
				// from its cache instead.
				samplers.put(runTrees.get(i).id(),new PossionGenerator(runTrees.get(i).getSeed(),lambda));
			}
			Map<Integer, Map<Integer,SplitVarSelectResult>> statisitcs=new HashMap<Integer, Map<Integer,SplitVarSelectResult> >();
			Map<Integer,Map<Integer,RFTreeNode>> processingNodes= new HashMap<Integer, Map<Integer,RFTreeNode> >();
			
			// In-bag record count per tree position, stored only for trees that have no training
			// count yet.
			long[] treeTrainingCount=new long[runTrees.size()];
			
			for(int i=0;i<runTrees.size();i++)
			{
				RFTree tree=runTrees.get(i);
				if(treeStops.get(tree.id()))//get tree need to stop 
				{
					continue;//do next tree	
				}
				//get last level of tree we have generated from all trees as a potential stop node here
				List<RFTreeNode> nodes=tree.getLastGrowLevel();
				if(nodes.size()>0)
				{
					//there are candidate nodes, then we will try to grow one level
					if(isCategoricalTarget && first)
					{
						// The target distribution is created only on the first pass and is updated
						// only during that pass.
						targetDists.put(tree.id(), new TargetCategoricalDistribute(targetCatCount,vAs.second.isCorrectTheBiasTag()));
					}
					//here we will prepare randomly for variable selection and best split variable selection for tree nodes
					//we should get varlist and settings here to do the selection
					//fill in information for trees
					Map<Integer,SplitVarSelectResult> value=new HashMap<Integer, SplitVarSelectResult>();
					Map<Integer,RFTreeNode> processNodeValue=new HashMap<Integer, RFTreeNode>();
					for(int t=0;t<nodes.size();t++){
						
						// The selection seed is the tree seed plus the node id, e.g. seed 100 and
						// node 3 give 103, so different nodes of one tree get different seeds.
						List<Integer> selectedVar=SRFUtility.selectPredictors(weightSample, vAs.second.getInputFieldsIndexes(),vAs.second.getNumberOfVariables(),probilitys,tree.getSeed()+nodes.get(t).getNodeID());
						int[] candidates=new int[selectedVar.size()];
						int tempIndex=0;
						for(Integer index:selectedVar)
						{
							candidates[tempIndex++]=index;
						}
						value.put(nodes.get(t).getNodeID(),new SplitVarSelectResult(vAs.first,vAs.second,candidates));
						processNodeValue.put(nodes.get(t).getNodeID(), nodes.get(t));
					}
					processingNodes.put(tree.id(), processNodeValue);
					statisitcs.put(tree.id(), value);					
				}
				else
				{
					//no more nodes to grow, the tree is finished
				    MemoryCachedData.adjustNodeToCorrect(tree.getRoot(),varList,settings);
					ret.add(tree);
					treeStops.put(tree.id(), true);
					continue;
				}
				
				
			}
			
			double iBeta=SRFUtility.getOOBSamplingRate(settings.getSizeOfSample(),validPercent,sharedData.getDataInfo().getTotalCase(),settings.getStaticRateForOOB());
			// Position of the record in the cache, used to index validRecord and the weight lists;
			// this relies on the cached iterator giving records in the same order on every pass.
			int caseCount=0;
			while(citer.hasNext()){
				boolean isValidRecord=false;
				if(vAs.second.isCorrectTheBiasTag() && !imbalance)
				{
					if(validRecord.size()>0)
					{
						isValidRecord=validRecord.get(caseCount);
					}
					else
					{
						isValidRecord=oobSampler.getWeight(iBeta)>0.0;
						validRecord.set(caseCount, isValidRecord);
					}
				}
				double[] record=citer.next();
				double freqVal=1.0;
				double regVal=1.0;
				if(freqInd>=0)
				{
					freqVal=record[freqInd];//weight sample
				}
				if(isCategoricalTarget && first && regInd>=0)
				{
					// The regression weight is read only on the first pass, the only pass that
					// updates target distributions.
					regVal=record[regInd];
				}
				double originFreqVal = freqVal;
				for(int i=0;i<runTrees.size();i++){
					RFTree tree=runTrees.get(i);
					int treeID=tree.id();
					if(!treeStops.get(treeID))
					{
						Map<Integer,SplitVarSelectResult> nodes=statisitcs.get(treeID);
						PossionGenerator sampler=samplers.get(treeID);
						double trWeight = 0.0;
						//Here if we have cached one weight for this tree, and we should use it otherwise we will create a new one.
						if(alreadyCachWeight.get(treeID))
						{
							// A cached weight is used, so the tree sees the same in-bag sample on
							// every pass.
							trWeight=treeSmapleWeight.get(treeID).get(caseCount);
						}
						else
						{
							if(imbalance){
								trWeight = sampler.getWeight(freqVal*this.targeMinCatCount/this.targetCatFreq.get((int)record[targetIndex]));
							}
							else{
								trWeight = sampler.getWeight(freqVal*lambda);
							}
							// Weights are appended in record order, so list index equals
							// caseCount.
							treeSmapleWeight.get(treeID).add(trWeight);
						}
						if(trWeight>0.0){
							if(freqInd>=0)
							{
								// The frequency field holds the Poisson weight while the record
								// passes the tree, so split statistics see the sampled weight;
								// e.g. frequency 1 drawn as weight 2 counts the record twice.
								record[freqInd]=trWeight;
							}
							if(tree.getTrainningCaseCount()==null)
							{
								// Counted only while the tree has no training count, which in
								// practice means the first pass.
								treeTrainingCount[i]++;
							}
							// The last argument is false for in-bag records and true for the
							// out-of-bag pass below.
							SRFUtility.passTree(tree,nodes, record,trWeight,false);
							if(isCategoricalTarget && first)
							{
								targetDists.get(treeID).update(record[targetIndex],trWeight,regVal,false);
							}
						}
						if(freqInd>=0)
						{
							// Restoring the frequency field means the next tree reads the record's
							// own weight, not this tree's draw.
							record[freqInd]=originFreqVal;//recover original weight
						}
						//imbalanced data has no OOB set
						if(trWeight == 0.0 && !imbalance && isValidRecord){
								//OOB records, should test
								SRFUtility.passTree(tree,nodes, record,originFreqVal,true);
								if(isCategoricalTarget && first)
								{
									targetDists.get(treeID).update(record[targetIndex],originFreqVal,regVal,true);
								}
						}
					}
						
				}
				// Advanced for every record, whether or not any tree used it.
				caseCount++;
			}
			//after one scan of data here we will update node information
			for(int i=0;i<runTrees.size();i++)
			{
				RFTree tree=runTrees.get(i);

				//store the training case count in tree
				if(tree.getTrainningCaseCount()==null)
				{
					// Set once, from the pass that counted it, and left unchanged on later passes.
					tree.setTrainningCaseCount(treeTrainingCount[i]);
				}

				int treeID=tree.id();
				//if one tree does not has cached weight information, need to store a copy for it;
				if(treeSmapleWeight.get(treeID).size()>0)
				{
					// After a pass that drew weights, later passes read this tree's weights from
					// the cache.
					alreadyCachWeight.put(treeID, true);
				}
				if(treeStops.get(treeID))
					continue;//finished this tree , no need to do further computation
				Map<Integer,SplitVarSelectResult> nodeStatistics=statisitcs.get(tree.id());
				Map<Integer,RFTreeNode> nodes=processingNodes.get(tree.id());
				for(Map.Entry<Integer, SplitVarSelectResult> entry:nodeStatistics.entrySet())
				{
					int nodeID=entry.getKey();
					SplitVarSelectResult result=entry.getValue();
					TargetCategoricalDistribute dist=null;
					if(isCategoricalTarget)
					{
						// A categorical tree keeps the distribution gathered on the first pass.
						dist=targetDists.get(treeID);
						if(tree.getTargetDist()==null)
						{
							//For categorical target, we HAVE to set it to model
							tree.setTargetDist(dist);
						}
					}
					RFTreeNode node=nodes.get(nodeID);
					// Turns the gathered statistics into the best split for this node.
					result.updateFinish(vAs.second,vAs.first,dist);
					if(vAs.second.isDebug())
					{
						StringBuffer buf=new StringBuffer();
						buf.append("Tree ID:");
						buf.append(treeID);
						buf.append(",Node ID:");
						buf.append(nodeID);
						buf.append(",");
						buf.append(result.toString());
						if(settings.getOutDir()!=null)
						{
							BufferedWriter writer=buildProcessOut.get(tree.getSeed());
							if(writer!=null)
							{
								try {
									writer.write(buf.toString());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						else
						{
							log.debug(buf.toString());
						}
					}
					SplitRule splitRule=result.getBestSplit();
					// With prediction contribution on, every processed node gets a score: a class
					// score for a categorical target or the mean target for a regression target.
					if(vAs.second.isPredictionContribution()){
						SplitStatistics stats = result.getBestStatistics();
						if(isCategoricalTarget){
							long[] targetCatFreq = ((ClsSplitStatistics)stats).getTargetCatFrequency();
							double score = SRFUtility.computeClsScore(((ClsSplitStatistics)stats), dist,vAs.second.getPrior(),vAs.second.getMissingClassifingCost(),targetCatFreq);
							node.setScore(score);
							Map<Double,Long> targetCatCounts=new HashMap<Double, Long>();
							for (int n = 0; n < targetCatFreq.length; n++) {
								targetCatCounts.put((double) n, targetCatFreq[n]);
							}
							node.setTargetCatCounts(targetCatCounts);
						}
						else{
							node.setScore(((RegSplitStatistics)stats).getTotalAvgY());
						}
					}
					// Nodes the stop rule rejects are split, and their children form the level
					// grown on the next pass.
					if(!stopRule.acceptStop(nodes.get(nodeID), splitRule, vAs.second))
					{
						node.setSplitRule(splitRule);
						// The node's case count is the sum of both sides of the split.
						long totalCount = splitRule.getLeftCaseCount()+ splitRule.getRightCaseCount();
						node.setCaseCount(totalCount);
						RFTreeNode leftChild=new RFTreeNode();
						// Children use heap numbering, 2n and 2n+1, so node 5 gets children 10 and
						// 11.
						leftChild.setNodeID(nodeID*2);
						leftChild.setTreeID(node.getTreeID());
						leftChild.setParent(node);
						leftChild.setCaseCount(splitRule.getLeftCaseCount());
						node.setLeftChild(leftChild);
						RFTreeNode rightChild=new RFTreeNode();
						rightChild.setNodeID(nodeID*2+1);
						rightChild.setTreeID(node.getTreeID());
						rightChild.setParent(node);
						rightChild.setCaseCount(splitRule.getRightCaseCount());
						node.setRightChild(rightChild);
					}
					else
					{
						// Stop nodes are always scored, whether or not prediction contribution is
						// on.
						SplitStatistics stats = result.getBestStatistics();
						if(isCategoricalTarget){
							ClsSplitStatistics catStats=(ClsSplitStatistics)stats;
							long[] tFreq = catStats.getTargetCatFrequency();
							double score = SRFUtility.computeClsScore(catStats, dist,vAs.second.getPrior(),vAs.second.getMissingClassifingCost(),tFreq);
							nodes.get(nodeID).setScore(score);
							Map<Double,Long> targetCatCounts=new HashMap<Double, Long>();
							for (int n = 0; n < tFreq.length; n++) {
								targetCatCounts.put((double) n, tFreq[n]);
							}
							node.setTargetCatCounts(targetCatCounts);
						}
						else{
							node.setScore(((RegSplitStatistics)stats).getTotalAvgY());
						}
						//this node should be a stop nodes
						node.setStop(true);
					}
				}
			}
			// From here on, target distributions and regression weights are no longer gathered.
			first=false;
		}
		// Process files are closed once every tree in the block has stopped.
		if(settings.isDebug() && settings.getOutDir()!=null)
		{
			for(Map.Entry<Long, BufferedWriter> entry:buildProcessOut.entrySet())
			{
				try {
					entry.getValue().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			buildProcessOut.clear();
		}
		return ret;
	}
	
	/**
	 * True when every tree in the list is marked stopped, and also for an empty list; each tree id
	 * must have an entry in treeStops.
	 */
	private boolean isFinish(List<RFTree> runTrees, Map<Integer, Boolean> treeStops)
	{
		boolean ret=true;
		for(int i=0;i<runTrees.size();i++)
		{
			if(!treeStops.get(runTrees.get(i).id()))
			{
				ret=false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Grows the trees before the channel is returned, so that work happens in this call, while
	 * evaluation waits for the iterator's next. The channel has an empty data model and carries at
	 * most two records: the grown trees and then the evaluation results, each held as one opaque
	 * field.
	 */
	@Override
	public CustomRecordChannel getRecordChannel(){
		RunMapper();
		return new CustomRecordChannel() {
			
			@Override
			public DataModel getDataModel() {
				return new DataModel(){
					{
						fields = new Fields();
					}
				};
			}
			
			@Override
			public String getName() {
				return "mapResultsChannel";
			}
			
			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator(){

					@Override
					public boolean hasNext() {
						// False only when nothing is waiting and evaluation is either not needed
						// or already done; e.g. with trees grown and evaluation needed, it stays
						// true through the tree record and the evaluation record.
						if(result==null && (needME && meDone || !needME))
						{
							return false;
						}
						else
						{
							return true;
						}
					}

					@Override
					public float getProgress() {
						return 0;
					}

					@Override
					public KeyedRecord next() {
						if(result==null && (needME && meDone || !needME))
						{
							return null;
						}
						if(result==null)
						{
							if(needME)
							{
								if(!meDone)
								{
									try {
										// Evaluation runs lazily on the first next() that finds no
										// pending tree result. If it throws, the error is passed on
										// to the caller.
										doEvaluations();
										// Evaluation results travel in a separate result object
										// from the trees.
										result= new SmartTreeGrowMapperResult();
										result.setEvaluations(evaluationResult);
									} catch (Exception e) {
										throw new RuntimeException(e);
									}
								}
								else
								{
									result=null;
								}
							}
							else
							{
								result=null;
							}
						}
						if(null == result){
							return null;
						}
						// The waiting result is handed over and the field cleared, so each result
						// is emitted once and the next call moves on to evaluation or to the end.
						final SmartTreeGrowMapperResult presult= result;
						result = null;
						// Each record uses key "1" and one field that holds the whole result
						// object.
						KeyedRecord kr = new KeyedRecord("1",  new Record() {
							
							@Override
							public int getNumFields() {
								return 1;
							}
							
							@Override
							public DataVal getField(int pos) {
								// Only position 0 holds data, and higher positions return null.
								if(pos  > 0){
									return null;
								}
								return ComponentUtils.asOpaqueVal(presult);
							}
						}){};
						return kr;
					}					
				};
			}

		};
		
	}
	
}
