/*
 * Serializes SDP analysis results and the accepted custom parameters into one JSON document,
 * written as the single entry of a new JSON container. export builds the container and writes a
 * top-level object with two parts: a "settings" object filled by the recursive exportParameter,
 * and an "output" object filled by exportSDPResult. exportSDPResult delegates to the RA and RRA
 * writers, which split RRA output into per-target insights and redundant insights. All helpers
 * share the one JsonWriter and leave it balanced, except exportRedundantInsights, whose array its
 * caller closes. Any failure is rethrown as an ACException, and the container is then not
 * registered as output.
 */
package com.qualara.ac.sdp.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.analysis.ra.RAResults;
import com.qualara.ac.sdp.analysis.rra.Insights;
import com.qualara.ac.sdp.analysis.rra.RRAResults;
import com.qualara.ac.sdp.analysis.rra.RedundantInsights;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.json.exception.JsonWriteException;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Outputs the SDP results in JSON format to a container.
 */
public class SDPOutput {

    /**
     * Outputs the SDP results to the container and registers the container to
     * the list of output containers.
     *
     * @param service
     *         container service.
     * @param inputDataModel
     *         the DataModel of input.
     * @param modelName
     *         name of the output entry.
     * @param sdpSettings
     *         SDP settings.
     * @param customParameters
     *         custom parameters.
     * @param paramFilter
     *         parameter filter depends on options of SDP.
     * @param varList
     *         list of variables on each analysis stage in SDP.
     * @param sdpResult
     *         SDP analysis results.
     * @param outputContainers
     *         list of output containers the written container is added to.
     */
    public static void export(ContainerService service,
                              DataModel inputDataModel,
                              String modelName,
                              SDPSettings sdpSettings,
                              MutableParameters customParameters,
                              SDPParamFilter paramFilter,
                              VarList varList,
                              SDPResults sdpResult,
                              List<ReadableContainer> outputContainers) {
        // The same metadata, marking the content as JSON, is attached both to the container and to
        // its single entry.
        MetaData meta = new MetaData(new Tuple2<>("mime-type",
                                                  MimeType.APPLICATION_JSON.getMimeType()));

        // The container must be opened before an entry can be created; everything written below
        // goes through the stream of the one entry named by modelName.
        WritableContainer writableContainer = service.buildContainer("JSON", meta);
        writableContainer.open();

        OutputStream os = writableContainer.createEntry(new ContainerEntry(modelName, meta));
        // Everything from creating the writer to closing the container sits in one try, so any
        // failure ends in the catch below; this includes an unsupported charset or a JSON write
        // error.
        try {
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            // Resulting shape: {"settings":{name:value,...},"output":{"RA":[...],"RRA":{...}}},
            // where either output key may be absent.
            jsonWriter.openObject();
            jsonWriter.field("settings");
            jsonWriter.openObject();
            // Only parameters that paramFilter accepts are written, each as a name/value field via
            // exportParameter, so the filter alone decides which settings appear.
            for (Parameter p : customParameters) {
                if (!paramFilter.accept(p)) {
                    continue;
                }

                exportParameter(jsonWriter, p);
            }
            jsonWriter.closeObject();

            jsonWriter.field("output");
            jsonWriter.openObject();
            exportSDPResult(jsonWriter, sdpResult);
            jsonWriter.closeObject();

            jsonWriter.closeObject();

            // Flushing pushes characters buffered in the OutputStreamWriter into the entry stream;
            // the writer is closed before the container so the entry is complete when the
            // container closes.
            writer.flush();
            writer.close();
            writableContainer.close();
        } catch (Exception e) {
            IOUtils.close(os, writableContainer);
            throw new ACException(e, ACMessages.INTERNAL_ERROR);

        }

        // Reached only after a successful write; the caller receives a readable view of the
        // container that was just closed.
        outputContainers.add(writableContainer.asReadableContainer());
    }

