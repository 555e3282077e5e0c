package com.qualara.ac.smartreports.computations;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.math.MissingValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranks the reports of the one-way and two-way tests and keeps the most interesting ones.
 *
 * A report is eligible when its p-value is below the significance level and its measure reaches
 * the threshold tMeasure. The measure of a continuous target is eta square, the share of the
 * target's variation that the effect explains, F df1 / (F df1 + df2). The measure of a categorical
 * target is the largest share that a target category takes within a cell of the factors, and its
 * adjusted measure the largest excess of such a share over the category's share in all records.
 * A report whose effect size (eta square, or the adjusted measure) reaches effectT1 (one-way) or
 * effectT2 (two-way) has a large effect and ranks before the others; then the larger effect size
 * and the smaller p-value rank first.
 */
public class TabularReportRank {

	private double sigLevel;
	private boolean isTargetCont;
	private double tMeasure;
	private double effectT1;
	private double effectT2;
	private boolean threeGroups;
	/** two groups: number of one-way and of two-way reports kept */
	private int topN;
	/** two groups: number of kept two-way reports that one predictor may appear in */
	private int maxPerPredictor;
	/** 2.5 groups: kept one-way, two-way and further two-way reports */
	private int topQ;
	private int topP;
	private int topR;

	private final List<Ranked> oneWay = new ArrayList<Ranked>();
	private final List<Ranked> twoWay = new ArrayList<Ranked>();
	private int[] numEligibleReports = new int[2];

	private static class Ranked {
		final AccumStats4InteractTests report;
		final double effect;
		final boolean large;

		Ranked(AccumStats4InteractTests report, double effect, boolean large) {
			this.report = report;
			this.effect = effect;
			this.large = large;
		}
	}

	/**
	 * Two groups of reports: the top N one-way and two-way reports.
	 *
	 * @param a the number of kept two-way reports that one predictor may appear in
	 */
	public void init(double sigLevel, boolean isTargetCont, int topN, double tMeasure, double effectT1,
			double effectT2, int a) {
		init(sigLevel, isTargetCont, tMeasure, effectT1, effectT2);
		this.threeGroups = false;
		this.topN = topN;
		this.maxPerPredictor = a;
		numEligibleReports = new int[2];
	}

	/**
	 * 2.5 groups of reports: the top Q one-way, the top P two-way and the next R two-way reports.
	 *
	 * @param maxPredictor the largest var list index of a predictor
	 */
	public void init(double sigLevel, boolean isTargetCont, int topQ, int topP, int topR, double tMeasure,
			double effectT1, double effectT2, int maxPredictor) {
		init(sigLevel, isTargetCont, tMeasure, effectT1, effectT2);
		this.threeGroups = true;
		this.topQ = topQ;
		this.topP = topP;
		this.topR = topR;
		this.maxPerPredictor = Integer.MAX_VALUE;
		numEligibleReports = new int[3];
	}

	private void init(double sigLevel, boolean isTargetCont, double tMeasure, double effectT1, double effectT2) {
		this.sigLevel = sigLevel;
		this.isTargetCont = isTargetCont;
		this.tMeasure = tMeasure;
		this.effectT1 = effectT1;
		this.effectT2 = effectT2;
		oneWay.clear();
		twoWay.clear();
	}

	public void addOneWayReport(AccumStats4InteractTests report) {
		add(report, oneWay, effectT1);
	}

	public void addTwoWayReport(AccumStats4InteractTests report) {
		add(report, twoWay, effectT2);
	}

	private void add(AccumStats4InteractTests report, List<Ranked> list, double effectThreshold) {
		double p = report.getPValue();
		if (MissingValue.isMissing(p) || !(p < sigLevel)) {
			return;
		}
		double measure;
		double effect;
		if (isTargetCont) {
			measure = etaSquare(report);
			effect = measure;
		} else {
			double[] m = categoricalMeasures(report);
			measure = m[0];
			effect = m[1];
		}
		if (MissingValue.isMissing(measure) || measure < tMeasure) {
			return;
		}
		list.add(new Ranked(report, effect, effect >= effectThreshold));
	}

	/** @return eta square of an F test, or missing */
	public static double etaSquare(AccumStats4InteractTests report) {
		double f = report.getStatistic();
		if (MissingValue.isMissing(f) || MissingValue.isMissing(report.getDf2())) {
			return MissingValue.getMissing();
		}
		double x = f * report.getDf1();
		return x / (x + report.getDf2());
	}

