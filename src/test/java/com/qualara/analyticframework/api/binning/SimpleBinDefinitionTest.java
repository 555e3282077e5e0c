package com.qualara.analyticframework.api.binning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SimpleBinDefinitionTest {

	@Test
	public void unknownValuesAreWorkedOutFromTheData() {
		// a given width: bins of 2 from the lowest value cover 1..8 in 4 bins ending at 9
		SimpleBinDefinition d = SimpleBinDefinition.calculateBins(new SimpleBinDefinition(null, 2.0, null, null), 1, 8, 100);
		assertEquals(Long.valueOf(4), d.getBinCount());
		assertEquals(1.0, d.getBinStart());
		assertEquals(9.0, d.getBinEnd());
		// nothing given: Wilkinson's rule on 1000 records gives 32 bins over the range
		d = SimpleBinDefinition.calculateBins(new SimpleBinDefinition(null, null, null, null), 1, 8, 1000);
		assertEquals(Long.valueOf(32), d.getBinCount());
		assertEquals(7.0 / 32, d.getBinWidth());
		assertTrue(d.isFullDefinition());
	}

	@Test
	public void invalidSpecIsCleared() {
		HexBinSpec spec = new HexBinSpec("out", "in", 0L, 1.0, 5.0, 2.0);
		assertFalse(spec.isValidBinSpec());
		spec.clearInvalidSpec();
		assertTrue(spec.isValidBinSpec());
		assertFalse(spec.isFullDefinition());
	}
}
