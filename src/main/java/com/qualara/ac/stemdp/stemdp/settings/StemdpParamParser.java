/*
 * Reads an analysis job's settings from one Parameters tree and returns them as typed values. The
 * constructor reads the bundle type first, then checks the point-occurrence, regular and layout
 * structures, throwing ACException when a structure that the bundle type requires is missing. Each
 * getter for a field inside one of those structures calls the matching private check again, so the
 * structure is re-read from parameters and its cached field overwritten on every call. Top-level
 * settings are read straight from parameters, and most fall back to a fixed value (null, 0, -1,
 * false, true, an empty list or a fixed enum constant) when the parameter is absent.
 */
package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the Parameters it was built with: both it and paraParser are assigned only in the
 * constructor, so every getter reads the same tree.
 */
public class StemdpParamParser {
    /**
     * Used only for the job name, the bundle type and the regular-bundle layout flag; all other
     * settings go through parameters directly.
     */
    private ParamParser paraParser;
    private Parameters parameters;
    /**
     * Compared with equals against DataBundleType constant names, so only an exact, case-sensitive
     * match counts as that bundle type.
     */
    private String dataBundleType;

    /**
     * Each of these three fields holds whatever its private check read last; the checks run again
     * on every getter call that needs the structure.
     */
    private StructParamValue regularData;
    private StructParamValue layoutData;
    /**
     * May hold null when the bundle type is not POINT_OCCURRENCE and no pointOccData parameter was
     * given.
     */
    private StructParamValue pointOccrData;
    
    public StemdpParamParser(Parameters parameters) {
        this.parameters = parameters;
        this.paraParser = ParamParser.getParser(parameters);
        // Must be set before the three checks below, because the point-occurrence and layout
        // checks compare against it.
        this.dataBundleType = paraParser.getString("dataBundleType");
        
        // Called only to validate, and their results are ignored here. Point-occurrence data is
        // checked first, so its error is raised before a missing regular or layout structure is
        // reported.
        getPointOccData();
        getRegularData();
        getLayoutData();
    }

    public String getJobName() {
        return paraParser.getString("jobName");
    }

    public String getDataBundleType() {
        return dataBundleType;
    }
    /**
     * Reads the bundle type through paraParser again instead of using the cached field; the answer
     * matches getDataBundleType as long as the parameters are unchanged.
     */
    public boolean isRegularDataBundle() {
        return (paraParser.getString("dataBundleType").equals(DataBundleType.REGULAR.name()));
    }
    /**
     * Consulted by getLayoutData to decide whether a non-point-occurrence bundle needs layout
     * data.
     */
    public boolean getRegHasLayoutData() {
        return this.paraParser.getBool("hasLayoutForRegDataBundle").booleanValue();
    }
    
    /**
     * A missing point-occurrence structure is an error only for POINT_OCCURRENCE bundles; for any
     * other type, null is stored and returned.
     */
    private StructParamValue getPointOccData() {
        Parameter param = parameters.getParameter("pointOccData");
        // An absent parameter and a parameter whose value is null both end up as null.
        this.pointOccrData = param == null ? null : (StructParamValue) param.getValue();
        if (this.dataBundleType.equals(DataBundleType.POINT_OCCURRENCE.name())
            && this.pointOccrData == null) {
            throw new ACException(Messages.SETTING_NO_POINT_OCC_DATA);
        }
        return this.pointOccrData;        
    }
    /**
     * The regular structure is required for every bundle type; a null value raises
     * SETTING_NO_REGULAR_DATA.
     */
    private StructParamValue getRegularData() {
        this.regularData = (StructParamValue) parameters.getParameter("regularData").getValue();
        if (this.regularData == null) {
            throw new ACException(Messages.SETTING_NO_REGULAR_DATA);
        }
        return regularData;
    }
    /**
     * If layout data is present it is returned. If it is absent, a POINT_OCCURRENCE bundle always
     * fails, and any other type fails only when hasLayoutForRegDataBundle is true. For example, a
     * REGULAR bundle with that flag false and no layoutData parameter gets null.
     */
    private StructParamValue getLayoutData() {
        Parameter param = parameters.getParameter("layoutData");
        this.layoutData = param == null ? null : (StructParamValue) param.getValue();
        if (this.layoutData == null) {
            if (this.dataBundleType.equals(DataBundleType.POINT_OCCURRENCE.name())) {
                throw new ACException(Messages.SETTING_NO_SPATIAL_DATA);
            } else { // regular data
                if (this.getRegHasLayoutData()) {
                    throw new ACException(Messages.SETTING_NO_SPATIAL_DATA);
                }
            }
            
        }
        return this.layoutData;
    }
    
