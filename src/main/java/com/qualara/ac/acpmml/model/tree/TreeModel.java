package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.predicate.CompoundBooleanOperator;
import com.qualara.ac.acpmml.common.predicate.CompoundPredicate;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.PredicateType;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TreeModel extends BaseModel implements ScoreModel {

  private static final Logger log = Logger.getLogger(TreeModel.class);

  private Node rootNode;
  
  //created once in finishSetup and reused for each scored record
  EncodedRecord encodedRecord;
  
  //options
  MissingValueStrategy missingValueStrategy = MissingValueStrategy.none;
  NoTrueChildStrategy  noTrueChildStrategy = NoTrueChildStrategy.returnNullPrediction;
  double missingValuePenalty = 1.0;
  double missingValueSurrogatePenalty = 0.9;	

  private boolean fBoosted;
  private List<Node> fBoostedRoots;
  private int fNumTargetCates;
  private DataVal[] fPredictedCategs;

  public TreeModel(ScoreModel parent) {
    super(parent);
  }


  @Override
  public boolean finishSetup(){

    boolean result = super.finishSetup();
    if(result){

      //always false
      missingOutlierHandler.setHandleMissing(false).setHandleOutlier(false)
      	.setHandleFactorMissing(false);	

      //encoded record
      encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);	

      fPredictedCategs = ScoreUtils.getCategories(target);
      fNumTargetCates = fPredictedCategs.length;

    }
    return result;
  }


  /**
   * internal method to compute the score for the given root node and its child nodes
   * @param treeNode root node to start scoring from
   * @param inputRecord input record for scoring
   * @param isEncoded flag which specifies whether the input record is categorical string data or already encoded as doubles
   * @return output record containing various computed scores
   */
  private Record getTreeScore(Node treeNode, Record inputRecord, boolean isEncoded) {

    if(log.isTraceEnabled()){			
      recordCount++;
      log.trace("Score input record(" + isEncoded + ") " + recordCount + ": " + ScoreUtils.toString(inputRecord));
    }

    //encode the input record
    inputRecord = super.score(inputRecord, isEncoded);	

    OutputRecord outputRecord = getOutputRecord();
    Record result = outputRecord;
    // The encoded record is a shared field reused for every record, so scoring is not reentrant
    // across threads.
    encodedRecord.encode(inputRecord, isEncoded);
    if(log.isTraceEnabled()) log.trace("Score input encoded record: " + ScoreUtils.toString(encodedRecord));

    StringBuffer logBuffer = new StringBuffer();
    int numOfSurrogate = 0;
    int numOfPenalty = 0;
    boolean bOut = false;
    boolean bNull = false;


    //score in a while loop checking the predicate  
    treeWalk: while(!treeNode.isLeaf()){

      // the first matching predicate will be used
      int mid = -1; //match index
      int sid = -1; //surrogate index

      int childCount = treeNode.getChildCount();
      childWalk: for(int i=0; i<childCount; i++){

        // check the predicate in each child, preferably match (True), but if none is found
        // prepare surrogate
        ScorePredicate predicate = treeNode.getChild(i).getPredicate();
        if (predicate==null) continue childWalk;
        PredicateResult predicateResult = predicate.evaluate(encodedRecord);

        // False children are skipped; a True child is taken at once, and the first SurrogateTrue
        // child is remembered in case no True child is found.
        if(predicateResult == PredicateResult.False) continue childWalk; 

        if(predicateResult == PredicateResult.True){
          mid = i;
          if(log.isTraceEnabled()){
            logBuffer.append(treeNode.getChild(mid).getNodeStats().getId());
            logBuffer.append(" ");
          }
          break childWalk; //scored
        }

        if((predicateResult == PredicateResult.SurrogateTrue) && (sid == -1)) sid=i;

      }

      // if predicate is not found , lookup for surrogate
      if(mid == -1){
        mid = sid;  
        if(mid != -1){
          numOfSurrogate++;
          if(log.isTraceEnabled()){
            logBuffer.append(treeNode.getChild(mid).getNodeStats().getId());
            logBuffer.append("(S) ");
          }
        }
      }

      //Handling  surrogate for compound predicates
      if( (mid == -1) && (childCount > 0)) {

        Node childNode = treeNode.getChild(0);          
        ScorePredicate childPredicate = childNode.getPredicate();

        if( (childPredicate != null) 
            && (childPredicate.getPredicateType() == PredicateType.CompoundPredicate)
            && (((CompoundPredicate)childPredicate).getBooleanOperator() == CompoundBooleanOperator.surrogate)){

          int nSurrogates = (((CompoundPredicate)childPredicate).getPredicates()).size();

          // Level s starts at 1 because level 0 was already tried by the ordinary evaluate call
          // above, and the levels are tried in order so an earlier surrogate wins.
          surrogateWalk: for(int s=1; s<nSurrogates; s++){

            childWalk: for(int i=0; i<childCount; i++){

              childPredicate = treeNode.getChild(i).getPredicate();

              if( (childPredicate == null) || (childPredicate.getPredicateType() != PredicateType.CompoundPredicate) ) continue childWalk;

              CompoundPredicate compoundPredicate = (CompoundPredicate)childPredicate;

              if(compoundPredicate.getBooleanOperator() != CompoundBooleanOperator.surrogate) continue childWalk;

              PredicateResult predResult = compoundPredicate.evaluateSurrogate(encodedRecord, s);

              if(predResult == PredicateResult.False) continue childWalk; 

              if(predResult == PredicateResult.True){
                mid = i;
                numOfSurrogate++;
                break surrogateWalk; 
              }

              // sid still holds any SurrogateTrue index from the first pass, so a partial match
              // found there is preferred over one found at this level.
              if((predResult == PredicateResult.SurrogateTrue) && (sid == -1)) sid=i;

            }

            // A SurrogateTrue fallback ends the search at the first level that produced one;
            // deeper levels are not tried.
            if(mid == -1) mid = sid;
            if(mid != -1) {

              numOfSurrogate++;
              if(log.isTraceEnabled()){
                logBuffer.append(treeNode.getChild(mid).getNodeStats().getId());
                logBuffer.append("(SS) ");
              }
              break surrogateWalk;
            }

          }// handling compound predicates

        }

      }// no predicate found


      // missing value strategy
      if(mid==-1){

        switch (missingValueStrategy) {
        case none:
          break;
        case lastPrediction:
          bOut = true;
          break;
        case nullPrediction:
          bOut = true;
          bNull = true;
          break;
        case defaultChild:
        {
          int count = treeNode.getChildCount();
          ScoreNodeStats nodeStats = treeNode.getNodeStats();

          //default child
          String defChild = nodeStats.getDefaultChild();

          //search in children
          Node defNode = null;
          int defNodeIndex = -1;
          for(int j=0; j<count; j++){
            Node nextNode = treeNode.getChild(j);
            if(nextNode.getNodeStats().getId().equals(defChild)){
              defNode = nextNode;
              defNodeIndex = j;
              break;
            }
          }

          //move node
          if(defNode != null) {
            mid = defNodeIndex;
            numOfPenalty++;
            if(log.isTraceEnabled()){
              logBuffer.append(treeNode.getChild(mid).getNodeStats().getId());
              logBuffer.append("(Default) ");
            }
          }
          break;
        }
        case aggregateNodes:
          if(target.isCategorical()){
            //populate leaf nodes				
            double[] vRecord = new double[categories.length];	
            for (int i = 0; i < vRecord.length; i++) vRecord[i] = 0;
            aggregateNodes(treeNode, 0, encodedRecord, vRecord);

            //update the agg. value
            int winner=-1;
            // Starting the maximum at 0 means a winner exists only if some category has a positive
            // count; all zeros gives a null prediction.
            double recordMax = 0;
            double recordTotal = 0;
            for(int i=0; i<vRecord.length; i++){
              if(vRecord[i] > recordMax){
                recordMax = vRecord[i];
                winner = i;
              }
              recordTotal += vRecord[i];
            }

            //winner
            if(winner >= 0){
              outputRecord.setPrediction(categories[winner]);
              // For example counts of {6, 2, 2} give prediction category 0 with confidence 6/10 =
              // 0.6.
              outputRecord.setConfidence(recordMax/recordTotal);
              setTreeNodeId(outputRecord,"-1");// no single node id available here
              bOut = true;
              // Clearing treeNode skips the embedded-model and leaf-stat output below, so the
              // aggregated prediction set here stays in place.
              treeNode = null;

            } else {
              bOut = true;			        
              bNull = true;
            }					

          }		    		
          break;
        case weightedConfidence:
          if(target.isCategorical()){

            // internal node stats
            ScoreNodeStats nodeStats = treeNode.getNodeStats();

            //get all the pert. child nodes
            ArrayList<Integer> childVec = new ArrayList<Integer>();
            for(int j=0; j<childCount; j++){
              ScorePredicate predicate = treeNode.getChild(j).getPredicate();
              if(predicate == null) continue;
              PredicateResult predicateResult = predicate.evaluate(encodedRecord);
              if(predicateResult != PredicateResult.False) childVec.add(j); 
            }

            //compute vote weights for child classes
            double nRecordCount = nodeStats.getRecordCount();
            double[] confArray = ArrayUtils.newArray(categories.length, 0.0);
            double confMax = 0;
            int winner = -1;

            for(int j=0; j<categories.length; j++){

              double conf = 0;
              for(int k=0; k<childVec.size(); k++){						
                Node nextNode = treeNode.getChild(childVec.get(k));
                TreeClsNodeStats nextClsNodeStats = (TreeClsNodeStats)nextNode.getNodeStats();
                // Each child's class probability is weighted by its share of the parent's records;
                // for example children holding 30 and 70 of 100 records with probabilities 0.5 and
                // 0.2 give 0.3*0.5 + 0.7*0.2 = 0.29.
                conf += ( (nextClsNodeStats.getRecordCount()/nRecordCount) * (nextClsNodeStats.getProbability(categories[j])));					
              }

              if(conf > confMax) {
                confMax = conf;
                winner = j;
              }
              confArray[j] = conf;
            }

            //winner
            if(winner>=0){
              outputRecord.setPrediction(categories[winner]);	    		
              outputRecord.setConfidence(confMax);
              outputRecord.setProbability(confArray[winner]);

              if(outputRecord.containsProbablityMap()){            	
                for(int j = 0; j< categories.length; j++){
                  outputRecord.setProbability(categories[j], confArray[j]);
                }
              }

              setTreeNodeId(outputRecord,"-1");// no single node id available here
              bOut = true;
              // Clearing treeNode keeps the weighted vote from being overwritten by leaf stats
              // below.
              treeNode = null;

            } else {
              bOut = true;			        
              bNull = true;
            }					

          }		    		
          break;

        default: //use biggest child
          // Any strategy not listed above moves to the biggest child and counts as a surrogate
          // step, so it receives the surrogate penalty on the leaf confidence.
          mid = treeNode.getNodeStats().getBiggestChild();
          numOfSurrogate++; // for penalty

          if(log.isTraceEnabled()){
            logBuffer.append(treeNode.getChild(mid).getNodeStats().getId());
            logBuffer.append("(Biggest) ");
          }
          break;

        }


      }// missing value strategy

      // A strategy that decided the outcome leaves the walk before the no-true-child handling.
      if(bOut) break;

      // move to next node
      if(mid >= 0){

        Node nextNode = treeNode.getChild(mid);
        treeNode = nextNode;
      } else { //no true child

        // Reached only when no child was chosen; the default case leaves bOut false, so the loop
        // revisits the same node.
        switch (noTrueChildStrategy) {
        case returnNullPrediction:	
          bOut = true;
          bNull = true;
          break;
        case returnLastPrediction:
          bOut = true;
          break;
        default:
          break;
        }
      }

      if(bOut) break;

    }//while loop to find leaf

    if(log.isTraceEnabled()) log.trace("Score child nodes: " + logBuffer.toString());

    // A leaf with an embedded model delegates the whole result to that model, replacing the output
    // record.
    ScoreModel embeddedModel = (treeNode!=null)? treeNode.getEmbeddedModel(): null;	

    if(embeddedModel!=null){

      // set the score and prob
      result = embeddedModel.score(inputRecord, isEncoded);
      if(log.isTraceEnabled()) log.trace("Score embedded model output record: " + ScoreUtils.toString(result));

    } else {

      if (bNull){

        // A null outcome clears any values set earlier and reports node id -1.
        outputRecord.clear();	
        setTreeNodeId(outputRecord,"-1");// no single node id available here

      } else if (treeNode!=null) {

        ScoreNodeStats nodeStats = treeNode.getNodeStats();	
        if(target.isContinuous()){

          TreeRegNodeStats regNodeStats = (TreeRegNodeStats) nodeStats;		    	
          outputRecord.setPrediction(regNodeStats.getPrediction());
          outputRecord.setStdDev(regNodeStats.getStdDev());

        } else {

          TreeClsNodeStats clsNodeStats = (TreeClsNodeStats) nodeStats;

          double conf = 0;
          conf = clsNodeStats.getConfidence();
          
          // A leaf with zero confidence and no training records becomes NaN, which is then passed
          // through as missing instead of being scaled by the penalty coefficient.
          if(conf == 0 && clsNodeStats.getRecordCount() == 0)
          	conf = Double.NaN;

          outputRecord.setPrediction(clsNodeStats.getPrediction());	    	

          //set confidence
          if(outputRecord.contains(ScoreResultType.Confidence)){

            double coef = 1.0;
            // Each surrogate or biggest-child step multiplies the confidence by the surrogate
            // penalty, and each default-child step by the missing value penalty; for example two
            // surrogate steps at 0.9 give coef 0.81, so a leaf confidence of 0.8 becomes 0.648.
            for(int sur = 0; sur<numOfSurrogate; sur++) coef *= missingValueSurrogatePenalty;
            for(int k=0; k < numOfPenalty; k++) coef *= missingValuePenalty;

            if(MissingValue.isMissing(conf))
          	  outputRecord.setConfidence(conf);
            else
            	outputRecord.setConfidence(coef*conf);
          }                


          //set probability or nodemap
          if(outputRecord.contains(ScoreResultType.Probability)){

            outputRecord.setProbability(clsNodeStats.getProbability(clsNodeStats.getPrediction()));

          }

          if(outputRecord.containsProbablityMap()){            	
            for(DataVal category: categories){
              outputRecord.setProbability(category, clsNodeStats.getProbability(category));
            }
          }


        }

        // node id
        setTreeNodeId(outputRecord, nodeStats.getId());

      }

      if(log.isTraceEnabled()) log.trace("Score output record: " + (bNull? "NULL": ScoreUtils.toString(outputRecord)));

    }

    return result;
  } // end of getTreeScore

  /**
   * internal method to compute the combined score over all boosted root nodes
   * @param inputRecord input record for scoring
   * @param isEncoded flag which specifies whether the input record is categorical string data or already encoded as doubles
   * @return output record containing various computed scores
   */

  private Record getBoostedTreeScore(Record inputRecord, boolean isEncoded) {
   
    double[] sumOfConf = new double[fNumTargetCates];
    double totalConf = 0;
    
    for (int i = 0; i < fNumTargetCates; i++) {
      sumOfConf[i]=0.0;
    }

    for (int i= 0; i < fBoostedRoots.size(); i++) {
    	Node treeNode = fBoostedRoots.get(i);
    	OutputRecord record = (OutputRecord) getTreeScore(treeNode, inputRecord, isEncoded);

			double conf = record.getConfidence();
			int index = getIndexOf(record.getPrediction());
			// A prediction outside the known categories, such as a null prediction, makes the
			// whole result null.
			if(index == -1)	{
				totalConf = Double.NaN;
				break;
			}
			
			sumOfConf[index]+=conf;
			totalConf+=conf;
    }
    
    // A NaN or non-positive total means no usable vote, so only a null prediction is set.
    if (MissingValue.isMissing(totalConf) || totalConf <= 0) {
    	outputRecord.setPrediction(ScoreUtils.makeNullVal(target.getStorage()));
    	return outputRecord;
    }

    // determine winner
		double max = sumOfConf[0];
		int predI =0;
		for(int i = 1; i < fNumTargetCates; i++) {
			if (max < sumOfConf[i]){
				max = sumOfConf[i];
				predI = i;
			}
		}

    
    DataVal value = (DataVal)fPredictedCategs[predI];

    outputRecord.setPrediction(value);
    // For example sums {1.2, 0.6} give the first category with confidence 1.2/1.8 ≈ 0.667.
    outputRecord.setConfidence(max/totalConf);
    
    return outputRecord;
  }

