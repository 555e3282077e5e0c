/*
 * Splits the input three ways as it is read. Records that lose a draw with probability 0.5 go
 * straight to training. The others are offered first to the validation set, then to the holdout
 * set, and are returned only if neither set takes them. Records trimmed from an oversized set are
 * queued in the Sampler and returned before any further input. When nothing is left, the
 * validation and holdout samples and the data model are written once to a container, after which
 * the Sampler is closed and emptied.
 */
package com.qualara.ac.sampling.psm;

import com.qualara.ac.sampling.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Passes the training records on and collects validation and holdout
 * samples from the input. Once the input is exhausted, the samples and the
 * data model are written to a sampling container.
 * 
 */
public class FilterRecordIterator implements RecordIterator {

	private static final Logger log = Logger
			.getLogger(FilterRecordIterator.class);

	private RecordIterator inputIterator;

	private DataModel dataModel;

	private long itemCount = 0;

	private long vsCount = 0;

	private long hsCount = 0;

	private long trainingCount = 0;

	private boolean iteratorHasNext = true;

	/**
	 * Set by hasNext when a record is waiting in currentRecord; next clears it so that the
	 * following hasNext fetches again.
	 */
	private volatile boolean hasRecord = false;

	private Record currentRecord;

	private Sampler sampler;

	private ComponentContext context;

	private ReadableContainer samplingContainer;

	public FilterRecordIterator(RecordIterator inputDataIterator,
			DataModel dataModel, int validationSize, int holdoutSize,
			float validationSamplingRatio, float validationHoldoutRatio,
			ComponentContext ctx, int randomSeed) {
		this.inputIterator = inputDataIterator;
		this.dataModel = dataModel;
		this.sampler = new Sampler(validationSize, holdoutSize,
				validationSamplingRatio, validationHoldoutRatio, ctx,
				randomSeed);
		this.context = ctx;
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
		// Logs progress whenever the count stands at a positive multiple of one million.
		if (itemCount > 0 && itemCount % 1000000 == 0) {
			log.debug("Items processed: " + itemCount + "; candidates ("
					+ vsCount + "/" + hsCount + ")");
		}

		if (!hasRecord) {
			fetchNext();
		}

		hasRecord = false;

		return currentRecord;
	}

	private boolean fetchNext() {
		// Queued records dropped from a sample set are drained before any more input is read, so
		// they stay in the training stream.
		if (sampler.hasUnsamplings()) {
			currentRecord = sampler.popUnsampledRecord();
			iteratorHasNext = currentRecord != null;
		} else {
			iteratorHasNext = inputIterator != null
					&& inputIterator.hasNext();
			if (iteratorHasNext) {

				currentRecord = inputIterator.next();
				itemCount++;
				// Only records that win this draw are offered to the sample sets; the rest go
				// straight to training.
				if (sampler.isPreSample()) {
					boolean done = false;
					// Each record taken into a set is replaced by the next input record, which is
					// offered again without a new pre-sample draw; the loop stops at the first
					// record that neither set takes, or at the end of input.
					while (!done && iteratorHasNext) {
						if (sampler.isValidationSample()) {
							vsCount++;
							done = false;
							sampler.addSampleToValidationCache(currentRecord);
							// With false, records trimmed when the set exceeds its size are queued
							// for training rather than dropped. For example, at 3001 records with
							// size 3000, each record may be removed with probability 1/3001,
							// stopping once 3000 remain, and the ratio is scaled by 3000/3001.
							sampler.resizeValidationCacheSet(false);
							iteratorHasNext = inputIterator.hasNext();
							if (iteratorHasNext) {
								currentRecord = inputIterator.next();
								itemCount++;
							}
						} else if (sampler.isHoldoutSample()) {
							hsCount++;
							done = false;
							sampler.addSampleToHoldoutCache(currentRecord);
							sampler.resizeHoldoutCacheSet(false);
							iteratorHasNext = inputIterator.hasNext();
							if (iteratorHasNext) {
								currentRecord = inputIterator.next();
								itemCount++;
							}
						} else {
							done = true;
						}
					}
					// The input ended in the loop: the records trimmed by a resize still go to training.
					if (!iteratorHasNext && sampler.hasUnsamplings()) {
						currentRecord = sampler.popUnsampledRecord();
						iteratorHasNext = true;
					}
				}
			}
		}

		// Every record returned to the caller counts as training, queued ones included.
		if (iteratorHasNext) {
			trainingCount++;
		} else {
			// The samples are written before close, since close clears the lists; isClosed keeps
			// further calls after the end from writing again.
			if (!sampler.isClosed()) {
				writeSamplingData();
				sampler.close();
			}
		}

		return iteratorHasNext;
	}

