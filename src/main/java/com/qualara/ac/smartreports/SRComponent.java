package com.qualara.ac.smartreports;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmath.accumstats.InteractTwoFactorsForContTarget;
import com.qualara.ac.acmath.accumstats.TwowayLRTestForCategTarget;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.smartreports.base.MutableParameters;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.ac.smartreports.base.SRMessageService;
import com.qualara.ac.smartreports.computations.TabularReportRank;
import com.qualara.ac.smartreports.computations.TwoWayPairSearch;
import com.qualara.ac.smartreports.i18n.Messages;
import com.qualara.ac.smartreports.mr.SRMRResult;
import com.qualara.ac.smartreports.mr.SRMapper;
import com.qualara.ac.smartreports.mr.SRReducer;
import com.qualara.ac.smartreports.output.SRStatXMLWriter;
import com.qualara.ac.smartreports.settings.SRSettingTags;
import com.qualara.ac.smartreports.settings.SRSettings;
import com.qualara.ac.smartreports.settings.SRSupportedparameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Main class for supporting SmartReports engine
 * 
 */
public class SRComponent implements AnalyticComponent, ContainerProducer, Progressable {

    private static final Logger log = Logger.getLogger(SRComponent.class);
    
    private static final ACComponentDescriptor DESCRIPTOR = new ACComponentDescriptor("smartreports", "smartreports_",
            "smart reports engine", SRSupportedparameters.getSupportedParameters());

    private ComponentContext context = null;

    private MutableParameters parameters = null;

    private RecordChannel recordChannel = null;

    private DataModel dataModel = null;

    private VarList varList = null;

    private ACConstants.State state = ACConstants.State.Loaded;

    private CancelInfo cancelInfo = new CancelInfo();

    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    private float progress = 0;
    
    /**
     * The progress listener that receives notifications of progress updates in element work.
     */
    private ProgressListener progressListener = null;
    
    // mapper and reducer
    private SRMapper mapper = null;
    private SRReducer reducer = null;
    
    // computed results
    private List<AccumStats4InteractTests> oneWayResults = null;
    private List<AccumStats4InteractTests> twoWayResults = null;
    
    private SRSettings controllerSettings = null;
    
    // reports stats
    private int[] numEligibleReports = null;
    private int[] numTotalReports = null;
    
    // reports after ranking
    // oneWayReps: the top one-way reports
    // mixedReps: the top two-way reports
    // topRReps: the top R two-way reports, used only for 2.5-Group report
    private List<AccumStats4InteractTests> oneWayReps = new ArrayList<AccumStats4InteractTests>();
    private List<AccumStats4InteractTests> mixedReps = new ArrayList<AccumStats4InteractTests>();
    private List<AccumStats4InteractTests> topRReps = new ArrayList<AccumStats4InteractTests>();

    /**
     * Public no-argument constructor
     */
    public SRComponent() {     
    	log.debug("Load smart reports engine");
    }

    /**
     * Method for cancel support.
     */
    @Override
    public void cancel() {
    	log.debug("Cancel smart report engine's execution");
        // The same CancelInfo is passed to every mapper and reducer, so setting it here reaches
        // whichever job is running.
        cancelInfo.setCancel();
        // The state moves to Canceled at once; a running setInputData may still overwrite it with
        // Finished if the job returns normally.
        state = ACConstants.State.Canceled;
    }

    /**
     * Gets the <custom>ContainerChannel</custom> instance. Makes sure that the state is already 'Finished'.
     * 
     * @return container channel instance - <custom>ContainerChannel</custom>
     */
    @Override
    public ContainerChannel getContainerChannel() {
        // Before Finished this returns null rather than an empty channel, so callers must check
        // for null.
        if (state == ACConstants.State.Finished) {
            // Progress is forced to complete once output is requested, since the run has already
            // finished.
            progress = 1.0f;
            return new ContainerChannel() {

                @Override
                public ContainerIterator getContainerIterator() {
                    // Each ContainerIterator gets its own iterator, so every call to
                    // getContainerIterator starts from the first container.
                    final Iterator<ReadableContainer> itc = outputContainers.iterator();
                    return new ContainerIterator() {

                        @Override
                        public float getProgress() {
                            return progress;
                        }

                        @Override
                        public ReadableContainer next() {
                            return itc.next();
                        }

                        @Override
                        public boolean hasNext() {
                            return itc.hasNext();
                        }

                    };
                }

                @Override
                public String getName() {
                    return "SR_OutputContainerChannel";
                }

            };
        }
        return null;
    }

