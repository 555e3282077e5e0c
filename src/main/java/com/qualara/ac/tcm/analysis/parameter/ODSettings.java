/*
 * Holds the outlier detection settings on top of the inherited analysis settings, including the
 * start and end time-point indexes and a threshold that defaults to 0.95. validate checks those
 * indexes against the inherited lag, T and time-point count. checkTimeRange replaces a missing
 * start or end time with the time at index lag or T.
 */
package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;

import java.util.Arrays;
import java.util.List;

/**
 * This class used to store all settings related to Outlier Detection.
 */
public class ODSettings extends AnalysisSettings{

    private List<List<String>> targetTimeSeries;
    protected int startTimePointIndex;
    protected int endTimePointIndex;
    protected double threshold = 0.95;
    private int maxTargetsNum;

    protected TimeSettings timeSettings;

    public List<List<String>> getTargetTimeSeries() {
        return targetTimeSeries;
    }
    public void setTargetTimeSeries(List<List<String>> targetTimeSeries) {
        this.targetTimeSeries = targetTimeSeries;
    }

    public  int getStartTimePointIndex() {
        return startTimePointIndex;
    }

    public void setStartTimePointIndex(int startTimePointIndex) {
        this.startTimePointIndex = startTimePointIndex;
    }

    public int getEndTimePointIndex() {
        return endTimePointIndex;
    }

    public void setEndTimePointIndex(int endTimePointIndex) {
        this.endTimePointIndex = endTimePointIndex;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public TimeSettings getTimeSettings() {
        return timeSettings;
    }

    public void setTimeSettings(TimeSettings timeSettings) {
        this.timeSettings = timeSettings;
    }

    public int getMaxTargetsNum() {
        return maxTargetsNum;
    }

    public void setMaxTargetsNum(int maxTargetsNum) {
        this.maxTargetsNum = maxTargetsNum;
    }

    @Override
    public void validate(){
        super.validate();
        // A valid range needs lag <= start < end <= T; with lag 2 and T 10, start 2 and end 10
        // pass, while start 1, end 11 or start equal to end fail.
        if(startTimePointIndex<lag || endTimePointIndex>t || startTimePointIndex>=endTimePointIndex)
            throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
        // The data must also hold at least end time points, so end 10 with 9 points fails.
        if(numOfTimePoints<endTimePointIndex)
            throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
    }

    public void checkTimeRange() {
        // Time settings must already be set, since the convertor is read from them.
        TimeSettings timeSettings = getTimeSettings();
        DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();
        if(timeSettings.isStdTime()){
            if(timeSettings.getStdStartTime() == null){
                // A missing bound gets its default index, and its time is derived from that index;
                // a bound that is given leaves the index unchanged here.
                setStartTimePointIndex(getLag());
                timeSettings.setStdStartTime((long) convertor.mapIndex2Time(getStartTimePointIndex()));
            }
            if(timeSettings.getStdEndTime() == null){
                setEndTimePointIndex(getT());
                timeSettings.setStdEndTime((long) convertor.mapIndex2Time(getEndTimePointIndex()));
            }
        }else{
            CyclicsEncoder cyclicEncoder = new CyclicsEncoder(convertor.getConvertorSettings().getCyclicRangeList());
            if(timeSettings.getNonStdStartTime() == null){
                setStartTimePointIndex(getLag());
                // Arrays.copyOf cuts or zero-pads the decoded cyclic values to the
                // getRemainedCyclics count; four decoded values with a count of two keep the first
                // two.
                timeSettings.setNonStdStartTime(Utility.toIntList(Arrays.copyOf(cyclicEncoder.decode(convertor.mapIndex2Time(getStartTimePointIndex())), convertor.getConvertorSettings().getRemainedCyclics())));
            }
            if(timeSettings.getNonStdEndTime() == null){
                setEndTimePointIndex(getT());
                timeSettings.setNonStdEndTime(Utility.toIntList(Arrays.copyOf(cyclicEncoder.decode(convertor.mapIndex2Time(getEndTimePointIndex())), convertor.getConvertorSettings().getRemainedCyclics())));
            }
        }
    }
}