	@Override
	public float getProgress() {
		return inputIterator.getProgress();
	}

	@Override
	public String toString() {
		StringBuilder vs = new StringBuilder();
		vs.append("Items [").append(itemCount).append("] | ").append(" VS: ")
				.append(sampler.getValidationSamples().size())
				.append(" items(candidates: ").append(vsCount + ")")
				.append(" HS: ").append(sampler.getHoldoutSamples().size())
				.append(" items(candidates: ").append(hsCount + ")")
				.append(" training: ").append(trainingCount).append("\r\n");

		return vs.toString();
	}

	/**
	 * Writes the VDS and HDS entries, each a sequence of records with every record preceded by the
	 * RECORD_START marker, then the DM entry holding the data model as XML.
	 */
	public void writeSamplingData() {
		OutputStream vdsOs = null;
		OutputStream hdsOs = null;
		OutputStream dmOs = null;
		WritableContainer samplingContainer = null;
		try {
			samplingContainer = context.getContainerService()
					.buildContainer(
							"aeSamplingContainer",
							new MetaData());
			samplingContainer.open();
			vdsOs = samplingContainer.createEntry(new ContainerEntry(
					"VDS"));
			DataOutput out = new DataOutputStream(vdsOs);
			writeValidationData(out);
			hdsOs = samplingContainer.createEntry(new ContainerEntry(
					"HDS"));
			out = new DataOutputStream(hdsOs);
			writeHoldoutData(out);
			dmOs = samplingContainer.createEntry(new ContainerEntry(
					"DM"));
			writeDataModel(dmOs);
		} catch (IOException exception) {
			log.error("Fail on serializing the sampling data", exception);
			throw new ComponentException(new LocMsg(
					Messages.FAIL_ON_SERIALIZING_SAMPLING_DATA));
		} catch (Exception e) {
			log.error("Fail on serializing the data model data", e);
			throw new ComponentException(new LocMsg(
					Messages.FAIL_ON_SERIALIZING_DATA_MODEL));
		} finally {
			IOUtils.close(vdsOs);
			IOUtils.close(hdsOs);
			IOUtils.close(dmOs);
			IOUtils.close(samplingContainer);
		}
		// The readable view is kept only after a successful write; an exception above leaves
		// getSamplingContainer returning null.
		if (samplingContainer != null) {
			this.samplingContainer = samplingContainer.asReadableContainer();
		}
	}

	public ReadableContainer getSamplingContainer() {
		return samplingContainer;
	}

	private void writeValidationData(DataOutput out) throws IOException {
		Iterator<Record> it = sampler.getValidationSamples().iterator();
		long samplesCount = 0;
		while (it.hasNext()) {
			Record rec = it.next();

			out.write(SamplingConstants.RECORD_START);
			RecordBinary.write(rec, out);
			samplesCount++;
		}
		log.debug("Serialized VDS " + samplesCount + " samples");
	}

	private void writeHoldoutData(DataOutput out) throws IOException {
		Iterator<Record> it = sampler.getHoldoutSamples().iterator();
		long samplesCount = 0;
		while (it.hasNext()) {
			Record rec = it.next();
			out.write(SamplingConstants.RECORD_START);
			RecordBinary.write(rec, out);
			samplesCount++;
		}
		log.debug("Serialized HDS " + samplesCount + " samples");
	}

	private void writeDataModel(OutputStream out) throws XMLStreamException {
		log.debug("Writing DM "
				+ (dataModel == null ? "NULL" : dataModel.toXmlString()));
		XMLStreamWriter writer = XMLOutputFactory.newInstance()
				.createXMLStreamWriter(out);
		// A null data model is logged as NULL above but fails here, and the failure surfaces as
		// the data model error.
		dataModel.write(writer);
		writer.close();
	}
}