    /**
     * Gets the <custom>ComponentDescriptor</custom> instance for the SmartReports Analytic Component
     * 
     * @return the component descriptor
     */
    @Override
    public ComponentDescriptor getDescriptor() {
    	
        return DESCRIPTOR;
    }

    /**
     * Initializes the SRComponent. Stores the parameters.
     * 
     * @param context the component context
     * @param parameters the parameter
     */
    @Override
    public void init(final ComponentContext context, final Parameters parameters) {
    	log.debug("init");
        this.context = context;
        // Parameters are copied into a mutable wrapper because the run rewrites testType and
        // inputFieldList between jobs.
        this.parameters = new MutableParameters(parameters);

        // The settings below create progress listeners and passes the message services to get messages posted
       	SRMessageService.getIntance().setMessageService(context.getMessageService());
       	
    	// register ProgressListener
    	progressListener = new ProgressListener();
    	
    	log.debug("init end");
    }

    /**
     * Input containers not supported.
     * 
     * @param inputContainers the list of input container channels
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Nothing to do here
    }

    /**
     * Gets the data model object from the single input record channel. Sets the state of component to
     * "Initialized". When all the initialization steps are successful, launch SmartReports execution.
     * Exception handling procedure is folowed if exceptions occur.
     * 
     * @param inputData the input record channel builder
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    	log.debug("setInputData");
    	
        try {
            final Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
            if ((!it.hasNext())) {
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }

            recordChannel = it.next();
            dataModel = recordChannel.getDataModel();
            // The state is set before the multiple-channel check, so a second channel still fails
            // the call; the ACException handler then sets Failed.
            state = ACConstants.State.Initialized;

            if (it.hasNext()) {
                throw new ACException(ACMessages.RECORD_MULTIPLE_CHANNELS_ERROR);
            }
            
            // This check always holds here because the line above just set Initialized; the run
            // begins only after exactly one record channel was found.
            if (state == ACConstants.State.Initialized) {
                state = ACConstants.State.Running;
                launchSR();
                // Finished is set only when launchSR returns normally; getContainerChannel hands
                // out output only in this state, so any exception leaves the channel null.
                state = ACConstants.State.Finished;
            }
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.debug("Error occurred:" + e);
            throw e;
        } catch (final Exception e) {
            // Non-AC exceptions set the state to Failed and are wrapped.
            state = ACConstants.State.Failed;
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
        
        log.debug("setInputData end");
    }

    @Override
    public void release() {
    }

    /**
     * @return the float value indicating the progress of the SR component.
     */
    @Override
    public float getProgress() {
        // Reads the listener created in init, so calling this before init throws a
        // NullPointerException.
        return progressListener.getProgress();
    }

    /**
     * Launches SmartReports engine task
     */
    private void launchSR() {
    	log.debug("Start smart report engine's execution");
        runAsLocalMode();
        log.debug("End smart report engine's execution");
    }
    
