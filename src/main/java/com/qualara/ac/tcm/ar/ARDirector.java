/*
 * Director side of the TCM AR calculation. setContainers loads StatXML, the target/predictor graph
 * and the TSDP output from the PMML container. init then checks the input variables against the
 * built model and derives the AR settings. getExecutionPlan builds a forecast map-reduce plan over
 * one ".xml" entry per target, and postAnalyze reads the per-target status records, warns about or
 * rejects failed targets, and keeps the output channel. setContainers and setDataModel must run
 * before init, because init reads statXMLParser and dataModel.
 */
package com.qualara.ac.tcm.ar;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.ar.mr.ForecastMRPlan;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.ar.parameter.ParametersParser;
import com.qualara.ac.tcm.ar.parameter.SupportedParameters;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The director side code for the calculate of AR
 *
 */
public class ARDirector implements IterativeExecutionDirector, ContainerConsumerDirector, DataModelConsumer{

	private static final Logger log = Logger.getLogger(ARDirector.class);
	MutableParameters		parameters = null;
	DirectorContext			context = null;
	private DataModel		    dataModel = null;
	private VarList		   inputDataVarList = null;
	private VarList		   builtModelVarList = null;
	private StatXMLParser 	statXMLParser = null;
	private TSDPOutput		tsdpOutput = null;
	/**
	 * The public constructor keeps its own flag; the package constructor swaps in the one shared
	 * with ARComponent.
	 */
	private CancelInfo           cancelInfo = new CancelInfo();
	/**
	 * Every container seen is recorded here, whatever its mime type.
	 */
	private List<String>     containerNameList = new ArrayList<String>();
	private ContainerChannel inputContainer;
	private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
	private ARSetting         settings = null;
	/**
	 * Initialized is set only when init completes; postAnalyze and finished both branch on it.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	public ARDirector() {
	}

	/** @param cancelInfo the cancel flag of the component that runs this director */
	ARDirector(CancelInfo cancelInfo) {
		this.cancelInfo = cancelInfo;
	}
	
    @SuppressWarnings("unchecked")
	@Override
    public void setContainers(ContainerChannel containerChannel) {
        inputContainer = containerChannel;
        ReadableContainer tcmXMLCon = null;
        // Each container is opened and then closed in the finally below, even when a check throws.
        for (ContainerIterator it = containerChannel.getContainerIterator(); it.hasNext();) {
            ReadableContainer readCont = it.next();
            readCont.open();
            try {
            log.debug("Readable container name: " + readCont.getName());
            MetaData metaData = readCont.getMetaData();
			log.debug("Readable container metadata: " + metaData);
            String mimeType = metaData.getAttribute("mime-type");
            
            containerNameList.add(readCont.getName());
			if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
			    Set<String> entryList = readCont.getEntriesSet();
			    int entrySize = entryList.size();
			    // Needs at least four entries: the three fixed entries read below plus at least
			    // one series entry.
			    if (entrySize <= 3) {
					throw new ACException(Messages.INVALID_TCM_XML);
				} else {
					// Parse the StatXML entry
					InputStream statXMLStream = null;
				    statXMLStream = readCont.getEntry("StatXML.xml").getData();					
					if (null == statXMLStream) {
							throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					try {
						statXMLParser =  new StatXMLParser(statXMLStream);
					} finally {
						IOUtils.close(statXMLStream);
					}
		        	InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();										
					try {
					if (null != tcmGraph) {
						targetPredictGraph.fromJSON(tcmGraph);						
					} else {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					} finally {
						IOUtils.close(tcmGraph);
					}
					
		        	InputStream tsdpOutputInStream = readCont.getEntry("TSDPOutput.json").getData();										
					try {
					if (null != tsdpOutputInStream) {
						tsdpOutput = new TSDPOutput(tsdpOutputInStream, false);
					} else {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}					
					} finally {
						IOUtils.close(tsdpOutputInStream);
					}
				    // If several PMML containers are present, the last one parsed supplies the
				    // parser, graph and TSDP output.
				    tcmXMLCon = readCont;
				    //check input container for all series
				    List<String> allSeries = targetPredictGraph.getAllSeries();
				    // Every series in the graph must have an entry named after it with ".xml", for
				    // example "sales" needs "sales.xml".
				    for (String series : allSeries) {
				    	if (!entryList.contains(series + ".xml")) {
				    		throw new ACException(Messages.INVALID_TCM_XML);
				    	}
				    }
					
				}				
			}
            } finally {
		    IOUtils.close(readCont);
            }
        }
        
		// Thrown when no container had the PMML mime type.
		if (null == tcmXMLCon) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}        
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
        if (dataModel == null) {
        	log.debug("Input datamodel object is null");
        }

    }

