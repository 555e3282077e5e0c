/*
 * Combines the partial results of several mappers into one SRMRResult. It adopts the first result
 * it receives and merges the one-way and two-way accumulated statistics of every later result into
 * it, element by element. initialize sets the cancel info and progress listener, and addObjects
 * needs the cancel info once it merges a second result. Because the adopted result is changed in
 * place, getResult returns that same object.
 */
package com.qualara.ac.smartreports.mr;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.utilities.control.Progressable;

import java.util.List;

import org.apache.log4j.Logger;

public class SRReducer implements Progressable {

	private static final Logger log = Logger.getLogger(SRReducer.class);

	SRMRResult result = null;

	private CancelInfo cancelInfo = null;

	/**
	 * Counts the results taken in so far. While it is zero, the next result replaces the
	 * placeholder from initialize instead of being merged into it.
	 */
	int nMapperResults = 0;

	ProgressListener progressListener = null;

	public void initialize(final Parameters inParams,
			final VarList varListCache, ProgressListener progListener,
			CancelInfo cancelInfo) {
		log.debug("Reducer initialization start");
		/* Initialize accumstats objects */
		this.result = new SRMRResult();
		this.progressListener = progListener;
		this.cancelInfo = cancelInfo;

		log.debug("Reducer initialization end");
	}

	public void addObjects(final List<SRMRResult> results) {

		if (results.size() <= 0) {
			return;
		}

		// In the first batch, element 0 becomes the accumulator and merging starts at index 1. For
		// example, three results give two merges and a count of 3.
		int startInd = 0;
		if (nMapperResults == 0) {
			result = results.get(0);
			nMapperResults++;
			startInd = 1;
		}
		boolean ret = true;
		List<AccumStats4InteractTests> accumStatsOneWay = result.getAccumStatsForOneWay();
		List<AccumStats4InteractTests> accumStatsTwoWay = result.getAccumStatsForTwoWay();
		List<AccumStats4InteractTests> addToOneWay, addToTwoWay;
		// A cancellation stops the loop between results. Results not yet merged are dropped and
		// not counted.
		for (int i = startInd; i < results.size() && !cancelInfo.isCanceled(); i++) {
			SRMRResult r = results.get(i);
			addToOneWay = r.getAccumStatsForOneWay();
			addToTwoWay = r.getAccumStatsForTwoWay();

			// Statistics are paired by position, so each incoming list must hold at least as many
			// entries as the accumulator's. A false from merge stops further merging and leads to
			// the exception below.
			for (int j = 0; j < accumStatsOneWay.size() && ret; j++)
				ret = accumStatsOneWay.get(j).merge(addToOneWay.get(j));

			for (int j = 0; j < accumStatsTwoWay.size() && ret; j++)
				ret = accumStatsTwoWay.get(j).merge(addToTwoWay.get(j));

			if (!ret)
				throw new ACException(ACMessages.MATH_COMPUTATION_ERROR);

			nMapperResults++;
		}

	}

	/**
	 * Does the same merge for one result, without checking for cancellation. A null result is
	 * ignored and not counted.
	 */
	public void addObject(final SRMRResult r) {
		if (r == null)
			return;

		if (nMapperResults == 0) {
			result = r;
		} else {
			boolean ret = true;
			List<AccumStats4InteractTests> accumStatsOneWay = result.getAccumStatsForOneWay();
			List<AccumStats4InteractTests> accumStatsTwoWay = result.getAccumStatsForTwoWay();
			List<AccumStats4InteractTests> addToOneWay = r.getAccumStatsForOneWay();
			List<AccumStats4InteractTests> addToTwoWay = r.getAccumStatsForTwoWay();
			for (int j = 0; j < accumStatsOneWay.size() && ret; j++)
				ret = accumStatsOneWay.get(j).merge(addToOneWay.get(j));

			for (int j = 0; j < accumStatsTwoWay.size() && ret; j++)
				ret = accumStatsTwoWay.get(j).merge(addToTwoWay.get(j));

			if (!ret)
				throw new ACException(ACMessages.MATH_COMPUTATION_ERROR);
		}

		nMapperResults++;
	}

	public ACSerializable getResult() {
		return result;
	}

	public void setCancelInfo(CancelInfo cancelInfo) {
		this.cancelInfo = cancelInfo;
	}

	@Override
	public float getProgress() {
		return progressListener.getProgress();
	}

}