    /**
     * Outputs the parameter in JSON format.
     *
     * @param writer
     *         JSON writer.
     * @param paramValue
     *         the parameter to write.
     * @throws JsonWriteException
     *         thrown when the parameter of no name is faced.
     */
    private static void exportParameter(JsonWriter writer, ParamValue paramValue)
            throws JsonWriteException {

        // A named Parameter writes its name as a field and recurses on its value, so the value
        // branches below run right after a field name or inside an array or object. A Parameter
        // with a null name raises JsonWriteException, which export turns into an ACException.
        if (paramValue instanceof Parameter) {
            Parameter parameter = (Parameter) paramValue;
            if (null == parameter.getName()) {
                throw new JsonWriteException();
            }

            writer.field(parameter.getName());
            exportParameter(writer, parameter.getValue());

        } else if (paramValue instanceof StringParamValue) {
            writer.value(paramValue.getRawValue().toString());

        } else if (paramValue instanceof RealParamValue) {
            // Numeric values are converted through their string form: a raw value 2.5 becomes
            // "2.5" and then the JSON number 2.5. A string that Double.valueOf or Integer.valueOf
            // cannot parse raises NumberFormatException, which export also wraps.
            String strVal = paramValue.getRawValue().toString();
            writer.value(Double.valueOf(strVal));

        } else if (paramValue instanceof IntParamValue) {
            String strVal = paramValue.getRawValue().toString();
            writer.value(Integer.valueOf(strVal));

        } else if (paramValue instanceof BoolParamValue) {
            // Boolean.valueOf yields true only for the text "true" in any letter case; any other
            // text becomes false.
            String strVal = paramValue.getRawValue().toString();
            writer.value(Boolean.valueOf(strVal));

        } else if (paramValue instanceof ListParamValue) {
            // List values are written as a JSON array, opened here and closed after the loop over
            // the list's items.
            ListParamValue list = (ListParamValue) paramValue;

            writer.openArray();
            for (ParamValue item : list) {
                if (paramValue instanceof StringParamValue) {
                    writer.value(paramValue.getRawValue().toString());

                } else if (paramValue instanceof RealParamValue) {
                    String strVal = paramValue.getRawValue().toString();
                    writer.value(Double.valueOf(strVal));

                } else if (paramValue instanceof IntParamValue) {
                    String strVal = paramValue.getRawValue().toString();
                    writer.value(Integer.valueOf(strVal));

                } else if (paramValue instanceof BoolParamValue) {
                    String strVal = paramValue.getRawValue().toString();
                    writer.value(Boolean.valueOf(strVal));

                } else {
                    exportParameter(writer, item);
                }
            }
            writer.closeArray();

        } else if (paramValue instanceof StructParamValue) {
            // Struct values become a nested JSON object holding one field per member parameter,
            // each written through the Parameter branch above. A value type matching none of these
            // branches produces no output from this method.
            StructParamValue struct = (StructParamValue) paramValue;
            writer.openObject();
            for (Parameter p : struct) {
                exportParameter(writer, p);
            }
            writer.closeObject();
        }
    }

    /**
     * Exports RA or RA/RRA results.
     *
     * @param jsonWriter
     *         JSON writer.
     * @param sdpResult
     *         SDP analysis results.
     */
    private static void exportSDPResult(JsonWriter jsonWriter, SDPResults sdpResult) {

        // RA is written before RRA, and either is skipped when null, so the "output" object is
        // empty when both are null.
        RAResults raResults = sdpResult.getRaResults();
        RRAResults rraResults = sdpResult.getRraResults();

        if (raResults != null) {
            exportRAResult(jsonWriter, raResults);
        }

        if (rraResults != null) {
            exportRRAResult(jsonWriter, rraResults);
        }
    }

    /**
     * Exports RA results.
     *
     * @param jsonWriter
     *         JSON writer.
     * @param raResult
     *         results of RA.
     */
    private static void exportRAResult(JsonWriter jsonWriter, RAResults raResult) {

        // Both lists come from the same RAResults and are read by the same index in the loop
        // below.
        List<String> targetNameList = raResult.getTargetNameList();
        List<List<String>> relevanceFields = raResult.getRelevanceFields();

        jsonWriter.field("RA");
        jsonWriter.openArray();

        // Target names and relevance-field lists are paired by index, so relevanceFields must hold
        // at least as many lists as there are targets. Example: targets [A, B] with fields [[x,
        // y], [z]] yield
        // [{"targetName":"A","relevantFields":["x","y"]},{"targetName":"B","relevantFields":["z"]}].
        for (int i = 0; i < targetNameList.size(); i++) {
            jsonWriter.openObject();

            jsonWriter.field("targetName", targetNameList.get(i));
            List<String> fields = relevanceFields.get(i);

            jsonWriter.field("relevantFields");
            jsonWriter.openArray();
            for (String str : fields) {
                jsonWriter.value(str);
            }
            jsonWriter.closeArray();

            jsonWriter.closeObject();
        }

        jsonWriter.closeArray();
    }

