package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.statistics.NodeStatistics;
import com.qualara.ac.tree.chaid.statistics.NodeStatisticsCatTarget;
import com.qualara.ac.tree.i18n.Messages;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ChaidTree implements ACSerializable
{
	private static final long serialVersionUID = 7869463622204131551L;

	private static final Logger log = Logger.getLogger(ChaidTree.class);

	private VarList varList = null;
	private Settings setting = null;
	private FieldSummaries fieldSummaries = null;

	private boolean				isContinuousTarget		= false;

	private int treeDepth	= -1;
	private int nodeCount	= -1;

	private TreeSet<Integer> miningField = new TreeSet<Integer>();

	private NodeIDGenerator nodeIDGenerator = null;

	private Node rootNode = null;

	private List<Node> nonTerminalLeafNode = new ArrayList<Node>();
	
	private double					riskEstimation					= 0;
	private int targetNumberOfCategories=-1;
	private long[][] classificationTable=null;

	public List<Node> getNonTerminalLeafNode() {
		return nonTerminalLeafNode;
	}

	/**
	 * construct a ChaidTree Object
	 */
	public ChaidTree() {
	}

	/**
	 * construct a ChaidTree Object
	 * 
	 * @param setting
	 * @param varList
	 * @param fieldSummaries
	 *            The fieldSummaries is used to check the target's summary statistics before the root node is created
	 */
	public ChaidTree(Settings setting, VarList varList, FieldSummaries fieldSummaries)
	{
		this.setting = setting;
		this.varList = varList;
		this.fieldSummaries = fieldSummaries;
		this.isContinuousTarget = this.varList.getTarget().isContinuous();
		this.targetNumberOfCategories = this.varList.getTarget().getEncoder().getNumOfCategories();
	}

	public Node getRootNode()
	{
		return rootNode;
	}

	// should throw exception to the upper level
	public void createRoot()
	{
		log.debug("createRoot()");
		if (varList.getTarget().getSummary() == null)
		{
			throw new ACException(Messages.NO_FIELD_SUMMARY_TARGET);
		}

		long countOfValidCases = (long) varList.getTarget().getSummary().getValidCount();
		// if there is no valid record or the valid records is less than the minimum number
		// we should stop all further analysis and show the insufficient cases.
		if (countOfValidCases == 0 || (setting.isNodeSizeRequirementAbsolute() && countOfValidCases < setting.getMinParentCasesABS()))
		{
			throw new ACException(Messages.NO_ENOUGH_VALID_RECORD);
		}

		double targetVariance = 0;
		boolean gotTargetStats = false;
		String targetName = varList.getTarget().getName();

		search:
		{
			if (fieldSummaries != null)
			{
				// we must have the summary of the target to do the analysis
				for (FieldSummary f : fieldSummaries)
				{
					if (f.getFieldName().equals(targetName))
					{
						if (isContinuousTarget)
						{
							targetVariance = f.getContinuousStatisticsExt().getVariance();
						}
						gotTargetStats = true;
						// Leaves the whole labeled block at the first summary whose name matches
						// the target, so a later duplicate name is ignored.
						break search;
					}
				}
			}
		}

		if (!gotTargetStats)
		{
			throw new ACException(Messages.NO_FIELD_SUMMARY_TARGET);
		}

		if (isContinuousTarget)
		{
			// target is continuous and whose variance is 0 ====> Y is a constant
			if (targetVariance == 0)
			{
				throw new ACException(ACMessages.METADATA_TARGET_CONSTANT, this.varList.getTarget().getName());
			}
		}

		nodeIDGenerator = new NodeIDGenerator();
		log.debug("create_root_node");
		rootNode = new Node(varList, setting, countOfValidCases, nodeIDGenerator.next());
		// The root is the only leaf that can be split until growOneLevel runs.
		nonTerminalLeafNode.add(rootNode);

		treeDepth = 0;
		nodeCount = 1;
		log.debug("createRoot() end");
	}

	public void writeObject(DataOutput dataOutput) throws IOException
	{
		// Only the depth and the node tree are stored. Node count, mining field, settings and risk
		// values are not restored by readObject.
		dataOutput.writeInt(treeDepth);
		ACSerializationUtils.writeObject(Node.class, rootNode, dataOutput);
	}

	public Object readObject(DataInput dataInput) throws IOException
	{
		treeDepth = dataInput.readInt();
		rootNode = ACSerializationUtils.readObject(Node.class, dataInput);
		// update the non terminal leaf list
		nonTerminalLeafNode = new ArrayList<Node>();
		// The list of leaves that can still be split is rebuilt from the leaf flags, since it is
		// not written out.
		updateNonTerminalLeafNodeList(rootNode);
		return this;
	}

	private void updateNonTerminalLeafNodeList(Node node)
	{
		if (node.isLeaf)
		{
			if (node.isNonTerminalLeaf)
			{
				nonTerminalLeafNode.add(node);
			}
		}
		else
		{
			// recursion
			for (Node n : node.getDirectChild())
			{
				updateNonTerminalLeafNodeList(n);
			}
		}
	}

	/**
	 * get growth level
	 * 
	 * @return
	 */
	public int getTreeDepth()
	{
		return treeDepth;
	}

	public int getNodeCount()
	{
		return nodeCount;
	}

	/**
	 * get the active key count
	 * 
	 * @return
	 */
	public int getActiveKeyCount()
	{
		// One key per pair of input predictor and splittable leaf, e.g. 5 predictors and 4 leaves
		// give 20.
		return setting.getInputIndexList().size() * nonTerminalLeafNode.size();
	}

	/**
	 * get mining field of the tree
	 * 
	 * @return
	 */
	public Set<Integer> getMiningField()
	{
		return miningField;
	}

	/**
	 * compute and grow one level. return true or false indicating whether we should stop growing the tree
	 * 
	 * @param globalBestSplitVariable
	 * @return
	 */
	public boolean growOneLevel(Map<Integer, Predictor> globalBestSplitVariable)
	{
		boolean stop = false;
		int newSplitedNodeCount = 0;
		List<Node> newSplitNonTerminalLeafNode = new ArrayList<Node>();

		for (Node node : nonTerminalLeafNode)
		{
			// look up the global best split variable associated with the node
			int nodeID = node.getId();

			// Assumes every non-terminal leaf has an entry in the map; the value is passed to
			// split() as is, even when the node ID has no entry.
			Predictor splitVariable = globalBestSplitVariable.get(nodeID);

			// return a list of new child node
			List<Node> newChildNode = node.split(splitVariable, this.nodeIDGenerator);

			for (Node child : newChildNode)
			{
				// if the newChild is a non terminal leaf. add it to the new_spliteded nonterminal leaf node list
				if (child.isNonTerminalLeaf)
				{
					newSplitNonTerminalLeafNode.add(child);
				}
			}
			// updata the new splited nodes count
			newSplitedNodeCount += newChildNode.size();
		}
		log.debug(newSplitedNodeCount + " new_splited_nodes");
		// abort growing more levels under the following 2 situations:
		// 1. growing 1 level may add a large number of nodes to the tree and take more time than the user is willing to spend.
		// 2. highly unbalanced data can also result in the tree having many nodes, even though there are few cases at most of the child nodes
		if (newSplitedNodeCount + this.nodeCount > setting.getMaxNodeNumber())
		{
			// remove all the splited node and prepare to exit.
			// since the method removeAllChildren() is not UNDO operation, for example,
			// the statistics instance in the node may have run through several houses of split()/remerge(), must be mangled
			// so just stop here.
			for (Node node : nonTerminalLeafNode)
			{
				// Every split of this pass is undone before returning, so the tree stays at the
				// last accepted level and nonTerminalLeafNode still holds the unsplit leaves.
				node.removeAllChildren();
			}
			if (treeDepth == 0)
			{
				// if first split is splitted too many leaf nodes
				throw new ACException(Messages.FIRST_SPLIT_TOO_MANY_NODES);
			}
			else
			{
				stop = true;
				return stop;
			}
		}

		// update non-terminal leaf nodes list
		this.nonTerminalLeafNode = newSplitNonTerminalLeafNode;

		// update growth level
		this.treeDepth++;

		// update node count
		this.nodeCount += newSplitedNodeCount;

		// update mining field
		for (Predictor p : globalBestSplitVariable.values())
		{
			// The mining field is a sorted set, so a predictor chosen for several nodes is
			// recorded once.
			miningField.add(p.getKey().getPredictorIndex());
		}

		return stop;
	}

	/**
	 * check whether we should continue to grow the tree
	 * 
	 * @return
	 */
	public boolean checkStoppingRule()
	{
		// if we reach the max tree depth, we should stop
		boolean stop = false;
		// An exact match is used; the depth rises by one per accepted level, so it cannot skip
		// past the maximum.
		if (treeDepth == setting.getMaxTreeDepth())
		{
			stop = true;
		}

		// if all branches are terminated, we should stop
		if (this.nonTerminalLeafNode.isEmpty())
		{
			stop = true;
		}

		return stop;
	}

	public double getTreeRiskEstimation()
	{
		return this.riskEstimation;
	}

	public long[][] getClassificationTable()
	{
		if(classificationTable!=null)
			return classificationTable.clone();
		else
			return null;
	}
	public void computeRiskEstimationModelExplanation(){
		if(!isContinuousTarget)
		{
			// The table is rebuilt on each call, so counts from an earlier run do not add up.
			classificationTable = new long[targetNumberOfCategories][targetNumberOfCategories];
		}
		Tuple2<Double,Double> r = computeRiskEstimationModelExplanation(rootNode);
		// Mean leaf risk weighted by case count, e.g. leaves with 100 cases at risk 0.2 and 300 at
		// 0.1 give (20+30)/400 = 0.125. If the root's case weight is 0 this gives NaN.
		riskEstimation = r._1()/r._2();
	}

	private Tuple2<Double,Double> computeRiskEstimationModelExplanation(Node node)
	{
		double t1=0;
		double t2=0;
		if(node.isLeaf())
		{
			node.computeRiskEstimation();
			NodeStatistics nodeStats=node.getStatistics();
			t2=nodeStats.getNF();
			t1=t2*nodeStats.getRiskEstimation();
			if(!isContinuousTarget)
			{
				int assignment = (int)nodeStats.getAssignment();
				// When the target is not continuous, the leaf statistics must be the categorical
				// kind or this cast throws.
				NodeStatisticsCatTarget nsc = (NodeStatisticsCatTarget)nodeStats;
				double[] cf = nsc.getCellFrequency();
				for(int i=0;i<targetNumberOfCategories;i++)
				{
					// Rows are indexed by the category the leaf assigns and columns by the
					// observed category. The cast assumes the assignment is a whole category index
					// within the target's range.
					classificationTable[assignment][i]+=cf[i];
				}
				
			}
		}
		else
		{
			Tuple2<Double,Double> r = null;
			for(Node c:node.getDirectChild())
			{
				r = computeRiskEstimationModelExplanation(c);
				t1+=r._1();
				t2+=r._2();
			}
		}
		return new Tuple2<Double,Double>(t1,t2);
	}

}
