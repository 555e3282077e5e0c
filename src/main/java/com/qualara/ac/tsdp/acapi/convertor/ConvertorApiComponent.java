/*
 * Builds one JSON output container describing a range of time points from the time series carried
 * by the first input container. `init` must run first, because `setInputContainers` uses the
 * context and parameters it stores. `setInputContainers` has `ConvertorApiSettings` parse those
 * parameters against the input and resolve an inclusive index range. It then writes the output at
 * once, so `getContainerChannel` only exposes a list that is already filled. The single entry
 * holds the step parameters under "settings", followed by "timePoints", "futureFlags" and
 * "referIndexFromLastObservation" arrays with one element per index from start to end.
 */
package com.qualara.ac.tsdp.acapi.convertor;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.json.JsonParamConvertor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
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
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConvertorApiComponent implements AnalyticComponent, ContainerProducer {
    protected ContainerChannel inputContainerChannel;
    protected ComponentContext context;
    protected MutableParameters parameters;
    protected ConvertorApiSettings settings;

    /**
     * Holds at most the one container that `buildOutputContainer` adds; it stays empty if
     * `setInputContainers` never ran or threw before writing.
     */
    protected List<ReadableContainer> outputs = new ArrayList<>(1);

    @Override
    public void cancel() {

    }

    @Override
    public ContainerChannel getContainerChannel() {
        // A new channel is built on every call, but all of them read this same list, so they see
        // whatever has been added to it by then.
        return asContainerChannel(outputs, "outputContainerChannel");
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // Return descriptor
        return new ACComponentDescriptor("tsdp", "convertor", "Convertor component of TSDP engine", ConvertorApiSupportedParams.getSupportedParameters());
    }

    /**
     * The copied parameters are both parsed by the settings and echoed into the output's
     * "settings" field, so `init` has to come before `setInputContainers`.
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Get step context
        this.context = context;

        // Copy step parameters
        this.parameters = new MutableParameters(parameters);
    }

    @Override
    public void release() {
        // Nothing to release
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

        // Get input container
        Traversable<ContainerChannel> iter = inputContainers.build();
        // Only the first channel is taken; any further input channels are ignored.
        if (iter.hasNext()) {
            ContainerChannel channel = iter.next();
            inputContainerChannel = channel;
        }
        // Building the convertor needs an input, so with no channel the step fails here before any
        // parsing.
        if (inputContainerChannel == null) {
            throw new ACException(ACMessages.JSON_NOT_EXISTING);
        }

        // Create convertor and validate parameter
        settings = new ConvertorApiSettings();
        // Parsing throws `ACException` on bad or out-of-range parameters, in which case no output
        // container is built.
        settings.parseAndValidateParams(parameters, inputContainerChannel);

        // Create output
        buildOutputContainer();
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {

    }

    /**
     * The same metadata, carrying the binary data mime type, is used for both the container and
     * its one entry. Any exception raised while writing is rethrown as an internal-error
     * `ACException`, and the container is added to `outputs` only after it has been closed
     * successfully.
     */
    private void buildOutputContainer() {
        // Build meta data for result container
        MetaData meta = new MetaData(new Tuple2<>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        WritableContainer writableContainer = context.getContainerService().buildContainer("JSON", meta);
        writableContainer.open();

        // Build params for result
        OutputStream os = writableContainer.createEntry(new ContainerEntry("TIME_POINTS.json", meta));
        try {
            // Naming UTF-8 explicitly keeps the JSON bytes independent of the platform's default
            // charset.
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);

            jsonWriter.openObject();

            writeJson(jsonWriter, settings);

            jsonWriter.closeObject();

            // Flushing and closing the writer pushes buffered characters into the entry stream
            // before the container itself is closed below.
            writer.flush();
            writer.close();

            writableContainer.close();

        } catch (Exception e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }

        outputs.add(writableContainer.asReadableContainer());
    }

    /**
     * "settings" echoes the parameters as the step received them, not the indices derived from
     * them; the derived range only controls which time points follow.
     */
    private void writeJson(JsonWriter jsonWriter, ConvertorApiSettings settings) {
        // Write JSON file
        // 1. write settings
        JSONObject jsonSettings = JsonParamConvertor.params2Json(parameters);
        jsonWriter.field("settings", jsonSettings);

        // 2. write time-points
        DateTimeConvertor convertor = settings.getDateTimeConvertor();
        writeJsonTimePoints(jsonWriter, convertor, settings.getStartIndex(), settings.getEndIndex());

    }

    private void writeJsonTimePoints(JsonWriter jsonWriter,
                                     DateTimeConvertor convertor,
                                     int start,
                                     int end) {

        ConvertorSettings convertorSettings = convertor.getConvertorSettings();

        // For a standard interval each element is the time value that `mapIndex2Time` returns.
        // Otherwise each element is itself an array of cyclic components.
        if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
            jsonWriter.field("timePoints");
            jsonWriter.openArray();
            for (int i = start; i <= end; i++) {
                jsonWriter.value(convertor.mapIndex2Time(i));
            }

            jsonWriter.closeArray();
        } else {
            // One normalizer serves the whole loop; it only converts mapped times back into cyclic
            // components.
            DateTimeNormalizer normalizer = new DateTimeNormalizer(convertorSettings,
                    VariableStorage.Integer); // Only use to back 2 non_standard datetime.
            jsonWriter.field("timePoints");
            jsonWriter.openArray();

            for (int i = start; i <= end; i++) {
                double[] nonStdTime = normalizer.back2NonStdDateTime(convertor.mapIndex2Time(i));
                jsonWriter.openArray();
                for (double d : nonStdTime) {
                    // The long cast drops any fractional part of a component.
                    jsonWriter.value((long) d);
                }
                jsonWriter.closeArray();
            }
            jsonWriter.closeArray();
        }

        jsonWriter.field("futureFlags");
        jsonWriter.openArray();
        for (int i = start; i <= end; i++) {
            // An index is flagged as future once it reaches the number of observed points. With 10
            // points, indices 0 to 9 give false and index 10 onward gives true.
            if (i < convertor.getNumOfPoints()) {
                jsonWriter.value(Boolean.valueOf(false));
            } else {
                jsonWriter.value(Boolean.valueOf(true));
            }
        }
        jsonWriter.closeArray();

        jsonWriter.field("referIndexFromLastObservation");
        jsonWriter.openArray();
        for (int i = start; i <= end; i++) {
            // Offset from the last observed index: with 10 points, index 9 gives 0, index 7 gives
            // -2 and index 11 gives 2.
            jsonWriter.value(i - (convertor.getNumOfPoints()-1));
        }
        jsonWriter.closeArray();
    }


    /**
     * Wraps the output list as a named channel. Each `getContainerIterator` call starts a fresh
     * iterator over the list, and the reported progress is fixed at 1.0.
     */
    private ContainerChannel asContainerChannel(final List<ReadableContainer> outputs, final String name) {
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    final Iterator<ReadableContainer> itc = outputs.iterator();
                    @Override
                    public float getProgress() {
                        return 1.0f;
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
                return name;
            }
        };
    }

}