    /**
     * Each raw entry is turned into text with toString, and only empty names are dropped; order
     * and duplicates are kept. For example, ["a", "", "a"] gives [a, a]. An absent entry or a null
     * list gives an empty list, never null.
     */
    public List<String> getRegularCycFieldList() {
        StructParamValue regularData = this.getRegularData();
        List<String> cycFieldList = new LinkedList<String>();
        Parameter par = regularData.get("cyclicFieldList");
        if (par != null) {
            ListParamValue listValue = (ListParamValue) par.getValue();
            if (listValue != null) {
                for (Object obj : listValue.getRawValue()) {
                    String name = obj.toString();
                    if (!name.isEmpty()) {
                        cycFieldList.add(name);
                    }
                }
            }
        }
        return cycFieldList;
    }
    /**
     * Assumes point-occurrence data is present, which the constructor guarantees only for
     * POINT_OCCURRENCE bundles. Returns null when dataStream is absent or its value is null.
     */
    public String getPointOccDataStreamName() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter par = pointOccData.get("dataStream");
        StringParamValue stringValue = null;
        if (par != null) {
            stringValue = (StringParamValue) par.getValue();
            if (stringValue != null) {
                return stringValue.getValue();
            }
        }
        return null;
    }
    /**
     * Filters the same way as getRegularCycFieldList, but reads from the point-occurrence
     * structure.
     */
    public List<String> getPointOccCycFieldList() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter par = pointOccData.get("cyclicFieldList");
        List<String> cycFieldList = new LinkedList<String>();
        if (par != null) {
            ListParamValue listValue = (ListParamValue) par.getValue();
            if (listValue != null) {
                for (Object obj : listValue.getRawValue()) {
                    String name = obj.toString();
                    if (!name.isEmpty()) {
                        cycFieldList.add(name);
                    }
                }
            }
        }
        return cycFieldList;
    }

    /**
     * Returns null only when the entry is absent; a present entry is cast to StringParamValue and
     * its text returned.
     */
    public String getPointOccCoordinatesFieldName() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter param =
            pointOccData.get("coordinatesField");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    public String getPointOccDataTimeFieldName() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter param =
            pointOccData.get("timeField");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    
    public String getPointOccFrequencyFieldName() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter param = pointOccData.get("frequencyWeightField");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    public String getLayoutDataStreamName() {
        StructParamValue layoutData = this.getLayoutData();
        Parameter param = layoutData.get("dataStream");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }

    /**
     * Returns -1 when bandWidth is absent; otherwise the real value is converted to double.
     */
    public double getPointOccBandWidth() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter param = pointOccData.get("bandWidth");
        if (param == null) { return -1d; }
        return ((RealParamValue) param.getValue()).getValue().doubleValue();
    }

    /**
     * Returns -1 when bandWidthPercent is absent, the same as getPointOccBandWidth.
     */
    public double getPointOccBandWidthPercent() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter param = pointOccData.get("bandWidthPercent");
        if (param == null) { return -1d; }
        return ((RealParamValue) param.getValue()).getValue().doubleValue();
    }

    /**
     * The stored text is converted by BandWidthUnit.getEnum; null is returned only when the entry
     * is absent.
     */
    public BandWidthUnit getPointOccBandWidthUnit() {
        StructParamValue pointOccData = this.getPointOccData();
        Parameter param = pointOccData.get("bandWidthUnit");
        if (param == null) { return null; }
        return BandWidthUnit.getEnum(((StringParamValue) param.getValue()).getValue());
    }
    
    /**
     * Layout getters run the layout check, so they can return a value only when layout data
     * exists.
     */
    public String getLayoutPolygonName() {
        StructParamValue layoutData = this.getLayoutData();
        Parameter param = layoutData.get("polygonField");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    
    /**
     * Unlike the cyclic-field lists, each raw element is cast straight to String, and it is kept
     * only if StemdpUtils.isValidString accepts it. An absent geoKeyList gives an empty list.
     */
    public List<String> getLayoutGeoKeyList() {
        StructParamValue layoutData = this.getLayoutData();
        List<String> keys = new LinkedList<String>();
        Parameter param = layoutData.get("geoKeyList");
        if (param != null) {
            ListParamValue listValue = (ListParamValue) param.getValue();
            for (Object obj : listValue.getRawValue()) {
                String key = (String) obj;
                if (StemdpUtils.isValidString(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }
    
    /**
     * Null when the layout structure has no areaField entry.
     */
    public String getLayoutAreaFieldName() {
        StructParamValue layoutData = this.getLayoutData();
        Parameter param = layoutData.get("areaField");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    /**
     * Reads the entry named exportedGeoID; null when absent.
     */
    public String getLayoutGeoIdFieldName() {
        StructParamValue layoutData = this.getLayoutData();
        Parameter param = layoutData.get("exportedGeoID");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    public String getLayoutCentroidFieldName() {
        StructParamValue layoutData = this.getLayoutData();
        Parameter param = layoutData.get("centroidField");
        if (param == null) { return null; }
        return ((StringParamValue) param.getValue()).getValue();
    }
    
    /**
     * Works like getRegularInputFieldNameList but takes raw values with toString instead of
     * casting each element to StringParamValue. Empty names are dropped; an absent entry gives an
     * empty list.
     */
    public List<String> getRegularInputFields() {
        StructParamValue regularData = this.getRegularData();
        List<String> inputFields = new LinkedList<String>();
        Parameter param = regularData.get("inputFieldList");
        if (param != null) {
            ListParamValue listValue = (ListParamValue) param.getValue();
            for (Object obj : listValue.getRawValue()) {
                String name = obj.toString();
                if (!name.isEmpty()) {
                    inputFields.add(name);
                }
            }
        }
        return inputFields;
    }
    /**
     * Reads areaField from the regular structure, not from the layout one that
     * getLayoutAreaFieldName uses.
     */
    public String getRegularAreaFieldName() {
        StructParamValue regularData = this.getRegularData();
        Parameter param = regularData.get("areaField");
        if (param == null) { return null; }
       
        return ((StringParamValue) param.getValue()).getValue();
    }
    public String getRegularTargetFieldName() {
        StructParamValue regularData = this.getRegularData();
        Parameter target = regularData.get("targetField");
        if (target == null) { return null; }
        return ((StringParamValue) target.getValue()).getValue();
    }
    /**
     * Null when the regular structure has no dataStream entry.
     */
    public String getRegularDataStreamName() {
        StructParamValue regularData = this.getRegularData();
        Parameter param = regularData.get("dataStream");
        if (param != null) {
            return ((StringParamValue) param.getValue()).getValue();
        }
        return null;
    }
    /**
     * Elements must be StringParamValue, and each name is kept only if StemdpUtils.isValidString
     * accepts it. An absent entry or a null list gives an empty list.
     */
    public List<String> getLayoutRegionNameList() {
        StructParamValue layoutData = this.getLayoutData();
        List<String> nameList = new LinkedList<String>();
        Parameter param = layoutData.get("regionNames");
        if (param != null) {
            // Looks regionNames up in layoutData again rather than using param; both refer to the
            // same entry.
            ListParamValue inputValue = (ListParamValue) layoutData.get("regionNames").getValue();
            if (inputValue != null) {
                Iterator<ParamValue> inputIter = inputValue.iterator();
                while (inputIter.hasNext()) {
                    String name = ((StringParamValue) inputIter.next()).getValue();
                    if (StemdpUtils.isValidString(name)) {
                        nameList.add(name);
                    }
                }
            }
        }
        return nameList;
    }
    public String getRegularDataTimeFieldName() {
        StructParamValue regularData = this.getRegularData();
        Parameter param = regularData.get("timeField");
        if (param == null) { return null;}
        return ((StringParamValue) param.getValue()).getValue();
    }
    /**
     * Same filtering as getLayoutRegionNameList, but reads geoKeyList from the regular structure.
     */
    public List<String> getRegularGeoKeyNameList() {
        StructParamValue regularData = this.getRegularData();
        List<String> nameList = new LinkedList<String>();
        Parameter param = regularData.get("geoKeyList");
        if (param != null) {
            ListParamValue inputValue = (ListParamValue) param.getValue();
            if (inputValue != null) {
                Iterator<ParamValue> inputIter = inputValue.iterator();
                while (inputIter.hasNext()) {
                    String name = ((StringParamValue) inputIter.next()).getValue();
                    if (StemdpUtils.isValidString(name)) {
                        nameList.add(name);
                    }
                }
            }
        }
        return nameList;      
    }

    /**
     * Returns null, not an empty list, when coordinatesFieldList is absent, but an empty list when
     * the entry has a null value or holds only empty names. For example, no entry gives null,
     * while ["", ""] gives [].
     */
    public List<String> getRegularCoordinatesNameList() {
        StructParamValue regularData = this.getRegularData();
        List<String> nameList = new LinkedList<String>();
        Parameter coordinatesParam = regularData.get("coordinatesFieldList");
        if (coordinatesParam == null) { return null;}
        ListParamValue inputValue = (ListParamValue) coordinatesParam.getValue();
            if (inputValue != null) {
                Iterator<ParamValue> inputIter = inputValue.iterator();
                while (inputIter.hasNext()) {
                    String name = ((StringParamValue) inputIter.next()).getValue();
                    if (!name.isEmpty()) {
                        nameList.add(name);
                    }
                }
            }
        return nameList;        
    }
    
    /**
     * Each element must be a StringParamValue; empty names are dropped and order is kept.
     */
    public List<String> getRegularInputFieldNameList() {
        StructParamValue regularData = this.getRegularData();
        List<String> nameList = new LinkedList<String>();
        Parameter param = regularData.get("inputFieldList");
        if (param != null) {
            ListParamValue inputValue = (ListParamValue) param.getValue();
            if (inputValue != null) {
                Iterator<ParamValue> inputIter = inputValue.iterator();
                while (inputIter.hasNext()) {
                    String name = ((StringParamValue) inputIter.next()).getValue();
                    if (!name.isEmpty()) {
                        nameList.add(name);
                    }
                }
            }
        }
        return nameList;      
    }
    /**
     * Null only when intensityMeasure is absent; a present entry is cast to StringParamValue.
     */
    public String getPointOccIntensityMeasure() {
        StructParamValue pointData = this.getPointOccData();
        Parameter par = pointData.get("intensityMeasure");
        if (par != null) {
            StringParamValue intensityMeasure = (StringParamValue) par.getValue();
            return intensityMeasure.getValue();
        }
        return null;
    }
    /**
     * The newFields structure is optional: an absent parameter, a null struct or an absent
     * timeIndexField all give null.
     */
    public String getNewTimeIndexFieldName() {
       Parameter param = parameters.getParameter("newFields");
       if (param == null) { return null;}
       StructParamValue newFields = (StructParamValue) param.getValue();
       if (newFields == null) { return null;}
       Parameter par =
           newFields.get("timeIndexField");
       if (par == null) { return null;}
       return ((StringParamValue) par.getValue()).getValue();
    }
    /**
     * Returns null when newFields is absent or null, but an empty list when the coordinates list
     * is null or holds only empty names.
     */
    public List<String> getNewCoordinatesFieldName() {
        List<String> nameList = new LinkedList<String>();
        Parameter param = parameters.getParameter("newFields");
        if (param == null) { return null;}
        StructParamValue newFields = (StructParamValue) param.getValue();
        if (newFields == null) { return null;}
        ListParamValue Coordinates =
            (ListParamValue) newFields.get("coordinatesFieldList").getValue();
        if (Coordinates != null) {
            Iterator<ParamValue> inputIter = Coordinates.iterator();
            while (inputIter.hasNext()) {
                String name = ((StringParamValue) inputIter.next()).getValue();
                if (!name.isEmpty()) {
                    nameList.add(name);
                }
            }
        }
        return nameList;     
     }    
    
    /**
     * Same null cascade as getNewTimeIndexFieldName, applied to areaField.
     */
    public String getNewAreaFieldName() {
       Parameter param = parameters.getParameter("newFields");
       if (param == null) { return null;}
       StructParamValue newFields = (StructParamValue) param.getValue();
       if (newFields == null) { return null;}
       Parameter par =
           newFields.get("areaField");
       if (par == null) { return null;}
       return ((StringParamValue) par.getValue()).getValue();
    }
    
    /**
     * Same null cascade as getNewTimeIndexFieldName, applied to targetField.
     */
    public String getNewTargetFieldName() {
       Parameter param = parameters.getParameter("newFields");
       if (param == null) { return null;}
       StructParamValue newFields = (StructParamValue) param.getValue();
       if (newFields == null) { return null;}
       Parameter par =
           newFields.get("targetField");
       if (par == null) { return null;}
       return ((StringParamValue) par.getValue()).getValue();
    }
    
    
    /**
     * Defaults to true, so range checking is on unless the parameter is given as false.
     */
    public boolean isCheckInputFieldsRange() {
        Parameter param = parameters.getParameter("checkInputFieldsRange");
        if (param == null) { return true;}
        return ((BoolParamValue) param.getValue()).getValue();
    }
    /**
     * Returns 0 when timeIncrement is absent.
     */
    public int getTimeIncrement() {
        Parameter param = parameters.getParameter("timeIncrement");
        if (param == null) { return 0;}
        return ((IntParamValue) param.getValue()).getValue().intValue();
    }
    /**
     * A missing parameter and a value of TimeInterval.UNKNOWN both raise SETTING_NO_TIME_UNIT, so
     * a returned interval is never UNKNOWN.
     */
    public TimeInterval getDateTimeUnit() {
        Parameter param = parameters.getParameter("inputInterval");
        if (param == null) { throw new ACException(Messages.SETTING_NO_TIME_UNIT); }
        TimeInterval ret =  TimeInterval.valueOf(((StringParamValue) param.getValue()).getValue());
        if (ret.equals(TimeInterval.UNKNOWN)) {
            throw new ACException(Messages.SETTING_NO_TIME_UNIT);
        }
        return ret;
    }
    /**
     * Returns 0 when the parameter is absent.
     */
    public int getNumOfDaysPerWeek() {
        Parameter param = parameters.getParameter("numOfDaysPerWeek");
        if (param == null) { return 0;}
        return ((IntParamValue) param.getValue()).getValue().intValue();
    }
    /**
     * Returns 0 when the parameter is absent.
     */
    public int getNumOfValidPointsPerDay() {
        Parameter param = parameters.getParameter("numOfValidPointsPerDay");
        if (param == null) { return 0; }
        return ((IntParamValue) param.getValue()).getValue().intValue();
    }

    /**
     * Returns 0 when the parameter is absent.
     */
    public int getNumOfHoursPerDay() {
        Parameter param = parameters.getParameter("numOfHoursPerDay");
        if (param == null) { return 0; }
        return ((IntParamValue) param.getValue()).getValue().intValue();
    }
    
    /**
     * Returns 0 when the parameter is absent.
     */
    public int getStartHourOfDay() {
        Parameter param = parameters.getParameter("startHourOfDay");
        if (param == null) { return 0; }
        return ((IntParamValue) param.getValue()).getValue().intValue();
    }
    
    /**
     * Defaults to SUNDAY; a present value is converted by DayOfWeek.valueOf from its stored text.
     */
    public DayOfWeek getStartDayOfWeek() {
        Parameter param = parameters.getParameter("startDayOfWeek");
        if (param == null) { return DayOfWeek.SUNDAY; }
        return DayOfWeek.valueOf(((StringParamValue) param.getValue()).getValue());
    }

    /**
     * Keeps every element in its given order, with no filtering or de-duplication; each must be an
     * IntParamValue. An absent parameter or a null list gives an empty list.
     */
    public List<Long> getNonStdStartTime() {
        List<Long> retList = new LinkedList<Long>();
        Parameter param = parameters.getParameter("nonStdStartTime");
        if (param == null) { return retList; }
        ListParamValue nonStdStartTime = (ListParamValue) param.getValue();
        if (nonStdStartTime != null) {
            Iterator<ParamValue> inputIter = nonStdStartTime.iterator();
            while (inputIter.hasNext()) {
                Long startTime = ((IntParamValue) inputIter.next()).getValue();
                retList.add(startTime);
            }
        }
        return retList;
    }

    /**
     * Built the same way as getNonStdStartTime, from the nonStdEndTime parameter.
     */
    public List<Long> getNonStdEndTime() {
        List<Long> retList = new LinkedList<Long>();
        Parameter param = parameters.getParameter("nonStdEndTime");
        if (param == null) { return retList; }
        ListParamValue nonStdStartTime = (ListParamValue) param.getValue();
        if (nonStdStartTime != null) {
            Iterator<ParamValue> inputIter = nonStdStartTime.iterator();
            while (inputIter.hasNext()) {
                Long endTime = ((IntParamValue) inputIter.next()).getValue();
                retList.add(endTime);
            }
        }
        return retList;
    }

    /**
     * Built the same way as getNonStdStartTime, from cycPeriodList.
     */
    public List<Long> getCycPeriodList() {
        List<Long> retList = new LinkedList<Long>();
        Parameter param = parameters.getParameter("cycPeriodList");
        if (param == null) { return retList; }
        ListParamValue nonStdStartTime = (ListParamValue) param.getValue();
        if (nonStdStartTime != null) {
            Iterator<ParamValue> inputIter = nonStdStartTime.iterator();
            while (inputIter.hasNext()) {
                Long cycPeriod = ((IntParamValue) inputIter.next()).getValue();
                retList.add(cycPeriod);
            }
        }
        return retList;
    }

    /**
     * Built the same way as getNonStdStartTime, from cycOffsetList.
     */
    public List<Long> getCycOffsetList() {
        List<Long> retList = new LinkedList<Long>();
        Parameter param = parameters.getParameter("cycOffsetList");
        if (param == null) { return retList; }
        ListParamValue nonStdStartTime = (ListParamValue) param.getValue();
        if (nonStdStartTime != null) {
            Iterator<ParamValue> inputIter = nonStdStartTime.iterator();
            while (inputIter.hasNext()) {
                Long cycOffset = ((IntParamValue) inputIter.next()).getValue();
                retList.add(cycOffset);
            }
        }
        return retList;
    }
    
    /**
     * Returns 0 when actStartTime is absent; otherwise the IntParamValue raw value is returned as
     * a long.
     */
    public long getActualStartTime() {
        Parameter param = parameters.getParameter("actStartTime");
        if (param == null) { return 0; }
        return ((IntParamValue) param.getValue()).getRawValue();
    }
    /**
     * Returns 0 when actEndTime is absent, the same as getActualStartTime.
     */
    public long getActualEndTime() {
        Parameter param = parameters.getParameter("actEndTime");
        if (param == null) { return 0; }
        return ((IntParamValue) param.getValue()).getRawValue();
    }
    /**
     * Defaults to false when isHandleMissRecs is absent.
     */
    public boolean isHandleMissRecs() {
        Parameter param = parameters.getParameter("isHandleMissRecs");
        if (param == null) { return false; }
        return ((BoolParamValue) param.getValue()).getValue();
    }
    /**
     * Defaults to TWO_D; a present value is converted by CoordinateType.valueOf from its stored
     * text.
     */
    public CoordinateType getCoordinateType() {
        Parameter param = parameters.getParameter("coordinateType");
        if (param == null) { return CoordinateType.TWO_D; }
        return CoordinateType.valueOf(((StringParamValue) param.getValue()).getValue());
    }
    
}
