/*
 * Runs a compiled PMML model over single records by building a one-component execution stream
 * around a component with id and module "scoring". setup() writes the PMML bytes into a container
 * and wires two pull channels: one feeds that container to the component, the other hands out
 * whatever record is parked in scoreRecord. It then runs the stream and reads the predictor and
 * target variables from the output container's data-model entries. After that, each score() call
 * parks one record, pulls one result record from the component's output channel and copies its
 * numeric fields into the caller's array.
 */
package com.qualara.ac.pi.scorer;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.pi.record.PIScoreRecord;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class PIScorer {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(PIScorer.class);

	private ComponentContext context = null;
	/**
	 * Used only to lend its data model to the internal scoring input channel; the records
	 * themselves are passed to score().
	 */
	private RecordChannel recordChannel = null;
	
	private ExecutionStream executionStream = null	;
	private ContainerChannel scoreInputContainerChannel = null;
	private ContainerIterator scoreInputContainerIterator = null;
	private WritableContainer scoreInputContainer = null;
	private RecordChannel scoreRecordChannel = null;
	private RecordIterator scoreRecordIterator = null;
	/**
	 * Slot shared between score() and the anonymous input iterator: non-null only while a score()
	 * call is in progress.
	 */
	private PIScoreRecord scoreRecord = null;
	private RecordIterator scoreResultIterator = null;
	/**
	 * Both stay null until setup() has parsed the score data models, so getPredictors() and
	 * getTarget() are meaningful only after setup().
	 */
	private List<Variable> predictors = null;
	private Variable target = null;
	private byte[] bytesPMML = null;
	private Parameters scoreParameters = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param recordChannel
	 */
	public PIScorer(ComponentContext context, RecordChannel recordChannel) {
		this.context = context;
		this.recordChannel = recordChannel;
	}

	/**
	 * Must be called before setup(), because createScoreInputContainerChannel writes these bytes
	 * into the model container.
	 */
	public void setPMML(byte[] bytesPMML) {
		this.bytesPMML = bytesPMML;
	}

	/**
	 * The order matters: the parameters and both channels must exist before createExecutionStream
	 * reads the fields into its component and mappings, and the stream must exist before it is
	 * executed.
	 */
	public void setup() {
		log.debug("[pi scorer] setup() Enter");

		createScoreParameters();
		createScoreInputContainerChannel();
		createScoreRecordChannel();
		createExecutionStream();
		getScoreExecutorOutputs();

		log.debug("[pi scorer] setup() Exit");
	}
	
	public List<Variable> getPredictors() {
		return predictors;
	}
	
	public Variable getTarget() {
		return target;
	}
	
	/**
	 * outputInterests must be sized by the caller to fit the result: one slot for a continuous
	 * target, or one per field after the first for a categorical one. Measure levels other than
	 * the four handled leave the array untouched.
	 */
	public void score(Record record, double[] outputInterests) {

		// Throws ClassCastException if the record is not a PIScoreRecord.
		scoreRecord = (PIScoreRecord) record;
		// The record is parked first because the scoring component reads its input through
		// scoreRecordIterator, which returns this field.
		Record scoreResult = scoreResultIterator.next();

		MeasureLevel mLevel = target.getMeasureLevel();
		
		// A continuous result reads only field 0; if it is neither an integer nor a real value,
		// outputInterests[0] keeps its old contents.
		if (mLevel == MeasureLevel.Continuous) {
			DataVal val = scoreResult.getField(0);
			if (val.getDataType() == DataVal.DataType.INT) {
				outputInterests[0] = ((IntVal) val).getVal();
			} else if (ACUtils.isRealVal(val)) {
				outputInterests[0] = ((RealVal) val).getVal();
			}
		} else if (mLevel == MeasureLevel.Nominal || mLevel == MeasureLevel.Ordinal || mLevel == MeasureLevel.Flag) {

			// Example: a result with 4 fields fills outputInterests[0..2] from fields 1..3, so the
			// array needs at least numOfInterests - 1 slots. Every field from 1 onward must be a
			// RealVal, or the cast fails.
			int numOfInterests = scoreResult.getNumFields();

			// start from index-1, because the first one is also output but not required
			for (int i = 1; i < numOfInterests; i++) {
				DataVal val = scoreResult.getField(i);
				outputInterests[i - 1] = ((RealVal) val).getVal();
			}
		}
		
		// Clearing the slot makes the input iterator's hasNext() report false until the next
		// score() call.
		scoreRecord = null;
	}

	private void createScoreParameters() {
		log.debug("[pi scorer] createScoreParameters() Enter");
		// These flags ask the scoring component for a prediction and per-category probabilities
		// without confidences, and to emit an output container without echoing the input fields.
		Parameter[] parameters = new Parameter[5];

		parameters[0] = Parameter.makeBoolParam("isPrediction", true);
		parameters[1] = Parameter.makeBoolParam("isProbabilityCategory", true);
		parameters[2] = Parameter.makeBoolParam("isConfidence", false);
		parameters[3] = Parameter.makeBoolParam("isOutputContainer", true);
		parameters[4] = Parameter.makeBoolParam("isOutputInputData", false);

		this.scoreParameters = new Parameters(parameters);
		log.debug("[pi scorer] createScoreParameters() Exit");
	}

	private void createScoreRecordChannel() {
		log.debug("[pi scorer] createScoreRecordChannel() Enter");

		// The iterator never holds records of its own: it reports a record only while score() has
		// one parked and returns that same record each time next() is called.
		scoreRecordIterator = new RecordIterator() {

			@Override
			public boolean hasNext() {
				return (scoreRecord != null);
			}

			@Override
			public Record next() {
				return scoreRecord;
			}
			
			@Override
			public float getProgress() {
				return 0;
			}
		};
		scoreRecordChannel = new RecordChannel() {

			@Override
			public RecordIterator getRecordIterator() {
				return scoreRecordIterator;
			}
			
			@Override
			public String getName() {
				return "inputChannelForScoring";
			}
			
			@Override
			public DataModel getDataModel() {
				return recordChannel.getDataModel();
			}
        };
        log.debug("[pi scorer] createScoreRecordChannel() Exit");
	}
		
	private void createScoreInputContainerChannel() {
		log.debug("[pi scorer] createScoreInputContainerChannel() Enter");
		
		final String MIMETYPE = "mime-type";
		String mimeType = MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType();
		// The container and its single entry are both tagged with the PMML mime type, which is
		// what identifies the model content.
		scoreInputContainer = context.getContainerService().buildContainer("PMML", new MetaData(new Tuple2<String, String>(MIMETYPE, mimeType)));
		scoreInputContainer.open();
		OutputStream os = scoreInputContainer.createEntry(new ContainerEntry(
				"scoreInputPMML", new MetaData(new Tuple2<String, String>(
						MIMETYPE, mimeType))));
		// On a write failure both the stream and the container are closed before the error is
		// rethrown as an ACException.
		try {
			os.write(bytesPMML);
			os.close();
			scoreInputContainer.close();
		} catch (IOException e) {
			IOUtils.close(os, scoreInputContainer);
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
		// hasNext() stays true once the container is built, so each next() returns a readable view
		// of the same model container.
		scoreInputContainerIterator = new ContainerIterator() {

			@Override
			public boolean hasNext() {
				return (scoreInputContainer != null);
			}

			@Override
			public ReadableContainer next() {
				return scoreInputContainer.asReadableContainer();
			}

			@Override
			public float getProgress() {
				return 0;
			}
		};
		scoreInputContainerChannel = new ContainerChannel() {

			@Override
			public ContainerIterator getContainerIterator() {
				return scoreInputContainerIterator;
			}

			@Override
			public String getName() {
				return "scoreInputContainerChannel";
			}
		};
		log.debug("[pi scorer] createScoreInputContainerChannel() Exit");
	}
	
	private void createExecutionStream() {
		log.debug("[pi scorer] createExecutionStream() Enter");
		// The anonymous subclass sets the stream's protected fields in an instance initializer.
		// The id "c1" ties the record input, the model container, the component and both output
		// connections to the same scoring component.
		executionStream = new ExecutionStream() {

			{
				applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>() {
					{
						mapId("c1", AFUtils
								.toTraversableBuilder(new RecordChannel[] { scoreRecordChannel }));
					}
				};

				applicationInputContainers = new IdMapping<ContainerChannel>() {
					{
						mapId("c1", scoreInputContainerChannel);
					}
				};

				components = new Components(new StreamComponent() {
					{
						id = "c1";
						componentId = "scoring";
						moduleId = "scoring";
						parameters = scoreParameters;
					}
				});

				// Routing c1's data and container outputs to "application" is what makes them
				// available from executor.getOutputs() under "c1".
				dataConnections = new DataConnections().connect(
						"c1", "application");

				containerConnections = new ContainerConnections()
						.connect("c1", "application");

			}
		};
		log.debug("[pi scorer] createExecutionStream() Exit");
	}

	private void getScoreExecutorOutputs() {
		log.debug("[pi scorer] getScoreExecutorOutputs() Enter");
		StreamExecutor executor = context.getStreamExecutorService().build(
				executionStream);

		IdMapping<ComponentOutput> idMapping = executor.getOutputs();

		// 1. get the score output container
		// 2. parse 'ScoreInputDataModel.xml' and 'ScoreOutputDataModel.xml'
		// from the container to get the input scoring fields and the target
		ReadableContainer scoreOutputContainer = idMapping.getItem("c1")
				.getContainerChannel().getContainerIterator().next();
		scoreOutputContainer.open();
		try {

        Set<String> keys = scoreOutputContainer.getEntriesSet();
        Iterator<String> keyIter = keys.iterator();
        // Entries are matched by name; any other entries are skipped. If either named entry is
        // absent, predictors or target keeps its old value, which is null after construction.
        while (keyIter.hasNext()) {
        	String key = keyIter.next();
        	ContainerReadEntry scoreEntry = scoreOutputContainer.getEntry(key);
			if (scoreEntry.getName().equals("ScoreInputDataModel.xml")){
				
				InputStream inputStream = scoreEntry.getData();

				XMLStreamReader xmlReader = createPMMLReader(inputStream);
				DataModel scoreInputDataModel = new DataModel();
				scoreInputDataModel.read(xmlReader);

				VarList scoreInputVarList = VarListHelper
						.createVarList(scoreInputDataModel, null);
				// The predictors are the input-role variables of the variable list built from the
				// score input data model.
				predictors = scoreInputVarList.getInputs();
				
				try {
					inputStream.close();
				} catch (IOException e) {
					throw new ACException(e, ACMessages.INTERNAL_ERROR);
				}
				
			} else if (scoreEntry.getName().equals("ScoreOutputDataModel.xml")){
				
				InputStream inputStream = scoreEntry.getData();

				XMLStreamReader xmlReader = createPMMLReader(inputStream);
				DataModel scoreOutputputDataModel = new DataModel();
				scoreOutputputDataModel.read(xmlReader);

				VarList scoreOutputVarList = VarListHelper
						.createVarList(scoreOutputputDataModel, null);
				// The target is taken as the first variable of the score output data model.
				target = scoreOutputVarList.getVar(0);

				try {
					inputStream.close();
				} catch (IOException e) {
					throw new ACException(e, ACMessages.INTERNAL_ERROR);
				}
				
            }
        }
        
		} finally {
        // The container is closed whether or not parsing succeeded; a close failure is rethrown as
        // an ACException.
        try {
			((java.io.Closeable) scoreOutputContainer).close();
		} catch (IOException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
		}

		// get output fields
		RecordChannel channel = idMapping.getItem("c1").getRecordChannels()
				.next();
		// The first record channel of c1 provides one result record per call to next(), which
		// score() relies on.
		scoreResultIterator = channel.getRecordIterator();
    
        log.debug("[pi scorer] getScoreExecutorOutputs() Exit");
    }
	
	/**
	 * Any failure while building the reader, including an unsupported property, is reported as
	 * PMML_NOT_EXISTING.
	 */
	private XMLStreamReader createPMMLReader(InputStream is) {
		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTD processing and external entity resolution are switched off before the reader is
			// created.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			reader = factory.createXMLStreamReader(is);
		} catch (Exception e) {
			throw new ACException(e, ACMessages.PMML_NOT_EXISTING);
		}
		return reader;
	}
	
}
