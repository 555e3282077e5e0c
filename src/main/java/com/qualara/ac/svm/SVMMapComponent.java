/*
 * Mapper side of one SVM map-reduce job. init flattens the parameters, unwrapping a nested
 * clientParameter struct if there is one, and reads the task id and the job type. setInputData
 * sorts the incoming channels by name. It collects ADMM results, an optional record cache and the
 * shared data, and from the main data channel it builds the variable list and settings.
 * getRecordChannels then passes all of this state to the factory that produces the output. Calls
 * must follow the order init, setInputData, getRecordChannels, because settings is set only when a
 * data channel arrives.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.svm.admmhelper.ADMMHelper;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.mr.SVMMapReduceFactory;
import com.qualara.ac.svm.settings.SVMSettingParser;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SVMMapComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger.getLogger(SVMMapComponent.class);

	private Parameters parameters;

	private DataModel dataModel = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	private DataInput sharedData = null;
	private float progress = 0;
	private VarList varList = null;
	/**
	 * Set from the parameters in init; it decides the output produced and whether the cache
	 * channel is read.
	 */
	MapReduceJob jobType = MapReduceJob.COMPUTE_INITIAL_VALUE;
	SVMSettings settings = null;
	RecordIterator dataIter = null;
	/**
	 * Read from the "task.id" context property; stays 0 when that property is absent.
	 */
	int taskId = 0;	
	
	/**
	 * Built up from ToClientRecordChannel records. The current value is passed back to the helper
	 * each time that channel appears.
	 */
	SVMAccumStats fromADMMMapper = null;  
	/**
	 * Either taken from the cache channel during estimation or replaced by a new empty instance at
	 * the end of setInputData.
	 */
	private CachedRecords cachedRecords; 
			
	@Override
	public void cancel() {

	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// settings is null unless setInputData received a data channel, so that must have happened
		// before this call.
		return SVMMapReduceFactory.createOutputRecordChannel(dataIter,
				sharedData, parameters, varList, jobType, fromADMMMapper, cachedRecords, 
				settings.isLargeP());
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		return new ACComponentDescriptor("svm", "svm_mapper",
				"mapper component of linear support vector machine engine",
				SVMSupportedParameters.getSupportedParameters());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("Enter init");
		state = ACConstants.State.Initialized;

		// With null parameters, this.parameters stays null and is still handed to getJobType.
		if (parameters != null) {
			if (parameters.getParameter("clientParameter") != null) {
				// Client parameters arrive nested inside a struct value; its members become the
				// top-level parameter set.
				Iterator<Parameter> it = ((StructParamValue) parameters
						.getParameter("clientParameter").getValue())
						.iterator();
				List<Parameter> params = new ArrayList<Parameter>();
				while (it.hasNext()) {
					params.add(it.next());
				}
				this.parameters = new Parameters(params);
			} else {
				this.parameters = new Parameters(parameters);
			}
		}

		final ContextProperties properties = context.getProperties();
		Integer idValue = properties.getInt("task.id");

		if (idValue != null) {
			taskId = idValue.intValue();
		}

		jobType = SVMUtility.getJobType(this.parameters);
		state = ACConstants.State.Initialized;
	}

	@Override
	public void release() {

	}

        @Override
            public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
            }


	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputChannels) {
		log.debug("Enter setInputData");

		if(log.isDebugEnabled()) {
			log.debug("jobName:" + jobType.toString());
		}
		
		try {

			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputChannels);
			
			// Records whether a cache was found in this call. If none was, a new empty
			// CachedRecords replaces any earlier one, including in jobs other than estimation.
			boolean isCached = false; 
			
			while (iter.hasNext()) {
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				RecordIterator recordIter = recordChannel.getRecordIterator();

				if(log.isDebugEnabled()) {
					log.debug("Current channel name: " + name); 
				}
				
				if (name.equals("ToClientRecordChannel")) {

					fromADMMMapper = ADMMHelper.extractResultFromADMMMapper(
							recordIter, settings, fromADMMMapper);
				} else if(name.equals("cacheChannel")){
				    // The cache is read only in estimation jobs. A cache kept from an earlier call
				    // is reused without reading the channel.
				    if (jobType == MapReduceJob.ESTIMATION) {
					if (cachedRecords == null) {
					    Record record = null;
					    if (recordIter.hasNext()) {
						record = recordIter.next();
						// The first field of the first record holds the CachedRecords object
						// itself. An empty channel leaves isCached false.
						cachedRecords = (CachedRecords) record.getField(0).getUnderlyingValue();
						isCached = true;
					    }
					} else {
					    isCached = true;
					}
				    }
				} else if (name.equals("mapSharedDataChannel")) {
					// Only the first record is read, so the channel must hold at least one record.
					sharedData = SVMUtility.createDataInput(recordIter.next());
				} else {
					// Any other channel name counts as the main data. If several arrive, the last
					// one's iterator, variable list and settings win.
					dataModel = recordChannel.getDataModel();
					dataIter = recordIter;

					varList = VarListHelper.createVarList(dataModel, parameters);

					SVMSettingParser parser = new SVMSettingParser(varList,
							parameters);
					settings = parser.parse();
					state = ACConstants.State.Initialized;
				}
			}

			if (!isCached) {
			    cachedRecords = new CachedRecords();
			}

		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occurred:" + e);
			throw e;
		} catch (Exception e) {
			// Other exceptions are wrapped as unknown errors, and in this path state is not set to
			// Failed.
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

	}
}
