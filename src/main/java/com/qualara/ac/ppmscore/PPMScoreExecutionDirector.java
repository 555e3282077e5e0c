/*
 * Directs the ppm scoring job. It collects the input container channel and the data model, uses a
 * parser over the containers to decide whether scoring is enabled and to take the time field and
 * locations, and turns the resulting settings into a PPMScorePlan whose map stage feeds the sort
 * and whose reduce stage scores. init reads both xmlParser and dataModel, so setContainers and
 * setDataModel are expected before it. getDataModel works separately, scanning the containers for
 * a ppm.xml and building a model to derive the scored output schema. acLog times the job from
 * getExecutionPlan to postAnalyze.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.ppmscore.base.PPMScorePlan;
import com.qualara.ac.ppmscore.base.PPMScoreXMLParser;
import com.qualara.ac.ppmscore.settings.PPMScoreSettings;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class PPMScoreExecutionDirector implements 
		ExecutionDirector, DataModelConsumer, ContainerConsumerDirector, ContainerProducerDirector, DataModelProducer {

	private static final Logger                           log        = Logger.getLogger(PPMScoreExecutionDirector.class);
	/**
	 * Lifecycle marker: Loaded at construction, Initialized at the start of init, Failed on any
	 * init error, and Finished in postAnalyze.
	 */
	private ACConstants.State                             state      = ACConstants.State.Loaded;
	/**
	 * Opened in getExecutionPlan, then closed and dumped in postAnalyze.
	 */
	private ACMRJobsLog                                   acLog      = new ACMRJobsLog();
	private ContainerChannel                              inputContainer = null;
	private DataModel                                     dataModel  = null;
	private VarList                                       varList    = null;
	/**
	 * Built in setContainers over the input channel. init asks it whether scoring is enabled and
	 * takes the time field and locations from it.
	 */
	private PPMScoreXMLParser                             xmlParser  = null;
	/**
	 * Filled only when the parser accepts the var list. Otherwise getExecutionPlan builds the plan
	 * from its default values.
	 */
	private PPMScoreSettings                              settings   = new PPMScoreSettings();
	private MutableParameters                             mutableParams;
	private StreamExecutorService                         executorService;
	private ContainerChannel                              containerChannelOutput;
	
	/**
	 * getDescriptor for PPMScoreExecutionDirector
	 */
	@Override
	public DirectorDescriptor getDescriptor() {
		log.debug("getDescriptor");
		return new ACDirectorDescriptor("ppm", "score",
				"director component of PPMScore engine", 
				PPMScoreSupportedParameters.getSupportedParameters());
	}
	
	/**
	 * init PPMScoreExecutionDirector
	 */
	@Override
	public void init(Parameters parameters, DirectorContext context) {
		log.debug("init");
		
		// The wrapped parameters are kept in a field, because postAnalyze logs them later as well
		// as the var list and settings parsing below using them.
		mutableParams = new MutableParameters(parameters);
		executorService = context.getStreamExecutorService();
		try {
			// Set before the work begins, so a failure below overwrites it with Failed.
			state = ACConstants.State.Initialized;
			// Combines the data model from setDataModel with the parameters.
			varList = VarListHelper.createVarList(dataModel, mutableParams);
			// If scoring is not enabled, init returns normally and settings keep their defaults.
			if(xmlParser.enableScore(varList)) {
				settings.parseParameters(mutableParams, varList);
				settings.setTimeIndex(xmlParser.getTimeField());
				settings.setLocations(xmlParser.getLocations());
				log.debug("enable to score input dataset");
			}
		} catch(ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occured while initializing: " + e);
			throw e;
		} catch(Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while initializing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * set containers for PPMScoreExecutionDirector and create the ppm.xml parser for them
	 */
	@Override
	public void setContainers(ContainerChannel containerChannel) {
		log.debug("setContainers");
		this.inputContainer = containerChannel;
		// Replaces any earlier parser, so init uses whichever channel was set last.
		xmlParser = new PPMScoreXMLParser(inputContainer);
		log.debug("parse ppm.xml");
	}
	
	/**
	 * set dataModel for PPMScoreExecutionDirector
	 */
	@Override
	public void setDataModel(DataModel dataModel) {
		log.debug("setDataModel");
		this.dataModel = dataModel;
	}
	
    /**
     * Build a MapReduce plan as input stream for distributed score.
     */
	@Override
	public ExecutionPlan getExecutionPlan() {
		log.debug("getExecutionPlan");
		acLog.startMRJob("splitSortDataToScore");
		// The plan carries the parameters, the input containers for the reducer, and the primary
		// and secondary sort fields from settings.
		PPMScorePlan plan = new PPMScorePlan(settings.getParameters(), inputContainer, 
				settings.getSortingFields(true),
			    settings.getSecondarySortingFields(true));
		return plan;
	}
	
    /**
     * Builds a one-component stream: component "0" runs "scoring" on the input containers with no
     * data connections or input data.
     */
    private ExecutionStream createExecutionStream(MutableParameters params) {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(new Components(ComponentUtils
                .createStreamComponent("0", "scoring",
                        "scoring", params)));

        builder.setContainerConnections(new ContainerConnections()
                .connect("0", "application"));
        builder.setDataConnections(null); 
        
        // An anonymous subclass whose instance initializer registers inputContainer under id "0",
        // the id connected to "application" above.
        IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>() {
            {
                mapId("0", inputContainer);
            }
        };
        builder.setApplicationInputContainers(idMapping);
        builder.setApplicationInputData(null); // for MR context, there's no input data

        return builder.build();
    }
	

	/**
	 * finish the job log and mark the director as finished
	 */
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		log.debug("postAnalyze");
		log.debug("postAnalyze - mutableParams is: "+ mutableParams.toString());
		// Closes the computation entry and then the controller entry before the log is dumped.
		acLog.endOfMRComputation();
		acLog.endOfContoller();
		state = ACConstants.State.Finished;
		acLog.dumpLogInfo();

		return results;
	}
	
	@Override
	public ContainerChannel getContainerChannel() {
		return containerChannelOutput;
	}

	@Override
	public DataModel getDataModel() {
		log.debug("getDataModel");
		DataModel finalOutputDataModel = null;
		// An anonymous subclass that sets bOutputAll to true; it is used only for the model
		// created below.
		ScoreSettings settings = new ScoreSettings() {{
			bOutputAll = true;
		}};
		
		boolean findSTP = false;
		if (null != inputContainer) {
			ContainerIterator iterator = inputContainer.getContainerIterator();
			if (null != iterator) {
				PPMScoreXMLParser parser = new PPMScoreXMLParser();
				// Containers are scanned in order, and the loop stops at the first one that yields
				// a non-null model, so later containers are never opened.
				while (!findSTP && iterator.hasNext()) {
					ReadableContainer container = iterator.next();
					// Each container is opened before the search and closed in finally, even if
					// finding or parsing the XML throws.
					container.open();
					try {
					InputStream ppmXML = parser.findPPMXML(container);
					if (null != ppmXML) {
						ScoreModel ppmModel = ModelFactory.createModel(ppmXML, settings);
						if (null != ppmModel) {
							findSTP = true;
							// Derived from the data model given to setDataModel.
							finalOutputDataModel = ppmModel.getOutputDataModel(dataModel);
						}
					}
					} finally {
					IOUtils.close(container);
					}
				}
			}
		}
		if (log.isDebugEnabled() && null != finalOutputDataModel) {
			log.debug("Score output data model: ");
			log.debug(finalOutputDataModel.toXmlString());
		}
		// Null when there is no input container, no iterator, or no container yields a model.
		return finalOutputDataModel;
	}
}