    /**
     * Runs Smart Reports as of one machine
     */
    private void runAsLocalMode() {
    	
        varList = VarListHelper.createVarList(dataModel, parameters);
        log.debug("Created Varlist\n");
    	progress = (float) 0.05;
        
        // pre-check the user settings if they are valid
    	controllerSettings = new SRSettings();
    	controllerSettings.parseAndValidateParameters(parameters, varList);
    	
        boolean isTestBoth = false;
        int inputFieldNum = controllerSettings.getFieldSettings().getInputIndexList().size();
        // With at most ThresholdL inputs one pass tests every pair; above it, a one-way pass first
        // picks the top K fields so the two-way pass tests fewer pairs.
        if (inputFieldNum <= controllerSettings.getBaseSettings().getThresholdL()) {
        	isTestBoth = true;
        }

        if (isTestBoth) {
            // conduct one-way and two-way together
            parameters.setParameter(Parameter.makeStringParam("testType",
                SRSettingTags.TestType.both.toString()));

            if (log.isDebugEnabled()) {
                log.debug("Job type: " + SRSettingTags.TestType.both.toString());
            }
            
            // run the job
            SRMRResult mapperResult = runMapper(parameters, varList);
            log.debug("Finished running mapper of one-way and two-way together");
            SRMRResult reducerResult = runReducer(parameters, varList, Arrays.asList(mapperResult));
            log.debug("Finished running reducer of one-way and two-way together");

            // compute one-way stats
            oneWayResults = reducerResult.getAccumStatsForOneWay();
            // Statistics are computed after the reducer because the reducer returns only
            // accumulated sums.
            for (AccumStats4InteractTests obj : oneWayResults) {
                obj.computeStatistics();
            }

            // compute two-way stats
            twoWayResults = reducerResult.getAccumStatsForTwoWay();
            for (AccumStats4InteractTests obj : twoWayResults) {
                // Two-way results are either continuous-target or categorical-target objects;
                // anything else would fail the cast in the else branch.
                if (obj instanceof InteractTwoFactorsForContTarget) {
                    InteractTwoFactorsForContTarget temp = (InteractTwoFactorsForContTarget) obj;
                    temp.computeStatistics(controllerSettings.getContSettings().getMaxIterForCont(),
                            controllerSettings.getContSettings().getTolForCont());
                } else {
                    TwowayLRTestForCategTarget temp = (TwowayLRTestForCategTarget) obj;
                    // Convergence parameters must be set before computeStatistics, which takes no
                    // arguments for the categorical case.
                    temp.setParams4Convergence(controllerSettings.getCatSettings().getMaxIterCatInner(),
                            controllerSettings.getCatSettings().getMaxIterCatOuter(),
                            controllerSettings.getCatSettings().getTolCategInner(),
                            controllerSettings.getCatSettings().getTolCategOuter());
                    temp.computeStatistics();
                }
            }
        }
        else {
            // Phase I: run one-way test only
            parameters.setParameter(Parameter.makeStringParam("testType",
                    SRSettingTags.TestType.one_way.toString()));

            if (log.isDebugEnabled()) {
                log.debug("Job type: " + SRSettingTags.TestType.one_way.toString());
            }

            // run the first job
            SRMRResult mapperResultOneWay = runMapper(parameters, varList);
            log.debug("Finished running first mapper");
            SRMRResult reducerResultOneWay = runReducer(parameters, varList, Arrays.asList(mapperResultOneWay));
            log.debug("Finished running first reducer");

            // compute one-way stats
            oneWayResults = reducerResultOneWay.getAccumStatsForOneWay();
            for (AccumStats4InteractTests obj : oneWayResults) {
            	obj.computeStatistics();
            }

            // select the top K fields from one-way report
            List<Integer> factorInds = TwoWayPairSearch.search(oneWayResults, 
            		controllerSettings.getBaseSettings().getThresholdK());
            List<ParamValue> factors = new ArrayList<ParamValue>();
            for (int i = 0; i < factorInds.size(); i++) {
            	factors.add(new StringParamValue(varList.getVar(factorInds.get(i)).getName()));
            }
            ListParamValue factorList = new ListParamValue(factors);

            if (log.isDebugEnabled()) {
                log.debug("Finished selecting factors for two-way test. They are: " + factors.toString());
            }

            // Phase II: run two-way test only
            parameters.setParameter(new Parameter("inputFieldList", factorList));
            parameters.setParameter(Parameter.makeStringParam("testType",
                    SRSettingTags.TestType.two_way.toString()));

            if (log.isDebugEnabled()) {
                log.debug("Job type: " + SRSettingTags.TestType.two_way.toString());
            }

            // run the second job
            SRMRResult mapperResultTwoWay = runMapper(parameters, varList);
            log.debug("Finished running second mapper");
            SRMRResult reducerResultTwoWay = runReducer(parameters, varList, Arrays.asList(mapperResultTwoWay));
            log.debug("Finished running second reducer");

            // compute two-way stats
            twoWayResults = reducerResultTwoWay.getAccumStatsForTwoWay();
            for (AccumStats4InteractTests obj : twoWayResults) {
                if (obj instanceof InteractTwoFactorsForContTarget) {
                    InteractTwoFactorsForContTarget temp = (InteractTwoFactorsForContTarget) obj;
                    temp.computeStatistics(controllerSettings.getContSettings().getMaxIterForCont(),
                            controllerSettings.getContSettings().getTolForCont());
                } else {
                    TwowayLRTestForCategTarget temp = (TwowayLRTestForCategTarget) obj;
                    temp.setParams4Convergence(controllerSettings.getCatSettings().getMaxIterCatInner(),
                            controllerSettings.getCatSettings().getMaxIterCatOuter(),
                            controllerSettings.getCatSettings().getTolCategInner(),
                            controllerSettings.getCatSettings().getTolCategOuter());
                    temp.computeStatistics();
                }
            }
            
            log.debug("Finished computing statistics after the second map-reduce job.");
        }
        
        // rank the reports
        // filter out the insignificant reports
        // and generate the final reports
        writeContainer();
    }
    
