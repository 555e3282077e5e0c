/*
 * Prepares the prescore step of time-series scoring. It copies the TSDPOutput.json entry of the
 * incoming model container into a new container and derives the data models for the later scoring
 * stage. setInputContainers must run before getRecordChannels and getContainerChannel, because it
 * fills conParser, builtModelVarList and the copied container that both rely on. getRecordChannels
 * parses the settings first, since getInputDataModel and getOutputDataModel read them from the
 * settings field. It then returns two record channels that carry only a data model and no records,
 * while getContainerChannel passes the copied container on as a one-item channel.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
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
import java.util.Map;

import org.apache.log4j.Logger;

public class PreScoreComponent implements AnalyticComponent, RecordProducer, ContainerProducer{
    private static final Logger log = Logger.getLogger(PreScoreComponent.class);

    private ComponentContext context=null;
    private Parameters parameters=null;
    private TSScoreSettings setting=null;

    private TSDPOutput tsdpOutput=null;
    private ReadableContainer tsdpOutputContainer=null;
    private ContainerParser conParser =null;
    private VarList builtModelVarList=null;
    private TSScoreSettings settings=null;

    @Override
    public void cancel() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return (new ACComponentDescriptor("tsc",
                "score_prescore",
                "prescore component of time series engine",
                TSScoreSupportedParameters.getSupportedParameters()));
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context=context;
        this.parameters=parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        Traversable<ContainerChannel> containers = inputContainers.build();
        while(containers.hasNext()) {
            ContainerChannel containerChannel = containers.next();
            log.debug("Container channel name: " + containerChannel.getName());
            ContainerIterator it = containerChannel.getContainerIterator();
            // Only the first container of each channel is read. If several channels arrive, the
            // parser, var list and copied container of the last one replace the earlier ones.
            if(it.hasNext()) {
                ReadableContainer readCont = it.next();
                conParser =new ContainerParser(readCont);
                builtModelVarList=VarListHelper.createVarList(conParser.getDataModel(), parameters);
                readCont.open();
                WritableContainer writableContainer=null;
                OutputStream os=null;
                InputStream is=null;
                try {
                    // The new container gets a single entry with the same name, so it carries only
                    // the TSDPOutput.json data and none of the source container's other entries.
                    writableContainer=context.getContainerService().buildContainer("JSON", new MetaData(new Tuple2<String, String>("mime-type",MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())));
                    writableContainer.open();
                    os =writableContainer.createEntry(new  ContainerEntry("TSDPOutput.json",new MetaData(new Tuple2<String, String>("mime-type",MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()))));
                    // Copies the entry in 20480-byte chunks. read returns -1 at the end of the
                    // stream, which ends the loop.
                    byte[] buffer = new byte[20480];
                    int len=0;
                    is = readCont.getEntry("TSDPOutput.json").getData();
                    while((len=is.read(buffer))>0){
                        os.write(buffer,0,len);
                    }
                    // Both entry streams and the writable container are closed before
                    // asReadableContainer is called, so the readable view is taken only after
                    // every byte has been written.
                    is.close();
                    os.close();
                    writableContainer.close();
                    tsdpOutputContainer=writableContainer.asReadableContainer();
                } catch (IOException e) {
                    // On a read or write failure, every opened resource is closed before the
                    // IOException is rethrown as an ACException with the unknown-error message,
                    // including the source container.
                    IOUtils.close(is, os, writableContainer, readCont);
                    throw new ACException(e, ACMessages.UNKNOWN_ERROR);
                }
                // On success the source container is closed here. The copy in tsdpOutputContainer
                // stays available for getContainerChannel.
                IOUtils.close(readCont);
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {

    }

    @Override
    public void release() {

    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Wraps the copy made in setInputContainers. If no container arrived, the field is still
        // null and the channel yields that null.
        return createContainerChannel(tsdpOutputContainer);
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Settings must be parsed before the two data models are built, because both builders read
        // the settings field.
        settings=TSScoreParameterParser.createSetting(parameters, 
                context.getMessageService(),
                builtModelVarList,conParser);
	// prepare two output channels: one with the input data model, one with the output data model
        DataModel inputDataModel=getInputDataModel();
        DataModel outputDataModel=getOutputDataModel();
        // Both channels only publish a data model, since their iterators are always empty.
        return AFUtils.toTraversable(createRecordChannel("preScoreInputRecordChannel",inputDataModel),createRecordChannel("preScoreOutputRecordChannel",outputDataModel));
    }

    /**
     * Collects the distinct metric values that scoring input needs and builds a data model from
     * them. A field's metric is the last element of its dim-metric array. For example, a target
     * with {4, 2} adds metric 2, and a later target with {7, 2} adds nothing because 2 is already
     * listed. Targets found in none of the three model target lists add no metric, and the list
     * keeps first-seen order.
     */
    private DataModel getInputDataModel(){
    // build input data model for data parallel input channel
    	List<Integer> metricValueList=new ArrayList<Integer>();
        List<FieldID> targetList=settings.getTargetList();
        List<String> esTargetList=conParser.getEsModelTargetList();
        List<String> noPredictorArimaTargetList=conParser.getNoPredictorArimaModelTargetList();
        List<String> arimaTargetList=conParser.getArimaModelTargetList();
        Map<String, ArrayList<String>> arimaModel=conParser.getArimaModel();

        for(FieldID target:targetList) {
            int[] targetDimMetricValue=target.getDimMetricValue();
            Integer targetMetricVal=targetDimMetricValue[targetDimMetricValue.length-1];
            // ES targets and ARIMA targets without predictors need only their own metric.
            if (esTargetList.contains(target.toString())){
                if(!metricValueList.contains(targetMetricVal)){
                    metricValueList.add(targetMetricVal);
                }
            }else if (noPredictorArimaTargetList.contains(target.toString())){
                if(!metricValueList.contains(targetMetricVal)){
                    metricValueList.add(targetMetricVal);
                }
            }else if(arimaTargetList.contains(target.toString())){
                if(!metricValueList.contains(targetMetricVal)){
                    metricValueList.add(targetMetricVal);
                }
                // ARIMA targets with predictors also add each predictor's metric, parsed from the
                // predictor's FieldID string. This lets the input model include the predictor
                // series.
                ArrayList<String> predictorList=arimaModel.get(target.toString());
                for(String predictor:predictorList){
                    FieldID filedID=new FieldID(predictor);
                    int[] predictorDimMetricValue=filedID.getDimMetricValue();
                    Integer predictorMetricVal=predictorDimMetricValue[predictorDimMetricValue.length-1];
                    if(!metricValueList.contains(predictorMetricVal)){
                        metricValueList.add(predictorMetricVal);
                    }
                }
            }
        }
        // The settings, the built model var list and the collected metrics go to ScoreUtils, which
        // forms the score input var list. OutDataModelHelper then turns that list into a data
        // model using the value field and encoding flag.
        VarList scoreInputVarList=ScoreUtils.createScoreInputVarList(settings, builtModelVarList, metricValueList);
        OutDataModelHelper outDMHelper=new OutDataModelHelper();
        outDMHelper.buildOutputDataModel(settings.getValueField(),settings.isDataEncoded(),scoreInputVarList);
        return outDMHelper.getOutputDataModel();
    }
    private DataModel getOutputDataModel(){
    // build output data model for data parallel output channel
    	VarList outputVarList=ScoreUtils.createOutputVarList(settings, builtModelVarList);
        OutDataModelHelper outDMHelper=new OutDataModelHelper();
        outDMHelper.buildOutputDataModel(settings.getValueField(),settings.isDataEncoded(),outputVarList);
        return outDMHelper.getOutputDataModel();
    }
    /**
     * Each call to getContainerIterator builds a fresh one-item list, so every iterator yields the
     * same container exactly once and always reports progress 0.
     */
    private ContainerChannel createContainerChannel(final ReadableContainer container) {
        return new ContainerChannel() {
            @Override
            public String getName() {
                return "tsdpInputConatainerChannel";
            }
            @Override
            public ContainerIterator getContainerIterator() {
                List<ReadableContainer> contanerList = new ArrayList<>(1);
                contanerList.add(container);
                final Iterator<ReadableContainer> iter = contanerList.iterator();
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
                } ;
            }
        };
    }

    /**
     * The iterator's hasNext is always false and next returns null, so the channel exposes a name
     * and a data model but no records.
     */
    private RecordChannel createRecordChannel(final String channelName,final DataModel dataModel) {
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
    
}
