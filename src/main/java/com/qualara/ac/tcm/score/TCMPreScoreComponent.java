/*
 * Prepares TCM scoring by reading model containers and publishing data models plus a copied
 * container, without producing any records. init only stores the context and parameters.
 * setInputContainers scans every input container; for each PMML one it parses StatXML, TCMGraph
 * and TSDPOutput and copies TSDPOutput.json into a new container. getRecordChannels then builds
 * scoring settings from that parsed state and returns two empty record channels that carry the
 * input and output data models. getContainerChannel hands out the copied container. Both getters
 * read state filled by setInputContainers, so they must run after it.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.parameter.ParametersParser;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * @see com.qualara.analyticframework.componentapi.AnalyticComponent
 * 
 *      implements AnalyticComponent, to create the prescore components for tcm
 *      score.
 */
public class TCMPreScoreComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

	private static final Logger log = Logger.getLogger(TCMPreScoreComponent.class);
	private ComponentContext context = null;
	private Parameters parameters = null;
	private TCMScoreSettings settings = null;

	/**
	 * Null until a PMML container has been copied; replaced by each later PMML container.
	 */
	private ReadableContainer tsdpOutputContainer = null;
	private StatXMLParser statXMLParser = null;
	private TSDPOutput tsdpOutput = null;
	/**
	 * A single graph object filled by fromJSON during the container scan.
	 */
	private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();

	@Override
	public void cancel() {

	}

	/**
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tcm", 
				"tcm_score_prescore", 
				"tcm score pre-score component", 
				TCMScoreSupportedParameters.getSupportedParameters());
	}

	/**
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework.componentapi.ComponentContext,
	 *      com.qualara.analyticframework.api.parameters.Parameters)
	 */
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Only stores the arguments; all parsing waits for setInputContainers.
		this.context = context;
		this.parameters = parameters;
	}

	/**
	 * @see com.qualara.analyticframework.componentapi.componenttype.ContainerProducer#setInputContainers(com.qualara.analyticframework.api.TraversableBuilder)
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Walks every channel and every container in it, not just the first.
		Traversable<ContainerChannel> containers = inputContainers.build();
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			log.debug("Container channel name: " + containerChannel.getName());
			ContainerIterator it = containerChannel.getContainerIterator();
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				// The container is opened before its metadata is read; the finally block closes it
				// whether or not an exception is thrown.
				readCont.open();
				try {
				MetaData metaData = readCont.getMetaData();
				// A container without a mime-type attribute is skipped.
				String mimeType = metaData.getAttribute("mime-type");
				// Calling equals on the constant keeps a missing attribute, a null mimeType, from
				// throwing; such containers simply fail the test.
				if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
					// Each of the three entries is required; a missing one throws ACException and
					// stops the whole scan.
					InputStream statXMLStream = readCont.getEntry("StatXML.xml").getData();
					if (statXMLStream != null) {
						//parse StatXML
						statXMLParser = new StatXMLParser(statXMLStream);
						IOUtils.close(statXMLStream);
					} else {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
					InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
					if (tcmGraph != null) {
						//parse TCMGraph
						targetPredictGraph.fromJSON(tcmGraph);
						IOUtils.close(tcmGraph);
					} else {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					InputStream tsdpOutputInstream = readCont.getEntry("TSDPOutput.json").getData();	
					if (tsdpOutputInstream != null) {
						//parse TSDPOutput
						tsdpOutput = new TSDPOutput(tsdpOutputInstream, false);
						IOUtils.close(tsdpOutputInstream);
					} else {
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
					try {
						// Builds a new container tagged with the data-bin mime type to carry a
						// copy of the TSDPOutput entry.
						WritableContainer writableContainer = context.getContainerService().buildContainer(
								"JSON",
								new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())));
						writableContainer.open();
						OutputStream os = writableContainer.createEntry(new ContainerEntry("TSDPOutput.json", new MetaData(new Tuple2<String, String>(
								"mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()))));
						// Copies through a 20 KB buffer until read returns -1 at end of stream.
						byte[] buffer = new byte[1024 * 20];
						int len = 0;
						// The entry is fetched again because the stream read for parsing was
						// already closed above.
						InputStream is = readCont.getEntry("TSDPOutput.json").getData();
						while ((len = is.read(buffer)) > 0) {
							os.write(buffer, 0, len);
						}
						is.close();
						os.close();
						writableContainer.close();
						// Kept as a readable view for getContainerChannel.
						tsdpOutputContainer = writableContainer.asReadableContainer();
					} catch (IOException e) {
						// A copy failure is only printed, so tsdpOutputContainer keeps its
						// previous value, null on the first container.
						e.printStackTrace();
					}
				}
				} finally {
					IOUtils.close(readCont);
				}
			}

		}
	}

	/**
	 * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#setInputData(com.qualara.analyticframework.api.TraversableBuilder)
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {

	}

	/**
	 * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#release()
	 */
	@Override
	public void release() {

	}

	/**
	 * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#getRecordChannels()
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Settings are built here rather than in init because they need the parsed StatXML, graph
		// and TSDPOutput. The same VarList is passed for two arguments.
		settings = ParametersParser.createSettings(parameters, tsdpOutput, statXMLParser.getVarList(), statXMLParser.getVarList(), targetPredictGraph);
		// Both builders read settings, so the assignment above must come first.
		DataModel inputDataModel = getInputDataModel();
		DataModel outputDataModel = getOutputDataModel();
		return AFUtils.toTraversable(new RecordChannel[] {
				createRecordChannel("preScoreInputRecordChannel", inputDataModel),
				createRecordChannel("preScoreOutputRecordChannel", outputDataModel) });
	}

	/**
	 * Collects the distinct metric values the scorer will need as input. A target contributes the
	 * metric of each of its predictors, while any other entry contributes its own metric. The
	 * metric is taken as the last element of the dim-metric array. Example: target A with
	 * predictor metrics 3 and 5, then non-target B with metric 3, gives [3, 5].
	 */
	private DataModel getInputDataModel() {
		VarList orgVarList = statXMLParser.getVarList();
		List<Integer> metricValueList = new ArrayList<Integer>();
		List<String> targetNameList = TCMScoreUtils.getEntryNameList(targetPredictGraph, settings, settings.getForecastSpan(), 1);
		Iterator<String> targetNameListIter = targetNameList.iterator();
		while (targetNameListIter.hasNext()) {
			String target = targetNameListIter.next();
			if (targetPredictGraph.isTarget(target)) {
				//predictors of the target
				Set<String> predictors = targetPredictGraph.getSeriesSet(targetPredictGraph.getPredictorIndexSet(target));
				for (String predictor : predictors) {
					int[] predictDimMetricValue = TCMScoreUtils.getFieldIDFromStr(predictor).getDimMetricValue();
					// The contains check keeps the list free of duplicates and in first-seen
					// order.
					if (!metricValueList.contains(predictDimMetricValue[predictDimMetricValue.length - 1])) {
						metricValueList.add(predictDimMetricValue[predictDimMetricValue.length - 1]);
					}
				}
			} else {
				int[] predictDimMetricValue = TCMScoreUtils.getFieldIDFromStr(target).getDimMetricValue();
				if (!metricValueList.contains(predictDimMetricValue[predictDimMetricValue.length - 1])) {
					metricValueList.add(predictDimMetricValue[predictDimMetricValue.length - 1]);
				}
			}
		}
		// Narrows the original var list to the collected metrics before turning it into a data
		// model.
		VarList scoreInputVarList = TCMScoreUtils.createScoreInputVarList(settings, orgVarList, metricValueList);
		OutDataModelHelper outDMHelper = new OutDataModelHelper();
		outDMHelper.buildOutputDataModel(settings, scoreInputVarList);
		return outDMHelper.getOutputDataModel();
	}

	private DataModel getOutputDataModel() {
		VarList outputVarList = TCMScoreUtils.createOutputVarList(settings, statXMLParser.getVarList());
		OutDataModelHelper outDMHelper = new OutDataModelHelper();
		outDMHelper.buildOutputDataModel(settings, outputVarList);
		return outDMHelper.getOutputDataModel();
	}

	/**
	 * These channels exist only to publish a data model; their iterator holds no records.
	 */
	private RecordChannel createRecordChannel(final String channelName, final DataModel dataModel) {
		return new RecordChannel() {

			@Override
			public String getName() {
				return channelName;
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {

					@Override
					public boolean hasNext() {
						// Always false, so consumers stop before ever calling next.
						return false;
					}

					@Override
					public Record next() {
						return null;
					}

					@Override
					public float getProgress() {
						return 0;
					}

				};
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}

		};
	}

	/**
	 * @see com.qualara.analyticframework.componentapi.componenttype.ContainerProducer#getContainerChannel()
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		// If no PMML container was read, this still yields one element, and that element is null.
		return createContainerChannel(tsdpOutputContainer);
	}

	private ContainerChannel createContainerChannel(final ReadableContainer container) {
		return new ContainerChannel() {

			@Override
			public String getName() {
				return "tsdpInputConatainerChannel";
			}

			@Override
			public ContainerIterator getContainerIterator() {
				// A new single-element iterator is built on every call, so each caller starts from
				// the beginning.
				final Iterator<ReadableContainer> iter;
				{
					List<ReadableContainer> contanerList = new ArrayList<ReadableContainer>(1);
					contanerList.add(container);
					iter = contanerList.iterator();
				}
				return new ContainerIterator() {

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						return iter.next();
					}

					@Override
					public float getProgress() {
						return 0;
					}

				};
			}

		};
	}
}