    /**
     * Runs the mapper to conduct one-way and/or two-way statistical test. 
     * 
     * @param parameters the job parameters
     * @param varList the VarList object associated with the data
     * @return results generated from the mapper.
     */
    private SRMRResult runMapper(Parameters parameters, VarList varList) {

        // A new mapper and reducer are built for each job so no accumulated state carries over
        // from the first pass.
        mapper = new SRMapper();
        mapper.initialize(parameters, varList, progressListener, cancelInfo);
        mapper.processRecords(recordChannel.getRecordIterator());
        
        return (SRMRResult) mapper.getResult();
    }

    /**
     * Runs the reducer to finish the one-way and/or two-way statistical test.
     * The input is the result from mapper.
     * 
     * @param parameters the job parameters
     * @param varList the VarList object associated with the data
     * @param objs results from mappers
     * @return the results generated from the reducers.
     */
    private SRMRResult runReducer(Parameters parameters, VarList varList, List<SRMRResult> objs) {

        reducer = new SRReducer();
        reducer.initialize(parameters, varList, progressListener, cancelInfo);
        reducer.addObjects(objs);
        
        return (SRMRResult) reducer.getResult();
    }

    /**
     * Create the output xml with the StatXML writer: SRStatXMLWriter class. The xml
     * reader represents the xml stream for the output container.
     */
    private void writeContainer() {
    	log.debug("writeContainer");
    	
        // For output xml stream
        MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_STAT_XML
                .getMimeType()));

        WritableContainer writableContainer = context.getContainerService().buildContainer("StatXML", meta);
        writableContainer.open();

        OutputStream statXML = writableContainer.createEntry(new ContainerEntry("StatXML.xml", meta));

        XMLStreamWriter xmlWriter = null;

        try {
            xmlWriter = XMLHelper.newXMLStreamWriter(statXML);

            // Ranking runs inside the try so its failures are reported as StatXML export errors
            // unless they are already ACExceptions.
            rankReports();
            
            // parameter key that defines memory budget in mapper
            parameters.deleteParameter("maxReportsMemInMapper");

            SRStatXMLWriter statXMLWriter = new SRStatXMLWriter(
            		xmlWriter,
            		varList, 
            		parameters, 
            		controllerSettings,
            		dataModel, 
            		numTotalReports,
            		numEligibleReports);
            
            statXMLWriter.addOneWayReports(oneWayReps);
            statXMLWriter.addTwoWayReports(mixedReps);
            // Only the 2.5-Group mode fills topRReps, so the extra two-way reports are added just
            // then.
            if (controllerSettings.getBaseSettings().isProduce3Groups()) {
            	statXMLWriter.addMoreTwoWayReports(topRReps);
            }
            
            statXMLWriter.buildStatXML();;          

            // Flush and close the writer before the entry and container, in that order, so
            // buffered XML reaches the entry.
            xmlWriter.flush();
            xmlWriter.close();
            statXML.close();
            writableContainer.close();

        } catch (ACException e) {
            log.error("ACException happens:" + e);
            closeAfterFailure(xmlWriter, statXML, writableContainer);
            throw e;
        } catch (Exception e) {
            log.error("Exception happens:" + e);
            closeAfterFailure(xmlWriter, statXML, writableContainer);
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }

        // The readable container is added only after a successful close; on any exception no
        // output is added.
        outputContainers.add(writableContainer.asReadableContainer());
        log.debug("writeContainer end");
    }

    /**
     * Rank the significant reports generated from one-way test and two-way test. Select the most
     * interesting reports to build the final output container.
     */
    private void rankReports() {
    	log.debug("Start ranking all the reports.");
    	
    	// check target type
    	SRSettings settings = new SRSettings();;
    	settings.parseAndValidateParameters(parameters, varList);
    	
    	// target and predictor info
    	boolean isTargetCont = true;
    	int nTargetCats = -1;
    	int targetIndex = settings.getFieldSettings().getTargetIndex();
    	
    	if (varList.getVar(targetIndex).isCategorical()) {
    		isTargetCont = false;
    		// The category count is needed only for the default categorical threshold below.
    		nTargetCats = varList.getVar(targetIndex).getEncoder().getNumOfCategories();
    	}
    	
    	// ranking with a measure of effect size
    	double tMeasure = 0.1;
    	double effectT1 = 0.02;
    	double effectT2 = 0.02;
    	
    	if (isTargetCont) {
    		tMeasure = settings.getContSettings().getMeasureCont();
    		// MAX_VALUE for a continuous target means no one-way report reaches the large-effect
    		// threshold.
    		effectT1 = Double.MAX_VALUE;  // no one-way reports for large effect size
    		effectT2 = settings.getContSettings().getMeasureEtaSquareForTwoWay();
    	}
    	else {
    		tMeasure = settings.getCatSettings().getMeasureCat();
    		if (tMeasure < 0.0) {
    			// default threshold derived from the number of target categories
    			tMeasure = 1.1 / nTargetCats;
    		}
    		
    		effectT1 = settings.getCatSettings().getMeasureAdjM4OneWay();
    		effectT2 = settings.getCatSettings().getMeasureAdjM4TwoWay();
    	}
    	
		TabularReportRank ranking = new TabularReportRank();

		// initialize the ranking
    	if (settings.getBaseSettings().isProduce3Groups()) {
    		// if 2.5-Group report requested, allocate 3 buffers for one-way and two-way reports
    		List<Integer> predictors = settings.getFieldSettings().getInputIndexList();
    		// The highest predictor index is passed to the ranking, not the number of predictors;
    		// with inputs 2, 7 and 5 it is 7.
    		int maxPredictor = 0;
    		for (Integer pred : predictors) {
    			if (pred > maxPredictor) maxPredictor = pred;
    		}
    		
			ranking.init(
					settings.getBaseSettings().getSigLevel(), 
					isTargetCont, 
					settings.getBaseSettings().getTopQOneWay(),
					settings.getBaseSettings().getTopPTwoWayReports(),
					settings.getBaseSettings().getTopRTwoWayReports(),
					tMeasure,
					effectT1,
					effectT2,
					maxPredictor);
			
			numTotalReports = new int[3];
    	}
    	else {
    		// otherwise, 2 buffers for reports
    		ranking.init(
					settings.getBaseSettings().getSigLevel(), 
					isTargetCont, 
					settings.getBaseSettings().getTopN(),
					tMeasure,
					effectT1,
					effectT2,
					settings.getBaseSettings().getA());
			
			numTotalReports = new int[2];
    	}
    	
		if (oneWayResults != null) {
			for (AccumStats4InteractTests obj : oneWayResults) {
				ranking.addOneWayReport(obj);
				
				// Index 0 counts one-way reports; index 1 counts one-way plus two-way, and in
				// 2.5-Group mode the one-way part is subtracted later.
				++numTotalReports[0];
				++numTotalReports[1];
			}    		
		}
		// Lists are cleared to free memory once every report is in the ranking; if a list were
		// null this line would throw despite the check above.
		oneWayResults.clear();
		
		if (twoWayResults != null) {
			for (AccumStats4InteractTests obj : twoWayResults) {
				ranking.addTwoWayReport(obj);
				
				++numTotalReports[1];
			}
		}		 
		twoWayResults.clear();
		
		// rank one-way reports after all the two-way reports have been processed
		int nReports = 0;
		if (settings.getBaseSettings().isProduce3Groups()) {
			// when producing 2.5 group report
			nReports = ranking.rankOneWay(oneWayReps, true)
	        + ranking.rankTwoWay(mixedReps, topRReps);
	
			// Example: 10 one-way and 40 two-way reports give index 1 equal to 50, which becomes
			// 40, the two-way count alone.
			numTotalReports[1] -= numTotalReports[0];
		}
		else {
			nReports = ranking.rankOneWay(oneWayReps, false)
	        + ranking.rankTwoWay(mixedReps);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Number of reports after ranking: " + nReports);
		}

		if (nReports <= 0) {
			log.warn("No significant reports found.\n");
			// Zero kept reports is not an error; a warning is sent and the output is still
			// written.
			SRMessageService.getIntance().sendWarningMessage(Messages.SR_NoSignificantEffects);
		}

		// save rank info
		numEligibleReports = ranking.getNumEligibleReports(); 
		log.debug("Ranking all the reports end.");
    }

    /**
     * Closes the writer, the entry stream and the container after a failed write, logging any
     * error so the original exception is kept.
     */
    private void closeAfterFailure(XMLStreamWriter xmlWriter, OutputStream statXML,
            WritableContainer writableContainer) {
        try {
            if (xmlWriter != null) {
                xmlWriter.close();
            }
        } catch (Exception e) {
            log.debug("Closing xml writer failed:" + e);
        }
        IOUtils.close(statXML, writableContainer);
    }

}