/**
 * Returns the position of prediction in the target categories using equals, or -1 when absent.
 */
private int getIndexOf(DataVal prediction) {

	for (int i = 0; i < fNumTargetCates; i++) {
		DataVal currentCategory = fPredictedCategs[i];
		if (currentCategory.equals(prediction)){
		  return i;
		}
	}

return -1;
}


  /* (non-Javadoc)
   * @see com.qualara.ac.acpmml.model.ScoreModel#score(com.qualara.datarecord.Record, boolean)
   */
  @Override
  public Record score(Record inputRecord, boolean isEncoded) {

  	if (!fBoosted)
  		return getTreeScore(rootNode, inputRecord, isEncoded);
  	else
  		return getBoostedTreeScore(inputRecord, isEncoded);
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ac.acpmml.model.BaseModel#getPossibleResultDescriptors()
   */
  @Override
  protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
    List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
    // When the base class supplies descriptors, only prediction, probability, confidence, standard
    // error and entity id are kept and stored as the result descriptors.
    if(result != null) {
    	List<ScoreResultDescriptor> possibleResultDescriptors = new ArrayList<ScoreResultDescriptor>();
    	for (ScoreResultDescriptor descriptor : result) {
    		ScoreResultType type = descriptor.getResultType();
    		if (type==ScoreResultType.PredictedValue || type==ScoreResultType.Probability || type==ScoreResultType.Confidence || type==ScoreResultType.StandardError || type==ScoreResultType.EntityId) {
    			possibleResultDescriptors.add(descriptor);
    		}
    	}
    	setResultDescriptors(possibleResultDescriptors);
    } else {
    	// special handling of descriptors for boosted mode
    	result = new ArrayList<ScoreResultDescriptor>();
    	// Boosted mode offers only prediction and confidence, since the combined score fills only
    	// those.
    	if(fBoosted) {
      	if(settings.isOutputPrediction() || settings.isOutputAll()) {
      		result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage()));
      	}
      	if (settings.isOutputConfidence() || settings.isOutputAll()) {
      		ScoreResultDescriptor scoreResultDescriptor;
					scoreResultDescriptor = new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(), target.getStorage());
					scoreResultDescriptor.setTag("confidence");
					result.add(scoreResultDescriptor);
				}
      	return result;
    	}
  		// An embedded tree without its own target borrows the parent's target before its
  		// descriptors are built.
  		if(target == null && parent != null) {
      	// no own target, take the target of the parent
      	target = parent.getTarget();
      } 
    	if(settings.isOutputPrediction() || settings.isOutputAll()) {
    		result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage()));
    	}
    	if (target.isContinuous()) {
    		if (settings.isOutputStandardDeviation() || settings.isOutputAll()) {
    			result.add(new ScoreResultDescriptor(ScoreResultType.StandardError, target.getName(), target.getStorage()));
            }
    	} else {
    		if (settings.isOutputConfidence() || settings.isOutputAll()) {
    			ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(), target.getStorage());
          scoreResultDescriptor.setTag("confidence");
          result.add(scoreResultDescriptor);
          }
            if (settings.isOutputProbability() || settings.isOutputAll()) {
            	result.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target.getStorage()));
            }
            if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
            	for (int i = 0; i < categories.length; i++) {
            		result.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target.getStorage(), categories[i]));
            	}
            }
    	}
    	if (settings.isOutputNodeID() || settings.isOutputAll()) {
    		ScoreResultDescriptor nodeId = new ScoreResultDescriptor() {
        	{
            resultType = ScoreResultType.EntityId;
            tag = "tree-nodeid";
            target = TreeModel.this.target.getName();
            targetStorage = TreeModel.this.target.getStorage();
            name = "NodeID";
          }
        };
        result.add(nodeId);
      }
    }
    return result;
  }


  @Override
  public ModelType getType() {
    return ModelType.TreeModel;
  }
  
  @Override
  public String getSubType() {
  	if(fBoosted)
  	  return "TREE_BOOSTED";
  	else
  		return "TREE_PMML";
  }


  /**
   * Sets the node ID on the given outputRecord.  If the user does not want
   * an integer output, then just simply set it.  Otherwise, an attempt is
   * made to see whether the incoming ID is an integer or not.  If not, then
   * set the output ID to -1.
   * 
   * @param outputRecord output scoring record
   * @param id the incoming node ID
   */
  private void setTreeNodeId(OutputRecord outputRecord, String id)
  {
	// With integer ids enabled, any id that does not parse as an int, including null, is reported
	// as -1.
	if (settings.isOutputIntNodeID())
	{		
		int nId = -1;
		try{
			nId = Integer.parseInt(id);
		} catch(Exception e) {
			nId = -1;
		}
		outputRecord.setTreeNodeId(nId);
	}
	else
	{
		outputRecord.setTreeNodeId(id);
	}
  }
  


  /**
   * method to aggregate probabilities from leaf nodes with classifier models
   * @param treeNode current node for scoring
   * @param childIndex index of child
   * @param encodedRecord encoded input record for scoring
   * @param vRecord result
   * @return true if only no errors occur
   */
  private boolean aggregateNodes(Node treeNode, int childIndex, EncodedRecord encodedRecord, double[] vRecord) { 
    boolean result = false;
    if (treeNode != null) {

      if(treeNode.isLeaf()){

        for(int i = 0; i < vRecord.length; i++) {
          TreeClsNodeStats clsNodeStats = (TreeClsNodeStats)(treeNode.getNodeStats());
          vRecord[i] += clsNodeStats.getRecordCount(categories[i]);

        }

      } else {
        int childCount = treeNode.getChildCount();

        // Children are scanned from childIndex, so the index returned by getLeafNode limits which
        // siblings of the reached node are followed.
        childWalk: for(int i=childIndex; i<childCount; i++){

          // follow every child whose predicate is not False
          ScorePredicate predicate = treeNode.getChild(i).getPredicate();
          if (predicate==null) continue childWalk;
          PredicateResult predicateResult = predicate.evaluate(encodedRecord);

          if(predicateResult != PredicateResult.False) {

            Node nextNode = treeNode.getChild(i);
            int[] index = {0};
            // Descends first along True children, then aggregates from wherever that descent
            // stopped.
            Node leafNode = this.getLeafNode(nextNode, index, encodedRecord);

            if(leafNode != null)
              aggregateNodes(leafNode, index[0], encodedRecord, vRecord);

          }

        }//walk children      
      }
      result = true;	    
    } 

    return result;
  }


  /**
   * method to get leaf node with True predicate from the given node 
   * @param treeNode current node for scoring
   * @param index child index
   * @param encodedRecord encoded input record for scoring
   * @return the node reached, or null if treeNode is null
   */
  private Node getLeafNode(Node treeNode, int[] index, EncodedRecord encodedRecord)
  {
    Node result = null;
    if(treeNode != null){
      // score in a while loop checking the predicate
      treeWalk: while(!treeNode.isLeaf()){

        int mid = -1; //match index

        int childCount = treeNode.getChildCount();
        // Stops at the first child whose predicate is not False; a result other than True ends the
        // descent at the current node.
        childWalk: for(int i=0; i<childCount; i++){

          ScorePredicate predicate = treeNode.getChild(i).getPredicate();
          if (predicate==null) continue childWalk;
          PredicateResult predicateResult = predicate.evaluate(encodedRecord);

          if(predicateResult == PredicateResult.False) continue childWalk; 

          if(predicateResult == PredicateResult.True){
            mid = i;
          }

          break childWalk; 

        }

        // no predicate found, terminate
        if(mid == -1){
          break treeWalk;
        }

        treeNode = treeNode.getChild(mid);

      }//while loop to find leaf

      result = treeNode; 
    }

    return result;	  
  }



  /**
   * method to set the root node of the Tree
   * @param node Root of Tree node
   */
  public void setRoot(Node node){
    rootNode = node;
  }



  public MissingValueStrategy getMissingValueStrategy() {
    return missingValueStrategy;
  }


  public void setMissingValueStrategy(MissingValueStrategy missingValueStrategy) {
    this.missingValueStrategy = missingValueStrategy;
  }


  public NoTrueChildStrategy getNoTrueChildStrategy() {
    return noTrueChildStrategy;
  }


  public void setNoTrueChildStrategy(NoTrueChildStrategy noTrueChildStrategy) {
    this.noTrueChildStrategy = noTrueChildStrategy;
  }


  public double getMissingValuePenalty() {
    return missingValuePenalty;
  }


  public void setMissingValuePenalty(double missingValuePenalty) {
    this.missingValuePenalty = missingValuePenalty;
    // Both penalties are set together, so one value is used for surrogate, biggest-child and
    // default-child steps.
    this.missingValueSurrogatePenalty = missingValuePenalty;
  }


  public Node getRootNode() {
    return rootNode;
  }


  public EncodedRecord getEncodedRecord() {
    return encodedRecord;
  }

  /**
   * Switches scoring to the boosted path; rootNode is then not used by score.
   */
  public void setMultipleNodes(List<Node> fBoostedRoots) {
  	this.fBoostedRoots = fBoostedRoots;
  	fBoosted = true;
  }


  @Override
  public String toString() {
    return "TreeModel [encodedRecord=" + encodedRecord
        + ", missingValuePenalty=" + missingValuePenalty
        + ", missingValueStrategy=" + missingValueStrategy
        + ", noTrueChildStrategy=" + noTrueChildStrategy + ", rootNode="
        + rootNode + ", toString()=" + super.toString() + "]";
  }  
}
