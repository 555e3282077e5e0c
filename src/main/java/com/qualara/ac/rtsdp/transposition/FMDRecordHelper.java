/*
 * Turns a block of a series into one flat record per time point. Each record holds the dimension
 * values, then an optional time value, an optional derived time string, one real value per metric
 * and an optional future flag. The absolute time index is the block's offset plus the point's
 * position, and the settings' date-time convertor maps that index to a time. The settings decide
 * which optional fields appear.
 */
package com.qualara.ac.rtsdp.transposition;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the flat records RTSDP gives, in the layout of RTSDPUtils.createOutputDataModel: one
 * record a time point of a block.
 */
public class FMDRecordHelper {

    private final RTSDPSettings settings;
    private final DateTimeConvertor convertor;

    public FMDRecordHelper(RTSDPSettings settings, VarList varList) {
        this.settings = settings;
        this.convertor = settings.getDateTimeConvertor();
    }

    /**
     * @param index the time point within the block
     */
    public Record getFMDRecord(CRBRecords records, int index) {
        final List<DataVal> values = new ArrayList<DataVal>();
        if (records.getDimValues() != null) {
            values.addAll(records.getDimValues());
        }
        // Example: a block with offset 100 asked for index 3 describes time index 103.
        int timeIndex = records.getTimeIndexOffset() + index;
        double time = convertor.mapIndex2Time(timeIndex);
        if (settings.getDateTimeFieldName() != null) {
            values.add(timeVal(time));
        }
        if (settings.isDeriveTimeField()) {
            List<String> derived = settings.getDerivedTimeVarList();
            // The precomputed derived string is used when the list covers this time index; past
            // its end, the string is computed from the time itself.
            values.add(new StringVal(timeIndex < derived.size() ? derived.get(timeIndex)
                    : RTSDPUtils.deriveTimeField(convertor.getConvertorSettings(), time)));
        }
        for (int m = 0; m < settings.getNumOfMetrics(); m++) {
            ListVal list = records.getMetricValuesMap().get(m);
            // A metric with no list, a list shorter than the index, or a null element all give a
            // null real. Example: a metric holding 3 values yields null at index 5, so shorter
            // metrics are padded up to getNumOfTimes.
            DataVal val = list == null || index >= list.size() ? null : list.getElement(index);
            values.add(val == null || val.isNull() ? RealVal.makeNull()
                    : new RealVal(((Number) val.getUnderlyingValue()).doubleValue()));
        }
        if (settings.isExportFutureFlag()) {
            // A point exactly at the forecast begin time counts as future (1).
            values.add(new IntVal(time >= settings.getForecastBeginTime() ? 1 : 0));
        }
        // The record is a view over the values list, so asking for a position beyond the field
        // count throws IndexOutOfBoundsException.
        return new Record() {
            @Override
            public DataVal getField(int pos) {
                return values.get(pos);
            }

            @Override
            public int getNumFields() {
                return values.size();
            }
        };
    }

    private DataVal timeVal(double time) {
        switch (settings.getDateTimeStorage()) {
            case Date: return new DateVal(time);
            case Time: return new TimeVal(time);
            case Timestamp: return new TimestampVal(time);
            // Any storage other than Date, Time or Timestamp truncates the time to a whole number.
            // Example: 12.7 becomes 12.
            default: return new IntVal((long) time);
        }
    }
}
