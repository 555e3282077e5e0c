/*
 * Map side of a smart reports job. initialize must run first: it parses the settings and fixes the
 * target and the input indexes. processRecords then encodes each record and buffers one row of
 * input categories and one target value per record that has a target. getResult builds the test
 * objects only after all rows are buffered. It then replays every buffered row into each test and
 * returns the tests as an SRMRResult, with the one-way tests first and the two-way tests second.
 */
package com.qualara.ac.smartreports.mr;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmath.accumstats.InteractTwoFactorsForContTarget;
import com.qualara.ac.acmath.accumstats.TwowayLRTestForCategTarget;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.ac.smartreports.settings.SRSettingTags.TestType;
import com.qualara.ac.smartreports.settings.SRSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Map side of a smart reports job. It encodes the target and the inputs of each record, and
 * accumulates, as the job's test type asks, the cells of each input against the target (one-way)
 * and of each pair of inputs against the target (two-way). The categories of a field without a
 * value list are those the records show, so the cells are laid out once all records are read.
 */
public class SRMapper implements Progressable {

	private static final Logger log = Logger.getLogger(SRMapper.class);

	private VarList varList = null;
	private SRSettings settings = null;
	private ProgressListener progressListener = null;
	private CancelInfo cancelInfo = null;
	/**
	 * Var list indexes of the inputs, in settings order; the position of an input in this array is
	 * also its position in each buffered row.
	 */
	private int[] inputs = new int[0];
	private int target = -1;
	/** category of each input by record; -1 for a missing one */
	private final List<int[]> cats = new ArrayList<int[]>();
	/** target value, or target category, by record */
	private final List<Double> targets = new ArrayList<Double>();

	/**
	 * Throws whatever parseAndValidateParameters throws, for example when there is no target or
	 * when an input is not categorical.
	 */
	public void initialize(Parameters parameters, VarList varList, ProgressListener progressListener,
			CancelInfo cancelInfo) {
		this.varList = varList;
		this.progressListener = progressListener;
		this.cancelInfo = cancelInfo;
		settings = new SRSettings();
		settings.parseAndValidateParameters(parameters, varList);
		target = settings.getFieldSettings().getTargetIndex();
		List<Integer> list = settings.getFieldSettings().getInputIndexList();
		inputs = new int[list.size()];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = list.get(i);
		}
	}

	public void processRecords(RecordIterator records) {
		Variable targetVar = varList.getVar(target);
		// Once the run is canceled, reading stops, and the rows already read stay buffered.
		while (records.hasNext() && (cancelInfo == null || !cancelInfo.isCanceled())) {
			Record record = records.next();
			double y = targetVar.getEncoder().encode(record.getField(targetVar.getValueIndex()));
			// A record with a missing target is skipped entirely, so it counts in no test.
			if (MissingValue.isMissing(y)) {
				continue;
			}
			int[] row = new int[inputs.length];
			for (int i = 0; i < inputs.length; i++) {
				Variable var = varList.getVar(inputs[i]);
				double c = var.getEncoder().encode(record.getField(var.getValueIndex()));
				// The encoded category is truncated to an int; a missing input is stored as -1 and
				// is passed on to the tests as it is.
				row[i] = MissingValue.isMissing(c) ? -1 : (int) c;
			}
			cats.add(row);
			targets.add(y);
		}
		log.debug("Mapper read " + cats.size() + " records with a valid target");
		if (progressListener != null) {
			// Reading all the records counts as half of the work; getResult reports the other
			// half.
			progressListener.setProgress(0.5f);
		}
	}

	/**
	 * @return the accumulated statistics of the records read
	 */
	public ACSerializable getResult() {
		// A target count of 0 marks a continuous target, and it selects the continuous interaction
		// class for the pair tests below.
		int nTargetCats = varList.getVar(target).isCategorical()
				? varList.getVar(target).getEncoder().getNumOfCategories() : 0;
		int[] nCats = new int[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			nCats[i] = varList.getVar(inputs[i]).getEncoder().getNumOfCategories();
		}
		TestType type = settings.getBaseSettings().getTestType();
		List<AccumStats4InteractTests> oneWay = new ArrayList<AccumStats4InteractTests>();
		// For each test, the positions in a row of the inputs that the test uses; this list stays
		// parallel to oneWay.
		List<int[]> onePos = new ArrayList<int[]>();
		List<AccumStats4InteractTests> twoWay = new ArrayList<AccumStats4InteractTests>();
		List<int[]> twoPos = new ArrayList<int[]>();
		// Both the one_way and the both settings produce one-way tests.
		if (type != TestType.two_way) {
			for (int i = 0; i < inputs.length; i++) {
				oneWay.add(new AccumStats4InteractTests(new int[] { inputs[i] }, new int[] { nCats[i] }, target,
						nTargetCats));
				onePos.add(new int[] { i });
			}
		}
		if (type != TestType.one_way) {
			for (int i = 0; i < inputs.length; i++) {
				// Pairs are formed with i < j, so n inputs give n(n-1)/2 tests; for example, 3
				// inputs give the pairs (0,1), (0,2) and (1,2).
				for (int j = i + 1; j < inputs.length; j++) {
					int[] f = { inputs[i], inputs[j] };
					int[] n = { nCats[i], nCats[j] };
					twoWay.add(nTargetCats > 0 ? new TwowayLRTestForCategTarget(f, n, target, nTargetCats)
							: new InteractTwoFactorsForContTarget(f, n, target));
					twoPos.add(new int[] { i, j });
				}
			}
		}
		// Each call builds new test objects and replays all the buffered rows, so repeated calls
		// give equal results.
		for (int r = 0; r < cats.size(); r++) {
			int[] row = cats.get(r);
			double y = targets.get(r);
			add(oneWay, onePos, row, y);
			add(twoWay, twoPos, row, y);
		}
		if (progressListener != null) {
			progressListener.setProgress(1.0f);
		}
		return new SRMRResult(oneWay, twoWay);
	}

	/**
	 * For each test, gathers the row's categories at that test's positions and adds them with
	 * weight 1.0 per record.
	 */
	private static void add(List<AccumStats4InteractTests> stats, List<int[]> positions, int[] row, double y) {
		for (int s = 0; s < stats.size(); s++) {
			int[] pos = positions.get(s);
			int[] c = new int[pos.length];
			for (int k = 0; k < pos.length; k++) {
				c[k] = row[pos[k]];
			}
			stats.get(s).add(c, y, 1.0);
		}
	}

	@Override
	public float getProgress() {
		return progressListener == null ? 0f : progressListener.getProgress();
	}
}
