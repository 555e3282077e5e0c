package com.qualara.ac.srf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.ac.srf.tree.split.SplitRule;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules the tree growing rests on: the choice of a split and when adding trees stops.
 */
public class SRFRulesTest {

	@Test
	public void categoriesAreSplitInTheOrderOfTheirMeanTarget() {
		// category 0 has mean 1, category 1 mean 10, category 2 mean 2: {0, 2} against {1}
		RegSplitStatistics s = new RegSplitStatistics(4, false, 3);
		s.update(0, 1, 2);
		s.update(1, 10, 1);
		s.update(2, 2, 1);
		SplitRule rule = s.findBestSplit();
		assertEquals(Arrays.asList(0, 2), rule.getLeftCategories());
		assertEquals(3, rule.getLeftCaseCount());
		// squared deviations 106 - 14^2 / 4 = 57 before; 6 - 4^2 / 3 on the left and 0 on the right after
		assertEquals(57 - (6 - 16.0 / 3), rule.getImprovement(), 1e-9);
	}

	@Test
	public void continuousBinsAreCutWhereTheGiniImpurityFallsMost() {
		// bins 0 and 1 hold category 0, bin 2 category 1: the cut after bin 1 leaves both sides pure
		ClsSplitStatistics s = new ClsSplitStatistics(0, true, 4, 2);
		s.update(0, 0, 3);
		s.update(1, 0, 1);
		s.update(2, 1, 4);
		SplitRule rule = s.findBestSplit();
		assertEquals(1, rule.getSplitBin());
		// 8 (1 - 0.5^2 - 0.5^2) = 4 before, 0 after
		assertEquals(4.0, rule.getImprovement(), 1e-9);
		assertTrue(rule.goLeft(new double[] { 1 }));
		assertFalse(rule.goLeft(new double[] { 2 }));
		// one category only: nothing to split
		ClsSplitStatistics pure = new ClsSplitStatistics(0, true, 4, 2);
		pure.update(0, 1, 2);
		pure.update(3, 1, 2);
		assertNull(pure.findBestSplit());
	}

	@Test
	public void addingTreesStopsOnceTheAccuracyStopsGrowing() {
		StopRule rule = new StopRule();
		assertFalse(rule.acceptStop(null, Arrays.asList(0.8, 0.9)));
		assertTrue(rule.acceptStop(null, Arrays.asList(0.8, 0.9, 0.85)));
		// the trees up to the best accuracy are kept
		assertEquals(2, rule.getAccTreeIndex());
	}
}
