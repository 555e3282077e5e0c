package com.qualara.ac.sampling.psm;

import com.qualara.ac.sampling.util.TwisterRandom;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datarecord.Record;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class Sampler implements Closeable {

	private static final Logger log = Logger.getLogger(Sampler.class);

	private final TwisterRandom fRand;

	private final List<Record> validationSamples = new ArrayList<Record>();

	private final List<Record> holdoutSamples = new ArrayList<Record>();

	// the records dropped from the sample sets while resizing; they are
	// handed out before further input is read
	private final List<Record> unsampledCache = new ArrayList<Record>();

	/**
	 * The constructor always overwrites these field defaults.
	 */
	private int vsSize = 3000;

	private int hsSize = 3000;

	private float samplingRatio;

	private float holdoutRatio;

	private boolean isClosed = false;

	/**
	 * 
	 * @param vsSamplesSize
	 *            - the required validation samples size
	 * @param samplingRatio
	 *            - the current sampling ration for the validation set
	 * @param holdoutSize
	 *            - the required holdout samples size
	 * @param holdoutRatio
	 *            - the current sampling ration for the holdout set
	 * @param randomSeed
	 *            - the random generator seed
	 */
	public Sampler(int vsSamplesSize, int holdoutSize, float samplingRatio,
			float holdoutRatio, ComponentContext ctx, int randomSeed) {
		log.debug("Using VS size: " + vsSamplesSize + "; VS Ratio: "
				+ samplingRatio + "; HS size: " + holdoutSize + "; HS Ratio: "
				+ holdoutRatio);
		this.vsSize = vsSamplesSize;
		this.hsSize = holdoutSize;
		this.samplingRatio = samplingRatio;
		this.holdoutRatio = holdoutRatio;
		fRand = new TwisterRandom(ctx.getRandomizer(randomSeed));
	}

	/**
	 * Removes and returns the first record dropped from the validation or
	 * holdout samples.
	 * 
	 * @return the record, or null if there is none
	 */
	public Record popUnsampledRecord() {
		// Removing from the front of an ArrayList shifts the rest, so the records come out in the
		// order they were dropped.
		return unsampledCache.size() > 0 ? unsampledCache.remove(0) : null;
	}

	/**
	 * 
	 * Resizes the given set of samples set based on the current sampling ratio
	 * so the new size of the set is adjusted to the required size. The
	 * discarded items go to the "unsampledCache" unless discardUnsampled is set.
	 * 
	 * @param sampleSet
	 *            - the given samples set
	 * @param sampleRatio
	 *            -the current ratio of this set
	 * @param nCacheSize
	 *            - the required size of the set after the resizing (a simple
	 *            constant)
	 * @param discardUnsampled
	 *            - whether the discarded samples are dropped instead of cached
	 * @return - the modified ratio
	 */
	private float resizeSamplesSet(List<Record> sampleSet, float sampleRatio,
			int nCacheSize, boolean discardUnsampled) {

		// Called only when nCount is larger than nCacheSize, so there is no division by zero and
		// ratio is above 0.
		int nCount = sampleSet.size();
		// probability of discarding a sample so that about nCacheSize remain
		float ratio = 1.0f - ((float) nCacheSize / nCount);

		int nLeft = nCount;
		// The index is not stepped back after remove, so the record moved into slot i is skipped;
		// the loop stops once the size reaches nCacheSize or the list runs out, so more than
		// nCacheSize may remain.
		for (int i = 0; i < sampleSet.size(); ++i) {
			if (nLeft <= nCacheSize) {
				break;
			}

			float r = fRand.nextFloat();
			if (r < ratio) {
				// we have a discard
				Record unsampledRecord = sampleSet.remove(i);
				if (!discardUnsampled) {
					addUnsampledToCache(unsampledRecord);
				}
				--nLeft;
			}
		}
		// NOTE that the probabilistic nature of the
		// discard process plays here
		sampleRatio *= 1.0f - ratio;

		return sampleRatio;
	}

	/**
	 * Adds the given record to the validation samples cache
	 * 
	 * @param record
	 */
	public void addSampleToValidationCache(Record record) {
		// Only logs; the add itself is never refused.
		if (validationSamples.size() > vsSize + 10) {
			log.debug("Validation size is at " + validationSamples.size()
					+ " limit: " + vsSize);
		}

		validationSamples.add(record);
	}

	/**
	 * Adds the given record to the holdout samples cache
	 * 
	 * @param record
	 */
	public void addSampleToHoldoutCache(Record record) {
		if (holdoutSamples.size() > hsSize + 10) {
			log.debug("Holdout size is at " + holdoutSamples.size()
					+ " limit: " + hsSize);
		}

		holdoutSamples.add(record);
	}

	private void addUnsampledToCache(Record record) {
		unsampledCache.add(record);
		// a safety check, only logs a warning
		if (unsampledCache.size() > vsSize) {
			log.warn("The size of the unsampledCache is to big: "
					+ unsampledCache.size());
		}
	}

	public boolean hasUnsamplings() {
		return unsampledCache.size() > 0;
	}

	public boolean resizeValidationCacheSet(boolean discardUnsampled) {
		boolean resized = false;
		if (validationSamples.size() > vsSize) {
			this.samplingRatio = resizeSamplesSet(validationSamples,
					samplingRatio, vsSize, discardUnsampled);
			resized = true;
		}
		return resized;
	}

	public boolean resizeHoldoutCacheSet(boolean discardUnsampled) {
		boolean resized = false;
		if (holdoutSamples.size() > hsSize) {
			this.holdoutRatio = resizeSamplesSet(holdoutSamples, holdoutRatio,
					hsSize, discardUnsampled);
			resized = true;
		}
		return resized;
	}

	/**
	 * Calculate whether the record can go to the Validation||Training||Holdout
	 * sets
	 * 
	 * @return
	 */
	public boolean isPreSample() {
		// Half of the input, on average, is even considered for sampling.
		return fRand.nextBoolean(0.5f);
	}

	public boolean isValidationSample() {
		return fRand.nextBoolean(samplingRatio);
	}

	public boolean isHoldoutSample() {
		return fRand.nextBoolean(holdoutRatio);
	}

	public List<Record> getValidationSamples() {
		// Read-only views; the lists still change as sampling goes on and are empty after close.
		return Collections.unmodifiableList(validationSamples);
	}

	public List<Record> getHoldoutSamples() {
		return Collections.unmodifiableList(holdoutSamples);
	}

	@Override
	public void close() {
		// Clears the samples; writeSamplingData must run before this.
		validationSamples.clear();
		holdoutSamples.clear();
		unsampledCache.clear();
		isClosed = true;
	}

	public boolean isClosed() {
		return isClosed;
	}
}
