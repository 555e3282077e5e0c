/*
 * Runs one map task of the generalized linear engine. init reads the task number and the job kind.
 * setInputData then separates the incoming channels into the shared model and the data, parses the
 * settings, and builds or reads the job's result object. It feeds that object the filtered records
 * and stores it under the task number, and getRecordChannels hands the stored map back as one
 * custom channel. The state field orders these calls: setInputData works only after init, and once
 * Running it ends as Finished or Failed, or as Canceled if cancel came in between.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;
import com.qualara.ac.generalizedlinear.initialvalue.InitialValueMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.postestimation.PostEstimationResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

/**
 * The map component of the generalized linear engine: it runs the pass of the "jobType"
 * parameter over its data split, with the model that the director shares, and gives the result as
 * the custom channel "mapResultsChannel" for the reducer.
 */
public class GLEMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	/**
	 * Moves from Loaded to Initialized to Running, then to Finished or Failed; cancel can set
	 * Canceled at any point.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private Parameters parameters;
	/**
	 * An absent or unknown jobType becomes UNKNOWN, which createResult later rejects.
	 */
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	/**
	 * Stays 0 when the context has no task.id property.
	 */
	private int taskId = 0;
	/**
	 * Null until setInputData succeeds; afterwards it holds exactly one entry, keyed by the task
	 * number as text, such as "3" for task 3.
	 */
	private Map<String, ACSerializable> mapResults = null;
	private float progress = 0f;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("generalizedLinear", "generalizedLinear_mapper",
				"mapper component of generalized linear engine", GLESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters params) {
		parameters = params;
		Integer id = context.getProperties().getInt("task.id");
		if (id != null) {
			taskId = id;
		}
		jobType = MapReduceJob.fromString(ParamParser.getParser(params).getString("jobType"));
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> channels) {
		// A call before init, a second call, or a call after cancel does nothing, so the records
		// are read at most once.
		if (state != ACConstants.State.Initialized) {
			return;
		}
		state = ACConstants.State.Running;
		try {
			DataInput sharedData = null;
			RecordChannel data = null;
			Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(channels);
			while (it.hasNext()) {
				RecordChannel channel = it.next();
				if ("mapSharedDataChannel".equals(channel.getName())) {
					// Only the first record of the shared channel is read; it holds the serialized
					// result object that createResult deserializes.
					sharedData = ACSerializationUtils.createDataInput(channel.getRecordIterator().next());
				} else {
					// Every other channel counts as data; if there are several, the last one seen
					// is used.
					data = channel;
				}
			}
			if (data == null) {
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			// The settings are parsed against the data's own model, even for passes whose records
			// are then read with the shared object's variable list.
			VarList varList = VarListHelper.createVarList(data.getDataModel(), parameters);
			GLESettings settings = new SettingParser(varList, parameters, data.getDataModel()).parse();
			ACSerializable result = createResult(settings, varList, sharedData);
			if (result instanceof EstimationMRResult) {
				// the records are encoded with the director's variables and their categories
				varList = ((EstimationMRResult) result).getVarList();
			}
			((IteratorUpdatable) result).updateForIterator(
					new GLEFilterRecordIterator(data.getRecordIterator(), varList, settings));
			mapResults = new HashMap<String, ACSerializable>();
			mapResults.put(String.valueOf(taskId), result);
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		// Reached only without an exception, so progress stays 0 on failure.
		progress = 1.0f;
		// If cancel ran during the pass, the state is already Canceled and is left as it is.
		if (state == ACConstants.State.Running) {
			state = ACConstants.State.Finished;
		}
	}

	/**
	 * @return the empty result of the job, the estimation passes read from the shared model
	 */
	private ACSerializable createResult(GLESettings settings, VarList varList, DataInput sharedData) {
		// Model preparation builds a fresh result from the settings, while the other three passes
		// deserialize the object sent as shared data. InitialValueMRResult extends
		// EstimationMRResult, so it also takes the variable-list swap in setInputData. Any other
		// job, UNKNOWN included, fails with an internal error naming the job.
		switch (jobType) {
		case MODEL_PREPARATION:
			return new ModelPreMRResult(settings, varList);
		case COMPUTE_INITIAL_VALUE:
			return ACSerializationUtils.readObjectDirect(InitialValueMRResult.class, sharedData);
		case ESTIMATION:
			return ACSerializationUtils.readObjectDirect(EstimationMRResult.class, sharedData);
		case POST_ESTIMATION:
			return ACSerializationUtils.readObjectDirect(PostEstimationResult.class, sharedData);
		default:
			throw new ACException(ACMessages.INTERNAL_ERROR, jobType.name());
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			// The first call to next clears the flag, so the traversal yields a single channel.
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// Wraps mapResults as it stands at this call, so this call has to come after a
				// successful setInputData.
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapResults);
			}
		};
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public void cancel() {
		state = ACConstants.State.Canceled;
	}

	@Override
	public void release() {
	}
}
