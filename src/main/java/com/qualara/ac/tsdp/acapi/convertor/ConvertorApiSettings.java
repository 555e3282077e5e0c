/*
 * Turns step parameters into an inclusive index range over the time series loaded from the input
 * container, and checks that range against the observed data. `parseAndValidateParams` must be
 * called before any getter, and it must set the convertor fields before the helpers run, because
 * the helpers read `convertorSettings` and `cyclicEncoder`. For the TIME api type it maps user
 * times to indices, searching for the nearest existing point when a time is not one. For NEWEST it
 * offsets indices from the last observation. It then optionally extends the end of the range and
 * rejects ranges that start before index 0 or end more than the allowed number of points past the
 * last observation.
 */
package com.qualara.ac.tsdp.acapi.convertor;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Validate Parameter
 */
public class ConvertorApiSettings {

    /**
     * Its `getNumOfPoints` fixes the last observed index at count minus one, and every bound check
     * below is measured from that index.
     */
    protected DateTimeConvertor dateTimeConvertor;

    protected ConvertorSettings convertorSettings;

    protected CyclicsEncoder cyclicEncoder;

    protected boolean expandEndTime = false;
    protected int numOfExpandedTimes = 1;
    /**
     * Both bounds are inclusive and zero-based; `endIndex` may pass the last observed index to
     * reach future points.
     */
    protected int startIndex;
    protected int endIndex;

    /**
     * Parse and validate parameters
     * @param params step parameters
     * @param inputContainer input container
     */
    public void parseAndValidateParams(Parameters params, ContainerChannel inputContainer){

        // Load convertor from input container
        dateTimeConvertor = ConvertorHelper.createConvertor(inputContainer);
        convertorSettings = dateTimeConvertor.getConvertorSettings();

        cyclicEncoder = new CyclicsEncoder(convertorSettings.getCyclicRangeList());

        // ------------------- Start: Validate parameters ---------------------
        ParamParser parser = ParamParser.getParser(params);

        // `Enum.valueOf` throws `IllegalArgumentException` for any name that is not an `ApiType`
        // constant.
        ApiType apiType = ApiType.valueOf(parser.getString("apiType")); // Validate apiType in expected params.
        int maxNumOfFutureTimes = parser.getInt("maxNumOfFutureTimes");
        expandEndTime = parser.getBool("expandEndTime");
        // This count is read regardless of the flag, but it is applied only when `expandEndTime`
        // is true.
        numOfExpandedTimes = parser.getInt("numOfExpandedTimes");


        switch (apiType) {
            case TIME:
                Long userStartTime = getStartOrEndTime(parser, true);
                if (userStartTime == null) {
                    throw new ACException(Messages.START_TIME_REQUIRED);
                }
                Long userEndTime = getStartOrEndTime(parser, false);
                if (userEndTime == null) {
                    throw new ACException(Messages.END_TIME_REQUIRED);
                }

                // Check startTIME and endTIME
                if (userStartTime > userEndTime) {
                    throw new ACException(Messages.INCORRECT_START_END_TIMES);
                }
                // Convert userStartTime and userEndTime to startTime and endTime
                startIndex  = dateTimeConvertor.mapTime2Index(userStartTime);
                // `mapTime2Index` gives -1 when the time is not a series point; the start then
                // moves forward toward the end time. If no point lies in between, it stays -1 and
                // the start check below rejects it.
                if (startIndex == -1) {
                    startIndex = findIndexOfNearestTime(userStartTime, userEndTime, true);
                }

                endIndex  = dateTimeConvertor.mapTime2Index(userEndTime);
                // The end moves backward toward the start time to the nearest existing point.
                if (endIndex == -1) {
                    endIndex = findIndexOfNearestTime(userEndTime, userStartTime, false);
                }
                break;
            case NEWEST:
                int startTimePoints = parser.getInt("startIndex");
                int endTimePoints = parser.getInt("endIndex");

                if (startTimePoints > endTimePoints) {
                    throw new ACException(Messages.INCORRECT_START_END_TIMES);
                }

                // NEWEST parameters are offsets from the last observation. With 50 points,
                // startIndex -4 and endIndex 2 give indices 45 to 51.
                startIndex = dateTimeConvertor.getNumOfPoints() - 1 + startTimePoints;
                endIndex = dateTimeConvertor.getNumOfPoints() - 1 + endTimePoints;

                break;
            default:
                break;
        }

        // Check startIndex
        if (startIndex < 0) {
            // This rejects NEWEST offsets that reach before the first point and TIME starts that
            // could not be resolved.
            throw new ACException(Messages.START_TIME_BEFORE_FIRST_OBSERVATION);
        }

        // Expand endIndex
        if (expandEndTime) {
            // Expansion happens after the start check but before the future limit, so the extended
            // end must also stay within that limit.
            endIndex = endIndex + numOfExpandedTimes;
        }

        // Check endTime
        if (endIndex > dateTimeConvertor.getNumOfPoints() - 1 + maxNumOfFutureTimes) {
            // With 50 points and maxNumOfFutureTimes 100, the highest accepted endIndex is 49 +
            // 100 = 149.
            throw new ACException(Messages.END_TIME_FAR_AFTER_OBSERVATION);
        }

    }

