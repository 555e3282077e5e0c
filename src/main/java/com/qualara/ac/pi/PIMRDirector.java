/*
 * Drives a MapReduce predictor importance run over an input PMML model and writes the resulting
 * importance values back to PMML output containers. setContainers has to run before init, because
 * init passes inputContainer to the PIPMMLHandler constructor and has it read the PMML into a
 * PISharedPMML. getExecutionPlan packs that shared PMML and the parsed settings into a new
 * PIMRPlan. postAnalyze deserializes the reduce output into a PIReduceResult, checks the summary
 * counts and hands the PI values to the handler for writing. getContainerChannel exposes the
 * outputContainers list that the handler was given.
 */
package com.qualara.ac.pi;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.pi.evaluation.PIAnalysisSummary;
import com.qualara.ac.pi.evaluation.PIValues;
import com.qualara.ac.pi.i18n.Messages;
import com.qualara.ac.pi.pmml.PIPMMLHandler;
import com.qualara.ac.pi.pmml.PISharedPMML;
import com.qualara.ac.pi.serialize.PIReduceResult;
import com.qualara.ac.pi.settings.PISettings;
import com.qualara.ac.pi.settings.PISupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PIMRDirector implements ExecutionDirector, ContainerConsumerDirector, ContainerProducerDirector, Progressable {

	private final static Logger log = Logger.getLogger(PIMRDirector.class);

	// context object which is provided through init method
	private DirectorContext context = null;

	// flag of progress status
	private float progress = 0.0f;

	// input pmml
	ReadableContainer inputContainer = null;

    /**
     * Built in init and used again by postAnalyze to write results, so one handler instance spans
     * both phases.
     */
    PIPMMLHandler pmmlHandler = null;
    PISharedPMML sharedPMML = null;

	// MapReduce plan
	PIMRPlan piMRPlan = null;
	/**
	 * Filled by postAnalyze from the opaque reduce output; summary and piValues are both pulled
	 * from it by class.
	 */
	PIReduceResult reduceResult = null;

	// PI analysis results
	PIValues piValues = null;
	PIAnalysisSummary summary = null;

    // output container list
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    private ContainerChannel outputContainerChannel;

    private PISettings settings = null;

    /**
     * startTime is set in init, but endTime only when debug logging is on, so the elapsed time
     * feeds the debug log alone.
     */
    private long startTime = 0;
    private long endTime = 0;

	@Override
	public DirectorDescriptor getDescriptor() {
        // Module and component ids are both predictorimportance here, while the component
        // descriptor adds a trailing underscore to its id.
        return new ACDirectorDescriptor("predictorimportance", "predictorimportance",
                "pi execution director", PISupportedParameters.getSupportedParameters());
	}

    @Override
	public ExecutionPlan getExecutionPlan() {
		// A new plan is built on each call from sharedPMML and settings as init left them; before
		// init both are still null.
		piMRPlan = new PIMRPlan();

		// set shared data for mapper
		piMRPlan.setMapperSharedData(sharedPMML);
		piMRPlan.setInputSettings(settings);

		log.debug("[pi director] getExecutionPlan()");
		return piMRPlan;
	}

    @Override
	public void init(Parameters params,	DirectorContext context) {
        startTime = System.currentTimeMillis();
        log.debug("[pi director] init() Enter");

        try {
            settings = new PISettings();
            settings.parseParameters(params);
            this.context = context;

            // The handler receives whatever inputContainer currently holds, plus the same
            // outputContainers list that getContainerChannel later walks.
            pmmlHandler = new PIPMMLHandler(this.context, this.inputContainer, this.outputContainers);
            pmmlHandler.readPMML();
            sharedPMML = pmmlHandler.getPMML();
            log.debug("[pi director] init() Exit");
        } catch (ACException e) {
            log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
            // ACExceptions are logged and rethrown unchanged; any other failure from parsing or
            // reading PMML is wrapped as UNKNOWN_ERROR.
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults result) {
        log.debug("[pi director] postAnalyze() Enter");

		// With no job result nothing is read or written and progress is left unchanged.
		if (result == null) {
			log.debug("[pi director] The job result is not available!");
		} else {
			log.debug("[pi director] Got MapReduce job result.");

			try {
				// Get the reduce results
				Iterator<DirectorExecutionResults.Result> resultIt = result.iterator();
				// Only the first result is used; an empty iterator throws from next, which the
				// generic catch turns into UNKNOWN_ERROR.
				DirectorExecutionResults.Result jobResult = resultIt.next();

                // Only field 0 of the first record is read; it carries the serialized reduce
                // result.
                Record inRec = jobResult.asRecordChannel().getRecordIterator().next();
				DataVal val = inRec.getField(0);
				if (log.isDebugEnabled()) {
					log.debug("[pi director] The data value info of job result: " + val);
				}

				// deserialize reduce result-get summary
				if (DataVal.DataType.OPAQUE == (val.getDataType())) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
					if (log.isDebugEnabled()) {
						log.debug("[pi director] The buffer size of reduce result is: " + byteBuff.array().length);
					}

					// deserialize the summary
					ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
					DataInput dataInput = new DataInputStream(inStream);

					reduceResult = new PIReduceResult();
					reduceResult.readObject(dataInput);
				} else {
					log.debug("[pi director] No data in iterator!");
				}
				// Halfway mark once deserialization is done.
				progress = 0.5f;

                // Get Summary
				summary = (PIAnalysisSummary) reduceResult.getSerializableData(PIAnalysisSummary.class);

				// Exception check for no records
				double numOfRecordPairs = summary.getNumOfRecordPairs();
                if (log.isDebugEnabled()) {
                    log.debug("[pi director] Number of record pairs: " + Long.toString((long) numOfRecordPairs));
                }
                // The double count is truncated before comparing, so 1.9 becomes 1 and fails while
                // 2.0 passes; at least two record pairs are required.
                if( (long) numOfRecordPairs < 2) {
                    throw new ACException(Messages.NoEnoughValidRecords);
                }

                // Message for ignoring missing value records
                double numOfFilteredRecords = summary.getNumOfFilteredRecords();
                if (log.isDebugEnabled()) {
                    log.debug("[pi director] Total number of filtered records: " + Long.toString((long) numOfFilteredRecords));
                }
                // One warning is sent when any record was filtered, whether there were 1 or 500.
                if (numOfFilteredRecords > 0) {
                    ACMessageService messageService = new ACMessageService(context.getMessageService());
                    messageService.sendWarningMessage(Messages.IgnoreMissingValueRecord);
                }

                // Get PI values
                piValues = (PIValues) reduceResult.getSerializableData(PIValues.class);

                // Serialize output model to pmml
                pmmlHandler.setPIValues(piValues);
				// setPIValues must come first so writePMML has values to serialize into the output
				// containers.
				pmmlHandler.writePMML();

				progress = 1.0f;


                if (log.isDebugEnabled()) {
                    endTime = System.currentTimeMillis();

                    log.debug("[pi director] postAnalyze() Exit");

                    long executionTime = endTime - startTime;
                    log.debug("[pi] execution time: " + executionTime + " ms");
                    log.debug("[pi] PI analysis finished!");
                }
			} catch (IOException e) {
				// IOException gets its own message, ACException (including the too-few-pairs
				// check) is logged and rethrown, and anything else becomes UNKNOWN_ERROR.
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			} catch (ACException e) {
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
		}

		// Returns null on every path; results leave through the handler's output containers.
		return null;
	}

    @Override
	public void setContainers(ContainerChannel containerChannel) {
        log.debug("[pi director] setContainers() Enter");

        // Only the first container from the channel is taken; any further ones are ignored.
        ContainerIterator containerIter = containerChannel.getContainerIterator();
        if (containerIter.hasNext()) {
            inputContainer = containerIter.next();
        }

        // An empty channel leaves inputContainer null and fails here with NoAvailablePMML.
        if (inputContainer == null) {
            throw new ACException(Messages.NoAvailablePMML);
        }

		log.debug("[pi director] setContainers() Exit");
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Progress is set to 1.0 and a new channel object is created on every call, whatever stage
		// postAnalyze reached.
		progress = 1.0f;
		outputContainerChannel = new ContainerChannel() {

			@Override
			public ContainerIterator getContainerIterator() {
				// Each iterator walks the live outputContainers list, so it returns the handler's
				// containers in list order.
				return new ContainerIterator() {
					// Each call to getContainerIterator builds a fresh iterator, so the outputs
					// can be walked again.
					final Iterator<ReadableContainer> itc = PIMRDirector.this.outputContainers.iterator();

					@Override
					public float getProgress() {
						// Reads the director's progress field at call time.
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
				return "PI_OutputContainerChannel";
			}
		};

		return outputContainerChannel;
	}

	@Override
	public float getProgress() {
		// Returns 0.0 until postAnalyze moves it to 0.5 and then 1.0, or getContainerChannel sets
		// it to 1.0.
		return progress;
	}
}
