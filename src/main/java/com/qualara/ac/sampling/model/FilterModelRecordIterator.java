package com.qualara.ac.sampling.model;

import com.qualara.ac.sampling.util.TwisterRandom;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datarecord.Record;

/**
 * Simple sampling. It passes on the sampled rows or, when discarding,
 * only the rows that were not sampled.
 * 
 */
public class FilterModelRecordIterator implements RecordIterator {

	private RecordIterator inputIterator;
	private final float samplingRatio;
	private final long samplingSize;
	private final int samplingStep;
	private final boolean discard;
	/**
	 * Counts records handed out by next(), not records read; compared against samplingSize.
	 */
	private long samplingCount = 0L;
	private long samplingStepCount = 0L;
	private Record nextOne = null;
	private final TwisterRandom fRand;
	/**
	 * True while nextOne holds a selected record not yet returned.
	 */
	private volatile boolean hasRecord = false;

	public FilterModelRecordIterator(RecordIterator inputDataIterator,
			float samplingRatio, long samplingSize, int samplingStep,
			ComponentContext ctx, int randomSeed, boolean discard) {
		this.samplingRatio = samplingRatio;
		this.samplingSize = samplingSize;
		this.samplingStep = samplingStep;
		this.discard = discard;
		inputIterator = inputDataIterator;

		fRand = new TwisterRandom(ctx.getRandomizer(randomSeed));
	}

	@Override
	public boolean hasNext() {
		if (!hasRecord) {
			hasRecord = fetchNext();
		}
		return hasRecord;
	}

	@Override
	public Record next() {
		// Lets next() work without a prior hasNext(); the fetch result is ignored, so at end of
		// input the previous record may be returned again.
		if (!hasRecord) {
			fetchNext();
		}
		hasRecord = false;

		samplingCount++;

		return nextOne;
	}

	private boolean fetchNext() {

		// The extraction of the sampled items is completed
		if ((samplingSize > 0) && (samplingCount >= samplingSize)) {
			return false;
		}

		// just in case
		// samplingStep == 0 is illegal, but let's not crash here
		if (samplingStep == 0) {
			return false;
		}

		while ((inputIterator != null) && inputIterator.hasNext()) {
			nextOne = inputIterator.next();
			samplingStepCount++;

			// Only every samplingStep-th input record is a candidate, and then it is kept with
			// probability samplingRatio; with step 3 and ratio 0.5, about one record in six is
			// selected.
			boolean selected = (samplingStepCount % samplingStep == 0)
					&& fRand.nextBoolean(samplingRatio);

			// With discard set, the output is the complement: every record not selected, including
			// all off-step records.
			if ((!discard && selected) // select Sampled
					|| (discard && !selected) // select unsampled
			) {
				return true;
			}
		}
		return false;
	}

	@Override
	public float getProgress() {
		return inputIterator.getProgress();
	}

}
