/*
 * Runs scenario analysis for a set of target series in the map stage and hands the merged result
 * on as one custom record channel. setInputData has to run before setInputContainers. setInputData
 * picks out the instruction channel and the data channel and builds the variable list.
 * setInputContainers parses the model container and then calls runSA at once, and runSA reads the
 * fields that setInputData set. The state moves from Loaded through Initialized and Running to
 * Finished, and getRecordChannels returns output only once it reaches Finished.
 */
package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.AnalysisInstruction;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The map component for SA component.
 */
public class SAMapComponent implements AnalyticComponent, RecordProducer, Progressable {
	
	private static final Logger log = Logger.getLogger(SAMapComponent.class);
	
	/**
	 * init sets Initialized, which setInputData checks for; runSA sets Running, export sets
	 * Finished, errors set Failed and cancel sets Canceled.
	 */
	private State state = State.Loaded;
	
	private float progress = 0f;
	
	private Parameters parameters;
	
	private DataModel dataModel;
	
	private VarList varList;
	
	private AnalysisInstruction instruction;
	
	/**
	 * Filled only by export, under the single key "0", and sent on by getRecordChannels.
	 */
	private Map<String, ACSerializable> mapResults;
	
	private ReadableContainer pmmlContainer;
	
	private StatXMLParser statXML;
	
	/**
	 * Created with the component so that setInputContainers can store T in it before runSA parses
	 * the remaining settings into the same object.
	 */
	private SASettings settings = new SASettings();
	
	/**
	 * The data record channel passed from AF.
	 */
	private RecordChannel recordChannel;
	
	private TargetPredictorGraph graph;
	
	private TSDPOutput tsdpOutput;
	
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tcm", "sa_mapper", "mapper component of sa component of TCM engine", SupportedParameter.getSASupportedParameters());
	}
	
	@Override
	public void init(ComponentContext compCtx, Parameters params) {
		this.state = State.Initialized;
		this.parameters = params;
	}
	
	@Override
	public void release() {}
	
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> contTrav) {
		//parse PMML model
		TCMXMLParser tcmParser = new TCMXMLParser();
		Traversable<ContainerChannel> iter = contTrav.build();
	
		// Only the first container channel is examined; its containers are tried in order, and the
		// loop stops at the first one the parser accepts.
		if (iter.hasNext()) {
			ContainerIterator containerIter = iter.next().getContainerIterator();
			ReadableContainer inputContainer;
			while (containerIter.hasNext()) {
				inputContainer = containerIter.next();
				if (tcmParser.parse(inputContainer)) {
					break;
				}
			}
		}
		
		this.pmmlContainer = tcmParser.getPmmlContainer();
		this.statXML = tcmParser.getStatXML();
		this.graph = tcmParser.getGraph();
		this.tsdpOutput = tcmParser.getTsdpOutput();
		// The parsed results are copied out whatever the loop found, so they depend on the
		// parser's own defaults when no container was accepted.
		this.settings.setT(this.statXML.getT());	
		
		// The analysis runs here rather than in setInputData, so the instruction, data channel and
		// variable list must already be set.
		runSA();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputRecChannels) {
		// Calls in any state other than Initialized are ignored, including calls made once runSA
		// has moved the state on.
		if (state != State.Initialized) {
			return;
		}
		
		try {
			Traversable<RecordChannel> tRecChannel = AFUtils.filterOutCustomRecordChannels(inputRecChannels);
			while (tRecChannel.hasNext()) {
				RecordChannel recChannel = tRecChannel.next();
				String name = recChannel.getName();
				// The shared-data channel is skipped, and any channel with another name counts as
				// the data channel; if there are several, the last one read wins.
				if ("mapSharedDataChannel".equals(name)) {
					continue;
				} else if ("mapInstructions".equals(name)) {
					instruction = ComponentUtils.readObject(AnalysisInstruction.class, recChannel);
				} else {
					this.recordChannel = recChannel;
					dataModel = recChannel.getDataModel();
					varList = VarListHelper.createVarList(dataModel, parameters);
				}
			}
			// Progress is 0.1 once every channel has been read and 1 when the method returns
			// normally.
			progress = 0.1f;
		} catch (ACException e) {
			state = State.Failed;
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			state = State.Failed;
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

		progress = 1f;
	}
	
	@Override
	public void cancel() {
		state = State.Canceled;
	}
	
	/**
	 * After map method is finished, some information (or the exported data) should be passed to next stage. In MR
	 * framework, it typically passes data to reduce stage.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (State.Finished == state) {
			// A one-shot traversable whose single channel is built from mapResults only when next
			// is called.
			return new Traversable<RecordChannel>() {
				
				boolean hasNext = true;
				
				@Override
				public boolean hasNext() {
					return hasNext;
				}
				
				@Override
				public RecordChannel next() {
					hasNext = false;
					return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
							"mapResultsChannel", mapResults);
				}
				
			};
		}
		
		// Before Finished, including after a failure or a cancel, no channels are returned.
		return null;
	}
	
	@Override
	public float getProgress() {
		return progress;
	}
	
	private void runSA() {
		SAResults saResults = new SAResults(); 
		try {  
			state = State.Running;
			ParameterParser.parseSASettings(settings, parameters, tsdpOutput);
			// Positions of the dimension and metric fields named in StatXML, looked up in the
			// variable list built from the data.
			int[] dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList, statXML.getDimFields(),
					statXML.getMetricField());
			int valuesFieldIndex = varList.indexOf(statXML.getValueField());
			// The time-point count is the number of elements in the list variable that holds the
			// series values.
			settings.setNumOfTimePoints(Utility.getListVariableElementCount(varList, valuesFieldIndex));
			ScenarioAnalysis sa = new ScenarioAnalysis(settings,  statXML, pmmlContainer, graph, varList);
			FieldID rootSeries = instruction.getTarget();
			List<FieldID> targets = instruction.getSeries();
			if (log.isDebugEnabled()) {
				log.debug("All targets: " + targets);
			}
			
			// Each target gets a new FieldRecordIterator over a fresh record iterator from the
			// same channel, so the data is read once per target and each result is merged into
			// saResults.
			for (FieldID target : targets) {
				if (log.isDebugEnabled()) {
					log.debug("The target series: " + target);
				}
				FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList, statXML.getVarList(),
						recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
						settings.isDataEncoded());
				saResults.merge(sa.run(seriesRecordIterator, rootSeries, target));
			}
			
			// Substituted values are attached to the result only when the settings ask for them.
			if (settings.isGetSubstitutedValuesFromData()) {
				saResults.setSubstitutedValues(settings.getSubstitutedValues());
			}
			export(saResults);
		} catch (ACException e) {
			// Only error AEQTC0308E is turned into a result with code 1 and its message
			// parameters; every other ACException propagates with state set to Failed.
			if (!e.getLocMsg().getCode().equals("AEQTC0308E")) {
				state = State.Failed;
				throw e;
			}
			saResults.setCode(1);
			saResults.setObjArguments(e.getLocMsg().getParams());
			export(saResults);
		} catch (Exception e) {
			// Any non-AC exception leaves the state Failed and is rethrown wrapped as
			// UNKNOWN_ERROR.
			state = State.Failed;
			log.error("Failed to run OD : " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void export(SAResults saResult) {
		// Setting Finished here is what makes getRecordChannels start returning the result.
		mapResults = ACMapReduceUtils.createResults("0", saResult);
		progress = 1f;
		state = State.Finished;
	}
	
}
