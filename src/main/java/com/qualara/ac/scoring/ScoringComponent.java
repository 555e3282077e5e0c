/*
 * Loads a scoring model from input containers and scores each record of an input record channel,
 * optionally placing the input fields ahead of the score fields. init must run first, because it
 * builds the settings that every later step reads. setInputContainers builds the model from the
 * first container that yields one and may also write a "ModelCapabilities" container holding the
 * model's data models and a properties XML entry. setInputData stores the input channel, its data
 * model and its variable list, in either order relative to setInputContainers. getRecordChannels
 * then exposes one output channel that scores records lazily, getContainerChannel exposes the
 * containers written, and release drops most references.
 */
package com.qualara.ac.scoring;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.settings.ScoreSupportedParameters;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * The score component. It scores a PMML model.
 *
 */
public class ScoringComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

	private static final Logger log = Logger.getLogger(ScoringComponent.class);
	/**
	 * Shared static descriptor, returned as is by getDescriptor.
	 */
	private static final ACComponentDescriptor DESCRIPTOR = new ACComponentDescriptor("scoring",
			"scoring", "scoring engine for standard PMML models", ScoreSupportedParameters.getSupportedParameters());
	
	/**
	 * Set by each getRecordChannels call and read only by release to log elapsed milliseconds.
	 */
	private long startTime = 0;
	private ComponentContext context;
	private Parameters parameters;
	private RecordChannel inputRecordChannel;
	private DataModel inputDataModel;
	private VarList inputVarList;
	/**
	 * Becomes Initialized once a model is built, Failed when an ACException escapes
	 * setInputContainers or setInputData, and Canceled through cancel.
	 */
	private State state = State.Loaded;
	private ScoreModel model;
	private DataModel scoreInputDataModel;
	private DataModel scoreOutputDataModel;
	/**
	 * Filled by createOutputContainer; because the container loop stops once a model exists, one
	 * setInputContainers call adds at most one container.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private ScoreSettings settings;
	/**
	 * Decided by the model from the "retain input" setting; it selects both chained output records
	 * and the combined output data model.
	 */
	private boolean isOutputInputData = false;
	/**
	 * Either the model's own output data model or the model's output combined with the input data
	 * model, depending on isOutputInputData and whether input data is known yet.
	 */
	private DataModel finalOutputDataModel;
	
	/**
	 * Default constructor of the score component
	 */
	public ScoringComponent() {
		this.state = State.Loaded;
	}

	@Override
	public void cancel() {
		this.state = State.Canceled;
	}
	
	@Override
	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {
			
			@Override
			public String getName() {
				return "ScoringCapabilities";
			}
			
			@Override
			public ContainerIterator getContainerIterator() {
				// Each call returns a fresh iterator over outputContainers, so containers added
				// later are seen only by iterators created afterwards.
				return new ContainerIterator() {
					// Each ContainerIterator walks the containers from the first one.
					private Iterator<ReadableContainer> iter = outputContainers.iterator();
					private int contIterCount = 0;

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}
	
					@Override
					public ReadableContainer next() {
						contIterCount++;
						return iter.next();
					}
	
					@Override
					public float getProgress() {
						// Progress depends only on how many containers were taken: 0.0 before the
						// first next, 0.1 after one, 1.0 after two or more.
						switch (contIterCount) {
						case 0: return 0.0f;
						case 1: return 0.1f;
						default: return 1.0f;
						}
					}
				};
			}
		};
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Reset on every call, so release reports time since the latest call.
		this.startTime = System.currentTimeMillis();
		RecordChannel outputRecordChannel = new RecordChannel() {
			
			@Override
			public String getName() {
				return "ScoringOutput";
			}
			
			@Override
			public RecordIterator getRecordIterator() {
				RecordIterator recIter = null;
				// In capabilities mode no scoring happens; an empty iterator is returned even when
				// no model was found.
				if (settings.isModelCapabilities()) {
					return ScoreUtils.emptyRecordIterator();
				}
				if (model == null) {
					log.error("Scoring the PMML model is not found.");
					throw new ACException(ACMessages.PMML_NOT_EXISTING);
				}
				
				// When preScore rejects the input variable list, null is returned instead of an
				// iterator.
				if (model.preScore(inputVarList)) {
					recIter = createOutputIterator();
				}
				return recIter;				
			}
			
			@Override
			public DataModel getDataModel() {
				// Must agree with getRecordIterator: empty in capabilities mode, otherwise the
				// model chosen for plain or chained output.
				return settings.isModelCapabilities() ? ScoreUtils.emptyDataModel() : finalOutputDataModel;
			}
		};

		return AFUtils.toTraversable(new RecordChannel[]{outputRecordChannel});
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		// Settings are read later by setInputContainers, createOutputContainer and the output
		// channel, so init has to come before them.
		settings = new ScoreSettings(this.parameters);
		
		if (log.isDebugEnabled()) {
			log.debug("Scoring input paramters: " + parameters);
			log.debug("Scoring input paramters xml: " + ScoreUtils.toXML(parameters));
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
		try {
			// Only the first container channel is read; if there is none, the method returns
			// without a model and without error.
			Traversable<ContainerChannel> iter = containerBuilder.build();
			if (iter.hasNext()) {
				ContainerIterator containerIter = iter.next().getContainerIterator();
				// Containers after the first one that yields a model are never opened.
				while (this.model == null && containerIter.hasNext()) {
					ReadableContainer inputContainer = containerIter.next();
					try {
					inputContainer.open();
					// Three routes are tried in turn: a factory call given the context, one given
					// only the parameters, then a PMML entry found by MIME type and parsed with
					// the settings.
					this.model = ModelFactory.createModel(inputContainer, parameters, context);
					
					if (this.model == null) {
						this.model = ModelFactory.createModel(inputContainer, parameters);	
					}
	
					if (this.model == null) {
						ContainerReadEntry entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
						if (entry == null) {
							// The literal MIME string is tried only when no entry matched the
							// enum's MIME type.
							entry = inputContainer.getEntryByMimeType("application/vnd.spss.pmml+xml");
						}
						if (entry != null) {
							this.model = ModelFactory.createModel(entry.getData(), settings);
						}
					}
					
					if (this.model != null) {
						this.state = State.Initialized;
						this.isOutputInputData = this.model.isOutputInputData(settings.isOutputInputData());
						// createOutputContainer checks for the Initialized state set just above,
						// so this order matters.
						createOutputContainer();
					}
					} finally {
						// Each opened container is closed whether or not it produced a model.
						IOUtils.close(inputContainer);
					}
				}
				// Reached only when a channel existed but none of its containers yielded a model.
				if (this.model == null) {
					log.error("Scoring the PMML model is not found.");
					throw new ACException(ACMessages.PMML_NOT_EXISTING);
				}
			}
		} catch (ACException ex) {
			log.error("Scoring the score model is not built: " + ex);
			this.state = State.Failed;
			throw ex;
		} catch (Exception ex) {
			throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
		}
	}
	
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> recordBuilder) {
		try {
			// Custom record channels are dropped and only the first remaining one is used; none
			// left raises RECORD_CHANNEL_ERROR.
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(recordBuilder);
	
			if (!iter.hasNext())
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
	
			inputRecordChannel = iter.next();
			inputDataModel = inputRecordChannel.getDataModel();
			// Left null when the channel has no data model; preScore later receives that value.
			if (inputDataModel != null)
				inputVarList = VarListHelper.createVarList(inputDataModel, parameters);
			// The combined data model is built here when the model was created before the input data model was known.
			if (model != null && isOutputInputData && inputDataModel != null)
				finalOutputDataModel = model.getOutputDataModel(inputDataModel);
			
			if (log.isDebugEnabled()) {
				if (inputDataModel != null) {
					log.debug("Scoring the input data model=" + inputDataModel);
					log.debug("Scoring the input variable list=" + inputVarList);
					log.debug("Scoring the input data model XML: " + ScoreUtils.toXML(inputDataModel));
				} else {
					log.debug("Scoring the input data model is null");
				}
			}
		} catch (ACException ex) {
			log.error("Scoring error occured: " + ex);
			this.state = State.Failed;
			throw ex;
		} catch (Exception ex) {
			throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
		}
	}
	
	@Override
	public void release() {
		// If getRecordChannels was never called, startTime is 0 and the logged value is the
		// current epoch time in milliseconds.
		log.debug("ElapsedTime of score dataset : " + (System.currentTimeMillis() - this.startTime));
		this.context = null;
		this.parameters = null;
		this.inputRecordChannel = null;
		this.inputDataModel = null;
		this.inputVarList = null;
		this.model = null;
		this.scoreInputDataModel = null;
		this.scoreOutputDataModel = null;
	}
	
	private RecordIterator createOutputIterator() {
		return new RecordIterator() {
			private ChainedRecord chainedRecord = null;
			// Fetched when the output iterator is created, so each successful getRecordIterator
			// call starts its own pass over the input channel.
			private RecordIterator inputRecordIterator = inputRecordChannel.getRecordIterator();
			
			@Override
			public float getProgress() {
				float progress = inputRecordIterator.getProgress();
				return progress;
			}

			@Override
			public Record next() {
				Record inputRecord = inputRecordIterator.next();

				// Each output record comes from one input record, so hasNext and getProgress can
				// simply follow the input iterator.
				Record outputRecord = model.score(inputRecord, false);

				return formatOutputRecord(inputRecord, outputRecord);
			}

			@Override
			public boolean hasNext() {
				return inputRecordIterator.hasNext();
			}

			/**
			 * Formats the output record dynamically while the "Retain Input Data"
			 * option is used.
			 * @return
			 *        the final output record
			 */
			private Record formatOutputRecord(Record inputRecord, Record outputRecord) {
				// One ChainedRecord is built on the first record and then reused; every call
				// returns the same object with its slots replaced, so a caller keeping an earlier
				// result sees it change.
				if (isOutputInputData) {
					if (chainedRecord == null) {
						// Built with the input at slot 0 and the output appended at slot 1, which
						// makes the setRecord indices below valid.
						chainedRecord = new ChainedRecord(inputRecord);
						chainedRecord.addRecord(outputRecord);
					}

					chainedRecord.setRecord(0, inputRecord);
					chainedRecord.setRecord(1, outputRecord);

					return chainedRecord;
				}

				return outputRecord;
			}
		};
	}

	private void createOutputContainer() {
		if (this.state == State.Initialized) {
			scoreInputDataModel = this.model.getInputDataModel();
			if (log.isDebugEnabled())
				log.debug("Score input data model: " + ScoreUtils.toXML(scoreInputDataModel));
			
			scoreOutputDataModel = this.model.getOutputDataModel();
			// The combined model needs the input data model; when it is still null here,
			// setInputData builds it later.
			finalOutputDataModel = isOutputInputData && inputDataModel != null ? model.getOutputDataModel(inputDataModel) : scoreOutputDataModel; 
			if (log.isDebugEnabled())
				log.debug("Score output data model: " + ScoreUtils.toXML(finalOutputDataModel));
			
			// Written when either the output-container or the capabilities setting is on;
			// otherwise outputContainers stays empty.
			if (settings.isOutputContainer() || settings.isModelCapabilities()) {
				WritableContainer writableContainer = context.getContainerService().buildContainer("ModelCapabilities",
						new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType())));
				try {
					writableContainer.open();
					
					// Three entries are written: the score input data model, the score output data
					// model and the model properties XML.
					ScoreUtils.writeDataModel(writableContainer, scoreInputDataModel, "ScoreInputDataModel");
					ScoreUtils.writeDataModel(writableContainer, scoreOutputDataModel, "ScoreOutputDataModel");
					writeModelProp(writableContainer, "ScoreModelProp");
					
					// The container is closed before being turned readable; on any failure it is
					// closed and the error is wrapped as XML_EXPORT_ERROR.
					writableContainer.close();
					outputContainers.add(writableContainer.asReadableContainer());
				} catch (Exception e) {
					IOUtils.close(writableContainer);
					throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
				}
			}
		}
	}

	private void writeModelProp(WritableContainer writableContainer, String id) {
		// The entry name is the id plus ".xml", for example "ScoreModelProp.xml".
		OutputStream os = writableContainer.createEntry(new ContainerEntry(id + ".xml",
					new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType()))));
		XMLStreamWriter xmlWriter = null;
		try {
			xmlWriter = XMLHelper.newXMLStreamWriter(os);

			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("ModelProperties");
			xmlWriter.writeStartElement("ModelTypesSummary");
			if (this.model != null) {
				ModelType modelType = this.model.getType();
				Header header = this.model.getHeader();
				
				// ensembleType is "none" for every type except MiningModel, which writes the
				// algorithm name; hasSplits is "true" only for Ext_SplitModels.
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "ensembleType", modelType != ModelType.MiningModel ? "none" : this.model.getAlgorithmName());
				xmlWriter.writeAttribute("hasSplits", modelType == ModelType.Ext_SplitModels ? "true" : "false");
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "appName", header.getAppName());
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "appVersion", header.getAppVersion());
				xmlWriter.writeStartElement("Model");
				String subType = this.model.getSubType();
				// The subtype is split at its first colon, so "a:b:c" gives modelType "a" and
				// extendedModelType "b:c", while "a" alone gives only modelType "a".
				int pos = subType.indexOf(':'); 
				if (pos == -1) {
					xmlWriter.writeAttribute("modelType", subType);
				} else { 
					xmlWriter.writeAttribute("modelType", subType.substring(0, pos));
					xmlWriter.writeAttribute("extendedModelType", subType.substring(pos+1));
				} 
				xmlWriter.writeEndElement();
			} else {
				// With no model, fixed placeholder attributes and an UNKNOWN model type are
				// written so the document keeps the same shape.
				xmlWriter.writeAttribute("ensembleType", "none");
				xmlWriter.writeAttribute("hasSplits", "false");
				xmlWriter.writeStartElement("Model");
				xmlWriter.writeAttribute("modelType", "UNKNOWN");
				xmlWriter.writeEndElement();
			}
			// These two end elements close ModelTypesSummary and ModelProperties, in that order.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();

			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
			os.close();
		} catch(Exception e) {
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}
}
