/*
 * Records how old category codes map to merged new codes, and whether the field is ordinal;
 * isConstantAfterRule checks whether the merge collapses everything into one code.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.datarecord.DataVal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rule for merging information with supervision
 */
public class SupervisedMergeRule extends AbstractTransformRule implements TransformRule {
	
	private boolean isOrdinal = false;
	private Map<Integer, Integer> old2newMap = null;
	
	public SupervisedMergeRule() {
		this(false, null);
	}
	
	public SupervisedMergeRule(boolean isOrdinal, Map<Integer, Integer> old2newMap) {
		this.isOrdinal = isOrdinal;
		this.old2newMap = old2newMap;
	}

	@Override
	public TransformType getType() {
		return TransformType.SUPERVISED_MERGE;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		throw new UnsupportedOperationException();
	}


	@Override
	public String toString() {
		return "SupervisedMergeRule [isOrdinal=" + isOrdinal + ", old2newMap="
				+ old2newMap + "]";
	}

	public boolean isConstantAfterRule() {
		boolean result = false;
		// Counts the distinct target codes: {0→0, 1→0, 2→0} gives the set {0} and so true, and an
		// empty map also gives true. The map must be non-null here, which the no-argument
		// constructor does not provide.
		Set<Integer> newSet = new HashSet<Integer>();
		for (Map.Entry<Integer, Integer> entry : old2newMap.entrySet()) {
			newSet.add(entry.getValue());
		}
		result = newSet.size() <= 1;
		return result;
	}

	public boolean isOrdinal() {
		return isOrdinal;
	}

	public Map<Integer, Integer> getOld2newMap() {
		return old2newMap;
	}

}