	@Override
	public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "ar", "director component of TCM AR calculator", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(Parameters params, DirectorContext dirCtx) {
		parameters = new MutableParameters(params);
		context = dirCtx;
		parameters = new MutableParameters(params);
		context = dirCtx;
		try {			
			// The data's variable list must match the one rebuilt from the model's own data model
			// and parameters, or scoring is rejected.
			inputDataVarList = VarListHelper.createVarList(dataModel, params);			
			builtModelVarList = VarListHelper.createVarList(statXMLParser.getDataModel(), statXMLParser.getParameters());			
			if (!TCMScoreUtils.isSameVarList(inputDataVarList, builtModelVarList)) {
				throw new ACException(Messages.INVALID_INPUT_DATA_FOR_SCORE);
			}		
			// Set ar settings
			settings = ParametersParser.createSetting(params, dirCtx.getMessageService(), tsdpOutput, inputDataVarList, targetPredictGraph);
			// The maximum lag comes from the model, and the series must have at least that many
			// points; for example, lag 5 with 4 values is rejected.
			settings.setMaxLag(statXMLParser.getLag());
			//check time points number
			int tsPointsNO = Utility.getListVariableElementCount(inputDataVarList, settings.getValueFieldIndex());
			if (tsPointsNO < statXMLParser.getLag()) {
				throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
			}
			
			// Cancellation is checked before the state becomes Initialized, so a cancelled run
			// never gets there.
			TCMScoreUtils.checkCancel(cancelInfo);
			state = ACConstants.State.Initialized;
			log.debug("AR caculator is initialized");
		} catch (ACException e) { 
			// Errors are not rethrown here; the state becomes Failed and the error goes to
			// reportErrorToAF.
			state = ACConstants.State.Failed;
			TCMScoreUtils.reportErrorToAF(e, "init", log);
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			TCMScoreUtils.reportErrorToAF(new ACException(e, ACMessages.UNKNOWN_ERROR), "init", log);
		}
		log.debug("init() end");

	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<FieldID> targetList  = settings.getTargetList();
		List<String> entryList = new ArrayList<String>();
		for (FieldID fieldID : targetList) {
			// Targets become entry names by appending ".xml" unless they already end with it, so
			// "sales" and "sales.xml" both give "sales.xml".
			if (!fieldID.toString().endsWith(".xml")) {
				entryList.add(fieldID.toString() + ".xml");
			} else {
				entryList.add(fieldID.toString());
			}
		}
		
		ExecutionPlan plan = new ForecastMRPlan(parameters, settings, entryList, inputContainer, null);
		return plan;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
		// Results are processed only after a successful init; in any other state null is returned.
		if (state == ACConstants.State.Initialized) {
			DirectorExecutionResults.Result outputRecords =  null;
			for (DirectorExecutionResults.Result result: previousResults) {
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel rc = result.asRecordChannel();
					// The status channel carries one StatusResult per target; any other data
					// channel is taken as the output, and the last one wins.
					if (rc.getName().equals("AR_Forecast_Status")) {
						RecordIterator statusIter = rc.getRecordIterator();
						List<FieldID> forecastFailedTargetList = new ArrayList<FieldID>();
						while (statusIter.hasNext()) {
							StatusResult forecastStatus =  ACSerializationUtils.readObject(StatusResult.class, statusIter.next());
							int errCode = forecastStatus.getStatus();
							// Status 4 marks a target that could not be forecast; any other code
							// goes to checkStatus.
							if (errCode == 4) {
								forecastFailedTargetList.add(forecastStatus.getName());
							} else {
								TCMScoreUtils.checkStatus(errCode);
							}
						}
						if (forecastFailedTargetList.size() > 0) {
							// For example, with three targets, three failures are escalated with
							// code 1 while one failure only produces a warning.
							if (settings.getTargetList() != null && settings.getTargetList().size() > 0 && forecastFailedTargetList.size() >= settings.getTargetList().size()) {
								// no target could be forecast
								int errCode = 1;
								TCMScoreUtils.checkStatus(errCode);
							} else {
								List<List<String>> decodedFailedTargetList = TCMScoreUtils.getDecodedTimeSeriesList(forecastFailedTargetList, this.settings.getDimFieldList(), this.settings.getMetricField(), this.builtModelVarList);
								// report all failed targets in a single warning
								StringBuilder warnMsg = TCMScoreUtils.changeSeriesListToString(decodedFailedTargetList);
								TCMScoreUtils.sendWarningMessage(settings.getMessageService(), Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS, warnMsg);
							}
						}
					}
					else {
						outputRecords = result;
					}					
				}
			}
			if (null != outputRecords) {
				state = ACConstants.State.Finished;
				// Only the output channel is passed on; the status channel is dropped.
				previousResults = new DirectorExecutionResults(outputRecords);
				log.debug("postAnalyze() end");
			} else {
				state = ACConstants.State.Failed;
				throw new ACException("no map result in Fit", ACMessages.RECORD_CHANNEL_ERROR);				
			}
		} else {
			previousResults = null;
			log.debug("state != Initialized");
		}
		
		return previousResults;
	}

	@Override
	public boolean finished() {
		// Returns true in every state except Initialized, so iteration ends after postAnalyze sets
		// Finished or Failed, or at once if init failed.
		return ((state != ACConstants.State.Initialized) || (state == ACConstants.State.Failed));
	}

	@Override
	public int getNumIterationsHint() {
		return 1;
	}

}