    public boolean isExpandEndTime() {
        return expandEndTime;
    }

    public int getNumOfExpandedTimes() {
        return numOfExpandedTimes;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public DateTimeConvertor getDateTimeConvertor() {
        return dateTimeConvertor;
    }

    public ConvertorSettings getConvertorSettings() {
        return convertorSettings;
    }

    /**
     * The parameter name depends on start versus end and on whether the interval is standard. Null
     * is returned when the parameter is absent or is an empty list, and the TIME branch turns that
     * into a "required" error. A non-standard list must have one entry per cyclic period left
     * after aggregation: with 3 periods and aggregation level 1 it needs 2 entries. The list is
     * then encoded to a single value, and a missing encoding is rejected.
     */
    private Long getStartOrEndTime(ParamParser parser, boolean isStartTime) {
        Long result = null;
        String timeParamName = null;

        if (isStartTime) {
            if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
                timeParamName = "stdStartTime";
            } else {
                timeParamName = "nonStdStartTime";
            }
        } else {
            if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
                timeParamName = "stdEndTime";
            } else {
                timeParamName = "nonStdEndTime";
            }
        }

        if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
            if (parser.hasParam(timeParamName)) {
                result = parser.getLong(timeParamName);
            }
        } else {    // None-standard time is provided by a list, e.g. [2017, 1, 3], means 2017 Jan. 3rd.
            if (parser.hasParam(timeParamName)) {
                List<Integer> startList = parser.getIntList(timeParamName);
                if (startList == null || startList.isEmpty()) {
                    // Do nothing
                } else {
                    int totalCycs = convertorSettings.getCyclicRangeList().size();
                    int remainedCycs = totalCycs - convertorSettings.getAggreLevel();

                    if (startList.size() != remainedCycs) {
                        throw new ACException("Wrong format of none standard time", Messages.WRONG_SIZE_Of_CYCLIC_PERIOD);
                    } else {
                        double dVal = cyclicEncoder.encode(toDoubleArray(startList));
                        if (MissingValue.isMissing(dVal)) {
                            throw new ACException(Messages.INVALID_CYCLIC_TIME);
                        }
                        result = (long)dVal;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills every cyclic period in order. Periods beyond the given list take their range minimum,
     * so with 3 ranges and a 2-entry list the third value is that range's `getMin()`.
     */
    private double[] toDoubleArray(List<Integer> intList) {
        int totalCycs = convertorSettings.getCyclicRangeList().size();
        int remainedCycs = intList.size();

        double[] result = new double[totalCycs];

        for (int i = 0; i < totalCycs; i++) {
            if (i < remainedCycs) {
                result[i] = (double)intList.get(i);
            } else {
                result[i] = ((CyclicValidRange) convertorSettings.getCyclicRangeList().get(i)).getMin();
            }
        }

        return result;
    }

    /**
     * Steps from `time` toward `referTime` until a time maps to an index. The step is one day,
     * hour or minute in seconds for those intervals, and 1 for SECOND and any other interval. For
     * a DAY interval it tries t+86400, t+172800 and so on. It returns -1 if `time` reaches or
     * passes `referTime` without a match.
     */
    private int findIndexOfNearestTime(Long time, Long referTime, boolean isForward) {
        Long deltaTime = 1L;
        int index = -1;

        TimeInterval interval = convertorSettings.getTimeInterval();
        if (interval.equals(TimeInterval.DAY) ||
            interval.equals(TimeInterval.HOUR) ||
            interval.equals(TimeInterval.MINUTE) ||
            interval.equals(TimeInterval.SECOND)) {
            switch(interval){
                case DAY:
                    deltaTime = 24L * 60L * 60L;
                    break;
                case HOUR:
                    deltaTime = 60L * 60L;
                    break;
                case MINUTE:
                    deltaTime = 60L;
                    break;
                default: // SECOND
                    break;
            }
        }

        if (isForward) {
            while (index == -1 && time < referTime) {
                time += deltaTime;
                index = dateTimeConvertor.mapTime2Index(time);
            }
        } else {
            while (index == -1 && time > referTime) {
                time -= deltaTime;
                index = dateTimeConvertor.mapTime2Index(time);
            }
        }
        return index;
    }
}