    /**
     * Exports RRA results.
     *
     * @param jsonWriter
     *         JSON writer.
     * @param rraResult
     *         results of RRA.
     */
    private static void exportRRAResult(JsonWriter jsonWriter, RRAResults rraResult) {

        jsonWriter.field("RRA");
        jsonWriter.openObject();

        List<Insights> insights = rraResult.getInsightsForEachTarget();
        List<String> expFields = rraResult.getTotalExpFields();
        List<com.qualara.ac.acbase.tuple.Tuple2<String, String>> selectedPairs =
                rraResult.getSelectedPairs();
        List<com.qualara.ac.acbase.tuple.Tuple2<String, String>> redPairs =
                rraResult.getRedundantPairs();
        List<com.qualara.ac.acbase.tuple.Tuple2<String, String>> regularPairs =
                rraResult.getRegularPairs();

        // Inside the "RRA" object the per-target insights come first, followed by the explore
        // fields and then the three pair lists.
        exportTargetInsights(jsonWriter, insights);

        jsonWriter.field("totalExploreFields");
        jsonWriter.openArray();
        for (String fields : expFields) {
            jsonWriter.value(fields);
        }
        jsonWriter.closeArray();

        // Each pair is written as a two-element array [first, second]. selectedPairs and the
        // explore fields are iterated without a null check, while the redundant and regular pair
        // lists below are written as empty arrays when null.
        jsonWriter.field("selectedPairs");
        jsonWriter.openArray();
        for (com.qualara.ac.acbase.tuple.Tuple2<String, String> pairs : selectedPairs) {
            jsonWriter.openArray();

            jsonWriter.value(pairs.first);
            jsonWriter.value(pairs.second);

            jsonWriter.closeArray();
        }
        jsonWriter.closeArray();

        jsonWriter.field("redundantPairs");
        jsonWriter.openArray();
        if (redPairs != null) {
            for (com.qualara.ac.acbase.tuple.Tuple2<String, String> pairs : redPairs) {
                jsonWriter.openArray();

                jsonWriter.value(pairs.first);
                jsonWriter.value(pairs.second);

                jsonWriter.closeArray();
            }
        }
        jsonWriter.closeArray();

        jsonWriter.field("regularPairs");
        jsonWriter.openArray();
        if (regularPairs != null) {
            for (com.qualara.ac.acbase.tuple.Tuple2<String, String> pairs : regularPairs) {
                jsonWriter.openArray();

                jsonWriter.value(pairs.first);
                jsonWriter.value(pairs.second);

                jsonWriter.closeArray();
            }
        }
        jsonWriter.closeArray();

        jsonWriter.closeObject();
    }

    /**
     * Exports insights for each target of RRA results.
     *
     * @param jsonWriter
     *         JSON writer.
     * @param insights
     *         target insights.
     */
    private static void exportTargetInsights(JsonWriter jsonWriter, List<Insights> insights) {

        jsonWriter.field("insightForEachTarget");
        jsonWriter.openArray();

        // Each target becomes one object carrying its name, five string arrays in fixed order, and
        // the redundantInsights array.
        for (Insights insight : insights) {
            jsonWriter.openObject();

            jsonWriter.field("targetName", insight.getTargetName());

            List<String> obviousRedFields = insight.getRedundantFields();
            jsonWriter.field("obviousRedundantFields");
            jsonWriter.openArray();
            for (String fields : obviousRedFields) {
                jsonWriter.value(fields);
            }
            jsonWriter.closeArray();

            List<String> obviousRedTargets = insight.getRedundantTargets();
            jsonWriter.field("obviousRedundantTargets");
            jsonWriter.openArray();
            for (String fields : obviousRedTargets) {
                jsonWriter.value(fields);
            }
            jsonWriter.closeArray();

            List<String> relRank = insight.getRelRank();
            jsonWriter.field("rankedExploreFields");
            jsonWriter.openArray();
            for (String fields : relRank) {
                jsonWriter.value(fields);
            }
            jsonWriter.closeArray();

            List<String> relRedRank = insight.getModelingFields();
            jsonWriter.field("rankedModelingFields");
            jsonWriter.openArray();
            for (String fields : relRedRank) {
                jsonWriter.value(fields);
            }
            jsonWriter.closeArray();

            List<String> diffRank = insight.getDiffRank();
            jsonWriter.field("differenceRank");
            jsonWriter.openArray();
            for (String fields : diffRank) {
                jsonWriter.value(fields);
            }
            jsonWriter.closeArray();

            List<RedundantInsights> redInsightList = insight.getRedundantInsights();
            exportRedundantInsights(jsonWriter, redInsightList);

            // closes the array opened by exportRedundantInsights
            jsonWriter.closeArray();

            jsonWriter.closeObject();
        }

        jsonWriter.closeArray();
    }

    /**
     * Exports redundant insights of RRA results. The opened array is left
     * for the caller to close.
     *
     * @param jsonWriter
     *         JSON writer.
     * @param redInsightList
     *         redundant insights.
     */
    private static void exportRedundantInsights(JsonWriter jsonWriter,
                                                List<RedundantInsights> redInsightList) {
        // Each redundant insight becomes an object with its modeling field and two field arrays. A
        // null field list is written as an empty array, so the object always has both keys.
        jsonWriter.field("redundantInsights");
        jsonWriter.openArray();
        for (RedundantInsights redInsight : redInsightList) {
            jsonWriter.openObject();

            jsonWriter.field("modelingField", redInsight.getModelingField());

            List<String> strongRelFields = redInsight.getStrongRelFields();
            jsonWriter.field("strongRelFields");
            jsonWriter.openArray();
            if (strongRelFields != null) {
                for (String field : strongRelFields) {
                    jsonWriter.value(field);
                }
            }
            jsonWriter.closeArray();

            List<String> highCorFields = redInsight.getHighCorFields();
            jsonWriter.field("highCorFields");
            jsonWriter.openArray();
            if (highCorFields != null) {
                for (String field : highCorFields) {
                    jsonWriter.value(field);
                }
            }
            jsonWriter.closeArray();

            jsonWriter.closeObject();
        }
    }
}
