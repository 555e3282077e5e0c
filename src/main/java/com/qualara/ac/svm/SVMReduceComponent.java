/*
 * Reducer side of one SVM map-reduce job. init stores the parameters and reads the job type from
 * them. setInputData scans the input channels, reads the shared-data channel separately and keeps
 * the iterator of the remaining channel. getRecordChannels hands that iterator, the parameters and
 * the job type to the factory that builds the output. setInputData works only once, from the
 * Initialized state. cancel moves the state to Canceled, so a later setInputData does nothing.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.mr.SVMMapReduceFactory;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;

import org.apache.log4j.Logger;

/**
 * LSVM Reduce Component.
 * 
 * The reducer passes the input data from the mappers on to the director.
 */
public class SVMReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger
			.getLogger(SVMReduceComponent.class);

	private Parameters parameters = null;

	SVMSettings settings = null;

	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Flagged by cancel; nothing else in this class reads it.
	 */
	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;
	/**
	 * Goes from 0 to 0.1 after the channels are scanned, then to 1 when setInputData succeeds.
	 */
	private float progress = 0;
	MapReduceJob jobType = MapReduceJob.COMPUTE_INITIAL_VALUE;
	RecordIterator dataIter = null;

	public SVMReduceComponent() {
	}

	@Override
	public void cancel() {
		this.cancelInfo.setCancel();
		this.state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("Enter getRecordChannels");

		// dataIter is null if setInputData was skipped or saw no data channel.
		return SVMMapReduceFactory.createOutputRecordChannel(dataIter,
				parameters, jobType);
	}

	@Override
	public float getProgress() {
		return this.progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("svm", "svm_reducer",
				"reducer component of linear support vector machine engine",
				SVMSupportedParameters.getSupportedParameters());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("init");
		// The stored parameters are a wrapped instance, but the job type is read from the original
		// argument.
		this.parameters = new Parameters(parameters);

		jobType = SVMUtility.getJobType(parameters);
		this.state = ACConstants.State.Initialized;
	}

	@Override
	public void release() {
	}

        @Override
            public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
            }


	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("setInputData");
		// Only the first call after init goes on. Repeated calls, or calls after cancel or a
		// failure, return at once.
		if (this.state != ACConstants.State.Initialized) {
			return;
		}
		// Moving to Running makes any later setInputData call return at the guard above.
		this.state = ACConstants.State.Running;

		try {
			DataInput sharedData = null;

			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				RecordChannel recordChannel = iter.next();

				String name = recordChannel.getName();
				RecordIterator recordIter = recordChannel.getRecordIterator();
				if ("redSharedDataChannel".equals(name)) {
					// Only the first record of the shared-data channel is read.
					sharedData = ACSerializationUtils
							.createDataInput(recordIter.next());
				} else {
					// Any other channel becomes the data iterator. If several arrive, the last one
					// wins.
					this.dataIter = recordIter;
				}
			}

			this.progress = 0.1f;

		} catch (ACException e) {
			this.state = ACConstants.State.Failed;
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			this.state = ACConstants.State.Failed;
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

		// Reached only on success; the state stays Running.
		this.progress = 1f;
	}
}
