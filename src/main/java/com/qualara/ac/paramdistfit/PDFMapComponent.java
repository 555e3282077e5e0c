/*
 * Runs the map side of a map-reduce job as a record producer: init reads the jobType parameter,
 * setInputData then reads the input channels, and getRecordChannels builds the mapper output from
 * what those two steps stored. The calls must come in that order, because setInputData does
 * nothing unless init has moved the state to Initialized, and getRecordChannels reads the fields
 * that setInputData fills. Input arrives as a shared-data channel, turned into a DataInput, and a
 * data channel whose iterator, variable list and parsed PDF settings feed the output factory.
 * DATA_PREP jobs go to the DP factory with a time-points collector, and every other job type goes
 * to the PDF factory.
 */
package com.qualara.ac.paramdistfit;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.pdf.PDFTimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramdistfit.mr.MapReduceJob;
import com.qualara.ac.paramdistfit.mr.PDFMapReduceFactory;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.ac.paramdistfit.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;

import org.apache.log4j.Logger;

public class PDFMapComponent implements AnalyticComponent, Progressable, RecordProducer {
    private final static Logger log = Logger.getLogger(PDFMapComponent.class);

    /**
     * Lifecycle state: Loaded until init, Initialized after it, Running once setInputData starts,
     * Failed on error, and Canceled after cancel; setInputData acts only from Initialized.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0;
    private Parameters parameters;
    private VarList varList;
    private PDFSettings settings = new PDFSettings();
    /**
     * Defaults to DATA_PREP until init replaces it with the parsed jobType parameter.
     */
    private MapReduceJob jobType = MapReduceJob.DATA_PREP;
    //channel iterator
    RecordIterator dataIter = null;
    /**
     * Deserialized from the first record of the channel named mapSharedDataChannel; it stays null
     * if no such channel arrives, and is passed to the output factory either way.
     */
    DataInput sharedData = null;

    @Override
    public void cancel() {
        log.info("cancel");
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.info("getRecordChannels");
        // Output is built here from the state setInputData left, so calling this before
        // setInputData hands the factories a null iterator, variable list and shared data.
        if (jobType == MapReduceJob.DATA_PREP) {
            // A new PDFTimePointsCollector is built on each call around the same settings object
            // that setInputData filled.
            return DPMapReduceFactory.createMapOutput(parameters, settings,
                    varList, sharedData, null, dataIter, new PDFTimePointsCollector(settings));
        }
        // Every job type other than DATA_PREP is forwarded to the PDF factory, which also receives
        // jobType.
        return PDFMapReduceFactory.createMapOutput(dataIter, parameters,
                settings, varList, sharedData, jobType);
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "pdf_map", "PDF mapper",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        log.info("init");
        // Parameters are wrapped in a MutableParameters, and later parsing and the output
        // factories read this wrapper rather than paras.
        parameters = new MutableParameters(paras);
        ParamParser paramparser = ParamParser.getParser(parameters);
        final String jobStr = paramparser.getString("jobType");
        // Whatever fromString yields for the jobType parameter replaces the DATA_PREP default and
        // picks the branch in getRecordChannels.
        jobType = MapReduceJob.fromString(jobStr);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // DO NOTHING
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.info("PDFMapComponent: setInputData");
        // Calls before init, and repeat calls after the first, return here because the state is no
        // longer Initialized; no input is read in that case.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        try {
            // Custom record channels are dropped first, so the loop walks only the shared-data and
            // data channels.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while (iter.hasNext()) {
                RecordChannel recordChannel = iter.next();
                final String name = recordChannel.getName();
                final RecordIterator recordIter = recordChannel.getRecordIterator();
                // Channels are told apart only by name: this one name means shared data, and any
                // other name is treated as data.
                if ("mapSharedDataChannel".equals(name)) {
                    // Only the first record of the shared-data channel is read and turned into a
                    // DataInput.
                    sharedData = ACSerializationUtils.createDataInput(recordIter.next());
                } else {
                    // If several data channels arrive, each one overwrites the iterator and
                    // variable list, so the output uses the last one.
                    dataIter = recordIter;
                    DataModel dataModel = recordChannel.getDataModel();
                    // The variable list comes from this channel's data model and must exist before
                    // the PDF settings are parsed, since the parser takes it.
                    varList = VarListHelper.createVarList(dataModel, parameters);
                    //parse settings of PDF
                    PDFParameterParser parser = new PDFParameterParser();
                    parser.parsePDF(settings, parameters, varList);
                    // Runs after parsing because it takes the filled settings along with the
                    // variable list.
                    DPUtils.changeFieldsRoleToInput(varList, parameters, settings);
                }
            }
            // Marks the input as read; this class sets progress nowhere else after this point.
            progress = 0.1f;
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Set input data error: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }


    @Override
    public void release() {
    }

}
