/*
 * Checks that the descriptive statistics result can be built from separate partial passes. map
 * feeds CSV rows into a fresh DataDescriptiveRedResult, two such partial results are merged and
 * finished, and their statistics are read through DEResults. These are compared with a single
 * result built from all six rows. Categories are looked up through the field's encoder because the
 * two partial results number the nominal categories differently.
 */
package com.qualara.ac.descriptives.datadescriptive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.descriptives.DescriptivesRun;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.StringVal;

import org.junit.jupiter.api.Test;

/**
 * Maps that see parts of the data, merged, give the statistics of the whole data, though they
 * number the categories differently.
 */
public class DataDescriptiveRedResultTest {

	private static final String HEADER = "x:c,c:n,y:c";

	/**
	 * Initialises the result with the settings and variable list, then updates it with every row
	 * at weight 1. It does not call finish, so the caller can still merge before finishing.
	 */
	private static DataDescriptiveRedResult map(DESettings settings, VarList varList, String rows) {
		DataDescriptiveRedResult result = new DataDescriptiveRedResult();
		result.init(settings, new DEVarList(varList));
		RecordChannel channel = DescriptivesRun.csv(DescriptivesRun.model(HEADER), HEADER + "\n" + rows);
		RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			result.update(it.next(), 1.0);
		}
		return result;
	}

	@Test
	public void mergedMapsGiveTheStatisticsOfTheWholeData() {
		DataModel model = DescriptivesRun.model(HEADER);
		VarList varList = VarListHelper.createVarList(model);
		DESettings settings = new DESettings();
		// The settings are validated against the variable list before the results use them, and y
		// is made the target so a y-by-category summary is built.
		settings.parseAndValidateParameters(new Parameters(Parameter.makeStringParam("targetField", "y")), varList);

		// The first three rows; the second map's three rows are merged into this result, and
		// finish is called only after the merge.
		DataDescriptiveRedResult merged = map(settings, varList, "1,b,4\n7,a,6\n,,12");
		merged.merge(map(settings, varList, "2,a,2\n3,b,8\n9,a,10"));
		merged.finish();
		// All six rows in one pass serve as the reference the merged result must match.
		DataDescriptiveRedResult whole = map(settings, varList, "1,b,4\n7,a,6\n,,12\n2,a,2\n3,b,8\n9,a,10");
		whole.finish();

		DEResults a = new DEResults(settings.getFieldSettings(), new DEVarList(varList));
		a.setDataDescriptiveResult(merged);
		DEResults b = new DEResults(settings.getFieldSettings(), new DEVarList(varList));
		b.setDataDescriptiveResult(whole);
		// Index 0 is x and index 1 is c, following the header order.
		FieldStatistics x = a.getFieldStatistics().get(0);
		FieldStatistics wx = b.getFieldStatistics().get(0);
		assertEquals(wx.getScaUniStat().getMean(), x.getScaUniStat().getMean(), 1e-12);
		assertEquals(wx.getScaUniStat().getVariance(), x.getScaUniStat().getVariance(), 1e-12);
		// The percentile lists must agree exactly, not just within a tolerance.
		assertEquals(wx.getScaOrdStat().getPercentileList().getValues(), x.getScaOrdStat().getPercentileList().getValues());
		// The one missing x is the row ,,12 in the first map.
		assertEquals(1, x.getCountStat().getMissingCount(), 0);

		// c is numbered b, a in the first map and a, b in the second: a 3 records, b 2
		FieldStatistics c = a.getFieldStatistics().get(1);
		assertEquals(3, c.getCatUniStat().getDistributions().get((int) c.getVar().getEncoder().encodeConst(
				new StringVal("a"))), 0);
		assertEquals(2, c.getCatUniStat().getDistributions().get((int) c.getVar().getEncoder().encodeConst(
				new StringVal("b"))), 0);
		// y by c for category a uses the rows 7,a,6, 2,a,2 and 9,a,10 from both maps, giving (6 +
		// 2 + 10) / 3 = 6.
		assertEquals(6, merged.getScaByCat(1).get(new StringVal("a")).getMean(), 1e-12);
	}
}
