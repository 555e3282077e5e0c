/*
 * Locates the STP model among the input containers, turns the parameters, the var list and that
 * model's time field and locations into scoring settings, and returns a sort plan that hands the
 * split data to the mapper and reducer components. The caller must call setContainers and
 * setDataModel before init, because init uses the parser built from the containers and the var
 * list built from the data model. getExecutionPlan then reads the settings init filled in, and
 * postAnalyze closes the job log that getExecutionPlan opened. getDataModel scans the containers
 * again, on its own, to derive the output data model.
 */
package com.qualara.ac.stpscore;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.stpscore.base.IdGroup;
import com.qualara.ac.stpscore.base.STPScoreSortPlan;
import com.qualara.ac.stpscore.base.STPScoreXMLParser;
import com.qualara.ac.stpscore.parameters.STPScoreSettings;
import com.qualara.ac.stpscore.parameters.STPScoreSupportedParameters;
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

public class STPScoreIterativeExecutionDirector implements ExecutionDirector, DataModelConsumer,
		ContainerConsumerDirector, ContainerProducerDirector, DataModelProducer{

	private static final Logger log = Logger.getLogger(STPScoreIterativeExecutionDirector.class);

	/**
	 * Starts as Loaded, becomes Initialized on entering init, Failed if init throws, and Finished
	 * in postAnalyze.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * getExecutionPlan opens a job entry here, and postAnalyze ends and dumps it.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();

	private ContainerChannel inputContainer = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	/**
	 * Stays null until setContainers, so init must not run before it.
	 */
	private STPScoreXMLParser xmlParser = null;
	/**
	 * Starts with defaults, and getExecutionPlan reads it whether or not init parsed parameters
	 * into it.
	 */
	private STPScoreSettings settings = new STPScoreSettings();
	
	private MutableParameters mutableParams;
	
	private StreamExecutorService executorService;
	
	private ContainerChannel containerChannelOutput;

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("stp",
				"score",
				"iterative director component of STPScore engine",
				STPScoreSupportedParameters.getSupportedParameters());
	}


	@Override
	public void init(Parameters parameters, DirectorContext context)
	{
		// The same wrapper is handed to the var list helper, the parameter parser and the
		// settings, and postAnalyze logs it.
		mutableParams = new MutableParameters(parameters);
		executorService = context.getStreamExecutorService();
		try
		{
			// Set before the steps that can fail, so that a failure below overwrites it with
			// Failed.
			this.state = ACConstants.State.Initialized ;
			// dataModel comes from setDataModel; if that was never called, the var list is built
			// from null.
			varList = VarListHelper.createVarList(dataModel, mutableParams);
			// Settings are parsed only when the parser accepts the var list, or when the split data
			// is dumped, which needs no predictor of the model; otherwise they keep their defaults
			// and the plan is built from those.
			if(xmlParser.enableScore(varList) || ParamParser.getParser(mutableParams).getBool("dumpSplitData"))
			{
				settings.parseParameters(mutableParams, varList);
				// The time field and locations are read from the STP XML found in the input
				// containers, not from the parameters.
				settings.setTimeIndex(xmlParser.getTimeField());
				settings.setLocations(xmlParser.getLocations());
			}
		} 
		catch (ACException e)
		{
			// An ACException is rethrown unchanged after the state is marked Failed.
			this.state = ACConstants.State.Failed;
			log.error("Error occured while initializing: " + e);
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception is wrapped with UNKNOWN_ERROR, so a failing init only ever
			// throws ACException.
			this.state = ACConstants.State.Failed;
			log.error("Unknown error occured while initializing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void setContainers(ContainerChannel containerChannel)
	{
		inputContainer = containerChannel;
		xmlParser = new STPScoreXMLParser(inputContainer);
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public ExecutionPlan getExecutionPlan()
	{
	    // Opens the job log entry that postAnalyze later ends, so this must be called before
	    // postAnalyze.
	    acLog.startMRJob("splitSortDataToScore");
		// The mapper and reducer ids here match the names in the descriptors of
		// STPScoreMapComponent and STPScoreReduceComponent.
		IdGroup idGroup = new IdGroup("stp", "score_mapper", "score_reducer", "0");
		// The primary and secondary sort fields, and the flag for dumping the split data, come
		// from the settings as init left them.
		return new STPScoreSortPlan(idGroup, settings.getParameters(), inputContainer, settings.getSortingFields(true),
				settings.getSecondarySortingFields(true), settings.isDumpSplitData());
	}

	private ExecutionStream createExecutionStream(MutableParameters params)
	{
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(
		        new
		        Components(ComponentUtils.createStreamComponent(
		                "0",
		                "scoring",
		                "scoring",
		                params)
		                   )
		        );
		builder.setContainerConnections(
		        new ContainerConnections()
		        .connect("0", "application")
		        );
		builder.setDataConnections(null);
		IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>() {
		    {
		        mapId("0", inputContainer);
		    }
		};
		builder.setApplicationInputContainers(idMapping);
		builder.setApplicationInputData(null);

		return builder.build();
	}
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results)
	{
		if(log.isDebugEnabled())
		{
			log.debug("postAnalyze - mutableParams is: " + mutableParams.toString());
		}

	    // The computation entry is ended before the controller entry, and the log is dumped only
	    // after the state becomes Finished.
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
		DataModel finalOutputDataModel = null;
		// This local shadows the settings field; the double-brace initializer sets bOutputAll on
		// an anonymous subclass of ScoreSettings.
		ScoreSettings settings = new ScoreSettings(){{bOutputAll = true;}};

		boolean findSTP = false;
		if(inputContainer !=null )
		{
			ContainerIterator iterator = inputContainer.getContainerIterator();
			if(iterator != null)
			{
				STPScoreXMLParser parser = new STPScoreXMLParser();
				// The loop stops at the first container whose STP XML yields a model; a container
				// with no XML, or whose XML gives a null model, is closed and the search goes on.
				while (!findSTP && iterator.hasNext())
				{
					ReadableContainer container = iterator.next();
					// Each container is opened before it is searched and closed at the end of its
					// own iteration.
					container.open();
					InputStream stpXML = parser.findSTPXML(container);
					if(stpXML != null)
					{
						ScoreModel stpModel = ModelFactory.createModel(stpXML, settings);
						if (null != stpModel) {
							findSTP = true;
							// The output model is derived from the input data model given to
							// setDataModel.
							finalOutputDataModel = stpModel.getOutputDataModel(dataModel);
						}
					}
					IOUtils.close(container);
				}
			}
		}

		if(log.isDebugEnabled())
		{
			log.debug("Score output data model: ");
			if (finalOutputDataModel != null)
			{
				log.debug(finalOutputDataModel.toXmlString());
			}
		}
		// Null when there is no input container, no iterator, or no container that yields an STP
		// model.
		return finalOutputDataModel;
	}
}
