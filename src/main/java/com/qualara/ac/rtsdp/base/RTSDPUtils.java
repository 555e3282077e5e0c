package com.qualara.ac.rtsdp.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of RTSDP.
 */
public class RTSDPUtils
{
    /** the fields of a map output record after its dimension values */
    public static final String TIME_INDEX_OFFSET_FIELD = "timeIndexOffset";
    public static final String CRB_RECORDS_FIELD = "crbRecords";
    /** the fields RTSDP adds to the records it gives */
    public static final String DERIVED_TIME_FIELD = "DerivedTime";
    public static final String FUTURE_FLAG_FIELD = "FutureFlag";

    /**
     * Reads the TSDP output of the first container of the channel.
     *
     * @return the forecast begin time, the time after the last time point of the TSDP output, and
     *         the TSDPOutput.json object
     */
    public static Tuple2<Double, JSONObject> createContainer(ContainerChannel inputContainer)
    {
        if (inputContainer == null) {
            return null;
        }
        JSONObject json = ConvertorHelper.readTSDPOutput(inputContainer);
        List<Double> times = new JsonParser(json).getJsonParser("output").getDoubleList("timeVariable");
        double begin = ConvertorHelper.createConvertor(new JsonParser(json)).mapIndex2Time(times.size());
        return new Tuple2<Double, JSONObject>(begin, json);
    }

    /**
     * The map output is grouped and sorted by the dimension values and the time offset, so a
     * reducer gets the blocks of all metrics of a series part together.
     */
    public static Set<com.qualara.utilities.functional.Tuple2<String, SortSpec.Direction>> createMapSortFields(
                    RTSDPSettings settings, VarList varList)
    {
        Set<com.qualara.utilities.functional.Tuple2<String, SortSpec.Direction>> result =
                        new LinkedHashSet<com.qualara.utilities.functional.Tuple2<String, SortSpec.Direction>>();
        for (Integer index : settings.getDimFieldIndexList()) {
            result.add(new com.qualara.utilities.functional.Tuple2<String, SortSpec.Direction>(
                            varList.getVar(index).getName(), SortSpec.Direction.ASC));
        }
        result.add(new com.qualara.utilities.functional.Tuple2<String, SortSpec.Direction>(
                        TIME_INDEX_OFFSET_FIELD, SortSpec.Direction.ASC));
        return result;
    }

    /**
     * @return the data model of the map output: the dimension fields, the time offset and the block
     */
    public static DataModel createMapOutputDataModel(RTSDPSettings settings, VarList varList)
    {
        List<Field> fields = dimFields(settings, varList);
        fields.add(new Field(TIME_INDEX_OFFSET_FIELD, Measure.CONTINUOUS, Storage.INT, Role.NONE));
        fields.add(new Field(CRB_RECORDS_FIELD, null, Storage.UNKNOWN, Role.NONE));
        return new DataModel.Builder().setFields(new Fields(fields.toArray(new Field[fields.size()]))).build();
    }

    /**
     * @return the data model of the records RTSDP gives, one a time point of a series: the
     *         dimension fields, the time, the derived time, one field a metric, the future flag
     */
    public static DataModel createOutputDataModel(RTSDPSettings settings, VarList varList)
    {
        List<Field> fields = dimFields(settings, varList);
        if (settings.getDateTimeFieldName() != null) {
            fields.add(new Field(settings.getDateTimeFieldName(), Measure.CONTINUOUS,
                            storage(settings), Role.INPUT));
        }
        if (settings.isDeriveTimeField()) {
            fields.add(new Field(DERIVED_TIME_FIELD, Measure.NOMINAL, Storage.STRING, Role.INPUT));
        }
        for (String name : metricNames(settings, varList)) {
            fields.add(new Field(name, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
        }
        if (settings.isExportFutureFlag()) {
            fields.add(new Field(FUTURE_FLAG_FIELD, Measure.FLAG, Storage.INT, Role.NONE));
        }
        return new DataModel.Builder().setFields(new Fields(fields.toArray(new Field[fields.size()]))).build();
    }

    /**
     * @return the names of the metric fields, the categories of the metric field in order
     */
    public static List<String> metricNames(RTSDPSettings settings, VarList varList)
    {
        VarList inputs = settings.getTsdpInputVarList();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < settings.getNumOfMetrics(); i++) {
            DataVal val = varList.getVar(settings.getMetricFieldIndex()).getEncoder().decode(i);
            // encoded series ids stand for the TSDP input fields in order
            names.add(settings.isSeriesIDEncoded() && inputs != null && i < inputs.size()
                            ? inputs.getVar(i).getName() : val.toString());
        }
        return names;
    }

    private static List<Field> dimFields(RTSDPSettings settings, VarList varList)
    {
        List<Field> fields = new ArrayList<Field>();
        for (Integer index : settings.getDimFieldIndexList()) {
            fields.add(VarListHelper.createField(varList.getVar(index)));
        }
        return fields;
    }

    private static Storage storage(RTSDPSettings settings)
    {
        switch (settings.getDateTimeStorage()) {
            case Date: return Storage.DATE;
            case Time: return Storage.TIME;
            case Timestamp: return Storage.TIMESTAMP;
            default: return Storage.INT;
        }
    }

    /**
     * @param times the times of the points, in seconds
     * @return the time of each point in the words of the interval, e.g. "2020-03" for months
     */
    public static List<String> deriveTimeFields(ConvertorSettings settings, List<Double> times)
    {
        List<String> result = new ArrayList<String>(times.size());
        for (Double time : times) {
            result.add(deriveTimeField(settings, time));
        }
        return result;
    }

    public static String deriveTimeField(ConvertorSettings settings, double time)
    {
        LocalDateTime t = LocalDateTime.ofEpochSecond((long) time, 0, ZoneOffset.UTC);
        switch (settings.getTimeInterval()) {
            case YEAR: return String.format("%04d", t.getYear());
            case QUARTER: return String.format("%04d Q%d", t.getYear(), (t.getMonthValue() - 1) / 3 + 1);
            case MONTH: return String.format("%04d-%02d", t.getYear(), t.getMonthValue());
            case WEEK:
            case DAY: return t.toLocalDate().toString();
            case HOUR:
            case MINUTE: return String.format("%s %02d:%02d", t.toLocalDate(), t.getHour(), t.getMinute());
            default: return String.format("%s %02d:%02d:%02d", t.toLocalDate(), t.getHour(), t.getMinute(),
                            t.getSecond());
        }
    }

    /**
     * @return whether both lists hold equal values, in order; two null lists are equal
     */
    public static boolean dimEquals(List<DataVal> dims1, List<DataVal> dims2)
    {
        return dims1 == null ? dims2 == null : dims1.equals(dims2);
    }
}
