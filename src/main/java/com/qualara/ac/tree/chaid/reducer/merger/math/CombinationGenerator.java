package com.qualara.ac.tree.chaid.reducer.merger.math;

import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * CombinationGenerator can produce all the possible combinations of the given
 * categories, that is, split the given categories into two distinct parts.
 */
public class CombinationGenerator {

	/**
	 * Splits the categories into two nonempty groups, each unordered pair once; e.g. {1,2,3} gives
	 * {1}|{2,3}, {1,2}|{3}, {1,3}|{2}.
	 */
	private List<Integer> allCategories = new ArrayList<Integer>();
	
	private int max = 0;
	
	private List<List<Integer>> cat1 = new ArrayList<List<Integer>>();
	private List<List<Integer>> cat2 = new ArrayList<List<Integer>>();
	
	/**
	 * Constructor of CombinationGenerator
	 * 
	 * @param allCategories the categories to be split
	 */
	public CombinationGenerator(List<Integer> allCategories) {
		
		this.allCategories = allCategories;
		// The first group never holds more than half the categories, since the larger side is
		// covered by the complement.
		max = allCategories.size() / 2;
	}
	
	/**
	 * Generate all the possible combination
	 * 
	 * @return a tuple of list of group categories
	 */
	public Tuple2<List<List<Integer>>, List<List<Integer>>> generate() {
		
		List<Integer> empty = new ArrayList<Integer>();
		getCombinations(empty, allCategories);
		return new Tuple2<List<List<Integer>>, List<List<Integer>>>(cat1, cat2);
	}
	
	private void getCombinations(
			List<Integer> prefix,
			List<Integer> s) {
		
		List<Integer> c1, c2, sub;
		
		if (s.size() > 0) {
		
			//must use a copy here
			c1 = new ArrayList<Integer>(prefix);
			c1.add(s.get(0));
			// Reaching the size limit also stops the recursion below this prefix.
			if (c1.size() <= max) {
				
				//a combination may already be present as the complement of an
				//earlier one; in that case it is not added once more.
				if (!cat2.contains(c1)) {
				
					cat1.add(c1);
					
					//must use a copy here
					c2 = new ArrayList<Integer>(allCategories);
					c2.removeAll(c1);
					cat2.add(c2);
					
					sub = s.subList(1, s.size());
					getCombinations(c1, sub);
					// Includes s.get(0) first, then skips it, so groups come out in the order of
					// the input list.
					getCombinations(prefix, sub);
				}
			}
		}
	}
}
