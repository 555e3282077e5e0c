/*
 * Mines event patterns level by level, driven by the results of repeated matching passes. The
 * constructor seeds one single-event pattern per event type, or per type and value category.
 * getPatternForest lazily builds a PatternForest from those patterns and must be called before
 * updateMatchedPattern, which dereferences the forest directly. Each updateMatchedPattern call
 * feeds match results into the forest, rebuilds the candidate list from the surviving leaves,
 * decides whether mining stops, and otherwise grows the forest by one level. The finished flag is
 * the only signal the caller polls.
 */
package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.ebtspe.setting.Setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PatternMining
{
	private static final Logger log = Logger.getLogger(PatternMining.class);

	private Setting setting = null;
	
	/**
	 * Count of entity categories, used by the forest together with the minimum vertical support.
	 */
	private int numberOfEntity = 0;
	private int numberOfTimeInteval = 0;
	
	/**
	 * Created on first getPatternForest call and reused afterwards.
	 */
	private PatternForest patternForest = null;
	/**
	 * Candidate patterns used to grow the next level: seed patterns first, then patterns rebuilt
	 * from the forest's active leaves on every update.
	 */
	private List<Pattern> modelPatterns = new ArrayList<Pattern>();
	
	private boolean finished = false;
	
	/**
	 * Shared by seed creation and forest growth, so node IDs come from one sequence.
	 */
	private NodeIDGenerator nodeIDGen = new NodeIDGenerator();
	
	public PatternMining(Setting setting, int numberOfEntity, int numberOfTimeInterval, boolean hasEventValue, 
	                     Map<Integer,Integer> eventTypeEventValueCats)
	{
		this.setting = setting;
		this.numberOfEntity = numberOfEntity;
		this.numberOfTimeInteval = numberOfTimeInterval;
		
		createOnePatterns(hasEventValue, eventTypeEventValueCats);
	}
	
	public boolean isFinished()
	{
		return finished;
	}

	public PatternForest getPatternForest()
	{
		if (patternForest == null)
		{
			patternForest = new PatternForest(modelPatterns, numberOfEntity, 
			                                  setting.getMinVerticalSupport());
		}
		return patternForest;
	}
	
	/**
	 * Precondition: getPatternForest has already been called, otherwise patternForest is null
	 * here.
	 */
	public void updateMatchedPattern(Map<Integer, List<PatternMatchInfo>> patternMatchResult, 
	                                 List<Integer> inactiveEntityID)
	{
		patternForest.updatePatternMiningResult(patternMatchResult);
		int depth = patternForest.getMaxTreeDepth();
		
		// At depth 1 the surviving single-event patterns carry no time interval, so they are
		// expanded with every interval before growing further.
		if (depth == 1)
		{
			collectValidOnePattern(patternForest.getAllActiveLeafNode());
			createModelPatterns();
		}
		
		if (depth > 1)
		{
			collectValidModelPattern(patternForest.getAllActiveLeafNode());
		}
		
		// Stops when no candidate survived, or when a fixed level limit is set and the current
		// depth has reached it. With auto level, only empty candidates or a non-growable forest
		// end mining.
		if ((modelPatterns.size() == 0)||(!setting.isPatternLevelAuto() && (depth == setting.getMaxPatternLevel())))
		{
			finished = true;
			patternForest.stopTreeGrowth();
		}
		
		if (!finished)
		{
			patternForest.growOneLevel(nodeIDGen, modelPatterns);
		}
		log.debug("--INFO-TREE-treeDepth:"+patternForest.getMaxTreeDepth());
		
		if (!finished)
		{
			// Growth may add nothing, for example when no candidate extends any leaf; the forest
			// reports this through isGrowable.
			finished = !patternForest.isGrowable();
		}
		if(finished)
		{
			log.debug("--INFO-TREE-FINAL-numberOfNodes="+patternForest.getNumberOfNodesInFinalizedTree());
			log.debug("--INFO-TREE-FINAL-maxTreeDepth="+patternForest.getMaxTreeDepth());
		}
	}

	/**
	 * Example with values and a map {0:3, 1:2}: five seeds, (0,0), (0,1), (0,2), (1,0), (1,1),
	 * each with interval -1. Without values each type gets one seed with value -1, and the counts
	 * in the map are ignored.
	 */
	private void createOnePatterns(boolean hasEventValue, Map<Integer,Integer> eventTypeEventValueCats)
	{
		int et, ev;
		if (hasEventValue)
		{
			for (int i : eventTypeEventValueCats.keySet())
			{
				et = i;
				for (ev = 0; ev < eventTypeEventValueCats.get(et); ev++)
				{
					modelPatterns.add(new Pattern(nodeIDGen.nextID(), et, ev, -1));
				}
			}
		}
		else
		{
			for (int i : eventTypeEventValueCats.keySet())
			{
				et = i;
				modelPatterns.add(new Pattern(nodeIDGen.nextID(), et, -1, -1));
			}
		}
	}

	/**
	 * Keyed by node ID, so a node appearing in several leaf collections is kept once, and the
	 * TreeMap returns the patterns in ascending node-ID order.
	 */
	private void collectValidOnePattern(List<Collection<Pattern>> allActiveLeaf)
	{
		Map<Integer,Pattern> tmp = new TreeMap<Integer,Pattern>();
		for (Collection<Pattern> c : allActiveLeaf)
		{
			for (Pattern p : c)
			{
				tmp.put(p.getNodeID(), p);
			}
		}
		
		modelPatterns.clear();
		modelPatterns.addAll(tmp.values());
	}
	
	/**
	 * Here duplicates are judged by event type, value and time interval, not by node ID. The first
	 * occurrence in leaf order wins.
	 */
	private void collectValidModelPattern(List<Collection<Pattern>> allActiveLeaf)
	{
		modelPatterns.clear();
		for (Collection<Pattern> leaf : allActiveLeaf)
		{
			for (Pattern p : leaf)
			{
				if (noDuplicate(modelPatterns, p))
				{
					modelPatterns.add(p);
				}
			}
		}
	}
	
	//if duplicate return false
	private boolean noDuplicate(List<Pattern> all, Pattern one)
	{
		boolean ret = true;
		if (all.size() > 0)
		{
			for (Pattern s : all)
			{
				if (one.isETEVTIEquals(s))
				{
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Builds the cross product of intervals and patterns, interval-major. For example, 2 patterns
	 * and 3 intervals give 6 templates ordered (p1,0),(p2,0),(p1,1),(p2,1),(p1,2),(p2,2).
	 * Templates get node ID -1 because they are not forest nodes. The list is replaced, not
	 * cleared.
	 */
	private void createModelPatterns()
	{
		List<Integer> timeIntervals = new ArrayList<Integer>(numberOfTimeInteval);
		for (int i = 0; i < numberOfTimeInteval; i++)
		{
			timeIntervals.add(i);
		}
		
		List<Pattern> templatePattern = new ArrayList<Pattern>();
		for (int ti : timeIntervals)
		{
			for (Pattern sp : modelPatterns)
			{
				templatePattern.add(new Pattern(-1, sp.getEventType(), sp.getEventValue(), ti));
			}
		}
		
		modelPatterns = templatePattern;
	}
}