	/**
	 * @return the measure and the adjusted measure of a categorical target's report, read from its
	 *         cells
	 */
	static double[] categoricalMeasures(AccumStats4InteractTests report) {
		double[] counts;
		int nTargetCats;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			report.writeObject(new DataOutputStream(bytes));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			skipInts(in);
			skipInts(in);
			in.readInt();
			nTargetCats = in.readInt();
			for (int i = 0; i < 3; i++) {
				ACSerializationUtils.readDoubleArray(in);
			}
			counts = ACSerializationUtils.readDoubleArray(in);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		int cells = counts.length / nTargetCats;
		double[] total = new double[nTargetCats];
		double n = 0;
		for (int x = 0; x < counts.length; x++) {
			total[x % nTargetCats] += counts[x];
			n += counts[x];
		}
		double measure = MissingValue.getMissing();
		double adjusted = MissingValue.getMissing();
		for (int c = 0; c < cells; c++) {
			double nc = 0;
			for (int k = 0; k < nTargetCats; k++) {
				nc += counts[c * nTargetCats + k];
			}
			if (nc <= 0) {
				continue;
			}
			for (int k = 0; k < nTargetCats; k++) {
				double share = counts[c * nTargetCats + k] / nc;
				double excess = share - total[k] / n;
				measure = MissingValue.isMissing(measure) ? share : Math.max(measure, share);
				adjusted = MissingValue.isMissing(adjusted) ? excess : Math.max(adjusted, excess);
			}
		}
		return new double[] { measure, adjusted };
	}

	private static void skipInts(DataInputStream in) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			in.readInt();
		}
	}

	/** Orders tests by p-value, then by the larger statistic; missing p-values last. */
	static int compareSignificance(AccumStats4InteractTests a, AccumStats4InteractTests b) {
		double pa = MissingValue.isMissing(a.getPValue()) ? Double.POSITIVE_INFINITY : a.getPValue();
		double pb = MissingValue.isMissing(b.getPValue()) ? Double.POSITIVE_INFINITY : b.getPValue();
		if (pa != pb) {
			return Double.compare(pa, pb);
		}
		double sa = MissingValue.isMissing(a.getStatistic()) ? Double.NEGATIVE_INFINITY : a.getStatistic();
		double sb = MissingValue.isMissing(b.getStatistic()) ? Double.NEGATIVE_INFINITY : b.getStatistic();
		return Double.compare(sb, sa);
	}

	private static final Comparator<Ranked> ORDER = new Comparator<Ranked>() {
		@Override
		public int compare(Ranked a, Ranked b) {
			if (a.large != b.large) {
				return a.large ? -1 : 1;
			}
			if (a.effect != b.effect) {
				return Double.compare(b.effect, a.effect);
			}
			return compareSignificance(a.report, b.report);
		}
	};

	/**
	 * Keeps the top one-way reports.
	 *
	 * @param produce3Groups whether the top Q (2.5 groups) rather than the top N are kept
	 * @return the number of reports kept
	 */
	public int rankOneWay(List<AccumStats4InteractTests> out, boolean produce3Groups) {
		Collections.sort(oneWay, ORDER);
		numEligibleReports[0] = oneWay.size();
		int limit = produce3Groups ? topQ : topN;
		int kept = 0;
		for (int i = 0; i < oneWay.size() && kept < limit; i++, kept++) {
			out.add(oneWay.get(i).report);
		}
		return kept;
	}

	/**
	 * Keeps the top N two-way reports, a predictor appearing in at most A of them.
	 *
	 * @return the number of reports kept
	 */
	public int rankTwoWay(List<AccumStats4InteractTests> mixed) {
		return rankTwoWay(mixed, null);
	}

	/**
	 * Keeps the top two-way reports in mixed, and with 2.5 groups the next R in topRReps.
	 *
	 * @return the number of reports kept
	 */
	public int rankTwoWay(List<AccumStats4InteractTests> mixed, List<AccumStats4InteractTests> topRReps) {
		Collections.sort(twoWay, ORDER);
		numEligibleReports[1] = twoWay.size();
		int limit = threeGroups ? topP : topN;
		Map<Integer, Integer> perPredictor = new HashMap<Integer, Integer>();
		int kept = 0;
		int next = 0;
		for (Ranked r : twoWay) {
			if (kept < limit) {
				if (allowed(r.report, perPredictor)) {
					mixed.add(r.report);
					kept++;
				}
			} else if (threeGroups && topRReps != null) {
				numEligibleReports[2]++;
				if (next < topR) {
					topRReps.add(r.report);
					next++;
				}
			}
		}
		return kept + next;
	}

	private boolean allowed(AccumStats4InteractTests report, Map<Integer, Integer> perPredictor) {
		for (int f : report.getFactors()) {
			Integer n = perPredictor.get(f);
			if (n != null && n >= maxPerPredictor) {
				return false;
			}
		}
		for (int f : report.getFactors()) {
			Integer n = perPredictor.get(f);
			perPredictor.put(f, n == null ? 1 : n + 1);
		}
		return true;
	}

	/** @return the number of eligible one-way and two-way reports (and with 2.5 groups those after the top P) */
	public int[] getNumEligibleReports() {
		return numEligibleReports;
	}
}
