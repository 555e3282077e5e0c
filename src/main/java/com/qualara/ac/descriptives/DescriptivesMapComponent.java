/*
 * Runs the map side of one descriptives job as a record-producing component. init reads the job
 * type from the mrJob parameter; setInputData then separates an optional shared-data channel from
 * the data channel, builds a var list from the data's model, runs the matching mapper over the
 * records and keeps its output. getRecordChannels hands that output out as a single channel, and
 * progress moves to 0.1 once the channels are read and to 0.8 after mapping.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.mapred.MapRecordChannelProducer;
import com.qualara.ac.descriptives.settings.DESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

public class DescriptivesMapComponent implements AnalyticComponent, Progressable, RecordProducer {
	
	private static final Logger log = Logger.getLogger(DescriptivesMapComponent.class);

	private Parameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private RecordChannel outputRecordChannel;
	private ACConstants.State deState = ACConstants.State.Loaded;
	private float progress = 0.0f;
	private CancelInfo cancelInfo = new CancelInfo();
	private String mrJob = null;

	@Override
	public void cancel() {
		cancelInfo.setCancel();
		// The Canceled state also keeps setInputData from doing anything if it has not started
		// yet.
		deState = ACConstants.State.Canceled;
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(
				"descriptives",
				"descriptives_mapper",
				"mapper component of descriptives engine", 
				DESupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext arg0, Parameters arg1) {
		
		parameters = new MutableParameters(arg1);
		ParamParser parser = ParamParser.getParser(parameters);
		// mrJob selects the mapper; init must run before setInputData, which does nothing unless
		// the state is Initialized.
		mrJob = parser.getString("mrJob");
		deState = ACConstants.State.Initialized;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> arg0) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> arg0) {
		
		// Moving to Running makes the body run at most once per component; later calls do nothing.
		if (deState == ACConstants.State.Initialized) {
			deState = ACConstants.State.Running;
			try {
				//build traversable
				Traversable<RecordChannel> iter =AFUtils.filterOutCustomRecordChannels(arg0);
				RecordChannel dataChannel = null;
				DataInput sharedData = null;
				while (iter.hasNext()) 
				{
					RecordChannel ch = iter.next();
					String name = ch.getName();
					log.debug("Current channel name: "+name);
					RecordIterator it = ch.getRecordIterator();
					// Only the first record of the shared-data channel is read, and only its first
					// field if that field is opaque; otherwise sharedData stays null.
					if (name.equals("mapSharedDataChannel")) 
					{
						Record inRec = it.next();
						
						DataVal val = inRec.getField(0);
						if(DataVal.DataType.OPAQUE == val.getDataType()){
							OpaqueVal opaqueVal = (OpaqueVal) val;
							ByteBuffer byteBuff = opaqueVal.getVal();
							ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
							sharedData = new DataInputStream(inStream);
						}
					}
					else
					{
						// Every other channel is treated as data; if several arrive, the last one
						// is used.
						dataChannel = ch;
					}
				}
				
				progress = 0.1f;
				
				// With no data channel dataChannel is null here, and the resulting exception is
				// caught below and rethrown as UNKNOWN_ERROR.
				dataModel = dataChannel.getDataModel();
				
				// Create metadata Var List
				varList = VarListHelper.createVarList(dataModel, parameters);
				
				DEMapReduceFactory mrfactory = new DEMapReduceFactory(); 
				Mapper mapper = mrfactory.createMapper(mrJob);
				// sharedData is null when no shared-data channel was given.
				mapper.initMapper(parameters, varList, sharedData);
				mapper.processRecords(dataChannel.getRecordIterator());
				// Mappers that build their own record channel are used directly; others have their
				// result map serialized into a channel named mapResultsChannel.
				if(mapper instanceof MapRecordChannelProducer)
				{
					outputRecordChannel = ((MapRecordChannelProducer)mapper).getMapOutRecordChannel();
				}
				else
				{
					// Get results
					Map<String, ACSerializable> mapResult = mapper.getMapperResults();
					
					// Serialize the mapper results into the output record channel.
					outputRecordChannel = DEUtility.generateZipCustomRecordChannel("mapResultsChannel", mapResult);
				}
				progress = 0.8f;
					
			} catch (ACException e) {
				deState = ACConstants.State.Failed;
				log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				// As in the ACException branch, the state is set to Failed here.
				deState = ACConstants.State.Failed;
				throw new ACException(e,ACMessages.UNKNOWN_ERROR);
			}
			// If cancel() ran while this method was working, the Canceled state is kept instead of
			// Finished.
			if (deState != ACConstants.State.Canceled) {
				deState = ACConstants.State.Finished;
			}
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		
		// Only one output channel is produced
		return new Traversable<RecordChannel>(){
			
			// Each Traversable returned yields the output channel once; that channel is null if
			// setInputData has not set it.
			boolean hasNext = true;
			
			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return outputRecordChannel;
			}
		};
	}
	
}
