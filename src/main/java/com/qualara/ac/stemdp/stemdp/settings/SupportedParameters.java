/*
 * Builds, once when the class loads, the catalogue of parameters this component accepts, with
 * defaults and, where set, allowed string choices or numeric bounds. A static initializer fills
 * one shared ExpectParamGenerator through a chain of private builders, and getSupportedParameters
 * returns what that generator produces. The builders add flat string, boolean, long and int
 * settings plus nested struct parameters describing regular, point-occurrence and layout input,
 * the names of new output fields, and the temporal configuration.
 */
package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SupportedParameters {
	/**
	 * Shared by every caller of getSupportedParameters; it is only written during class
	 * initialization, by the static block below.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	
	
	static {
		// Runs on first use of the class, so the generator is fully populated before
		// getSupportedParameters can read it.
		addInputSettingParams();
	}
	
	static public Parameters getSupportedParameters() {
		
		return supportParams.getParameters();
	}
	
	/**
	 * String settings here are limited to their enum's string values, with UNKNOWN and TWO_D as
	 * defaults; actStartTime and actEndTime both default to 0.
	 */
	private static void addInputSettingParams() {
		supportParams.addStringParam("dataBundleType", DataBundleType.UNKNOWN.toString(), 
				DataBundleType.allStringValues()); 
		supportParams.addBoolParam("hasLayoutForRegDataBundle", false); 
		
		addRegularData(); 
		addPointOccData();
		addLayoutData(); 
		addNewFields(); 
		addTemporalConfig();
		supportParams.addStringParam("coordinateType", CoordinateType.TWO_D.toString(),
			    CoordinateType.allStringValues()); 
		supportParams.addBoolParam("isHandleMissRecs", true);
		
		supportParams.addLongParam("actStartTime", (long)0);
		supportParams.addLongParam("actEndTime", (long)0);
	}
	
	private static void addRegularData() {
		supportParams.addExpectParam(getRegRegularDataParam());
	}
	
	/**
	 * Every member of the regularData struct is either a string defaulting to "" or a list of such
	 * strings, so an unset field name comes through as an empty string.
	 */
	private static ExpectParam getRegRegularDataParam() {
		ExpectParam param = new ExpectParam("regularData",
				new ExpectStructParam( 
						new ExpectParam("dataStream", new ExpectStringParam("")),
						new ExpectParam("areaField", new ExpectStringParam("")),
						new ExpectParam("targetField", new ExpectStringParam("")),
						new ExpectParam("coordinatesFieldList", new ExpectListParam(new ExpectStringParam(""))),
						new ExpectParam("geoKeyList", new ExpectListParam(new ExpectStringParam(""))),
						new ExpectParam("timeField", new ExpectStringParam("")),
						new ExpectParam("inputFieldList", new ExpectListParam(new ExpectStringParam(""))),
						new ExpectParam("cyclicFieldList", new ExpectListParam(new ExpectStringParam(""))) 
						));
		return param;
	}
	
	private static void addLayoutData() {
		supportParams.addExpectParam(getRegLayoutDataParam()); 
	}
	
	/**
	 * Same shape as regularData but describing the layout input: geo keys, polygon, exported id,
	 * centroid and area field names.
	 */
	private static ExpectParam getRegLayoutDataParam() {
		ExpectParam param = new ExpectParam("layoutData",
				new ExpectStructParam( 
						new ExpectParam("dataStream", new ExpectStringParam("")),
						new ExpectParam("geoKeyList", new ExpectListParam(new ExpectStringParam(""))),
						new ExpectParam("polygonField", new ExpectStringParam("")),
						new ExpectParam("exportedGeoID", new ExpectStringParam("")),
						new ExpectParam("centroidField", new ExpectStringParam("")),
						new ExpectParam("areaField", new ExpectStringParam("")) 
						));
		return param;
	}
	
	private static void addPointOccData() {
		supportParams.addExpectParam(getPtPointOccDataParam());
	}
	
	/**
	 * intensityMeasure defaults to the KED value with KED and COUNT as its choices; bandWidth
	 * defaults to -1 and carries no bounds here.
	 */
	private static ExpectParam getPtPointOccDataParam() {
		ExpectParam param = new ExpectParam("pointOccData",
				new ExpectStructParam( 
						new ExpectParam("dataStream", new ExpectStringParam("")),
						new ExpectParam("coordinatesField", new ExpectStringParam("")),
						new ExpectParam("timeField", new ExpectStringParam("")),
						new ExpectParam("cyclicFieldList", new ExpectListParam(new ExpectStringParam(""))),
						new ExpectParam("intensityMeasure", new ExpectStringParam(ParameterNames.INTENSITYMEASURE_ENUM_KED,
								ParameterNames.INTENSITYMEASURE_ENUM_KED, 
								ParameterNames.INTENSITYMEASURE_ENUM_COUNT)),
						new ExpectParam("bandWidth", new ExpectRealParam(-1d)),
						//(0-100]
						new ExpectParam("bandWidthPercent", new ExpectRealParam(100d/30d) {
							{
								// The default 100/30 (about 3.33) lies inside the range: the lower
								// bound 0 is exclusive (greaterThanOrEquals false) and the upper
								// bound 100 inclusive, matching the (0-100] note.
								minValue = 0d;
								maxValue = 100d;
								greaterThanOrEquals = false;
								lessThanOrEquals = true;
							}
						}),
						new ExpectParam("bandWidthUnit", new ExpectStringParam(ParameterNames.BAND_WIDTH_UNIT_METER, 
								ParameterNames.BAND_WIDTH_UNIT_FEET, ParameterNames.BAND_WIDTH_UNIT_METER,
								ParameterNames.BAND_WIDTH_UNIT_MILE, ParameterNames.BAND_WIDTH_UNIT_DEGREE)),
						new ExpectParam("frequencyWeightField", new ExpectStringParam("")) 
						));
		return param;
	}
	
	private static void addNewFields() {
		// Struct naming the fields the output will carry: target, time index, area and the
		// coordinate list.
		ExpectParam param = new ExpectParam("newFields",
				new ExpectStructParam( 
						new ExpectParam("targetField", new ExpectStringParam("")),
						new ExpectParam("timeIndexField", new ExpectStringParam("")),
						new ExpectParam("areaField", new ExpectStringParam("")), 
						new ExpectParam("coordinatesFieldList", new ExpectListParam(new ExpectStringParam("")))
						));
		supportParams.addExpectParam(param); 
	}
	
	private static void addTemporalConfig() {
		supportParams.addBoolParam("autoCheckTimeRange", false);
		// Allowed intervals come from TimeInterval.inputStringValues, converted to an array for
		// the generator; the default is UNKNOWN.
		supportParams.addStringParam("inputInterval", TimeInterval.UNKNOWN.toString(),
				TimeInterval.inputStringValues().toArray(new String[0]));
		//[Long.MIN_VALUE, Long.MAX_VALUE] as doubles
		supportParams.addExpectParam(new ExpectParam("startTime", 
				new ExpectRealParam((double)Long.MIN_VALUE) {
			{
				// Both bounds are inclusive; the cast rounds Long.MAX_VALUE to 2^63 in double
				// precision. startTime defaults to the lower bound and endTime to the upper one,
				// so an unset window spans the whole range.
				minValue = (double) Long.MIN_VALUE;
				maxValue = (double) Long.MAX_VALUE;
				greaterThanOrEquals = true;
				lessThanOrEquals = true;
			}
		}));
		supportParams.addExpectParam(new ExpectParam("endTime", 
				new ExpectRealParam((double)Long.MAX_VALUE){
			{
				minValue = (double) Long.MIN_VALUE;
				maxValue = (double) Long.MAX_VALUE;
				greaterThanOrEquals = true;
				lessThanOrEquals = true;
			}}));
		// Each int setting gives default, minimum and maximum: days per week default 7 in 1..7,
		// hours and valid points per day default 24 in 1..24, start hour default 0 in 0..23.
		supportParams.addIntParam("numOfDaysPerWeek", 7, 1, 7);
		supportParams.addStringParam("startDayOfWeek", DayOfWeek.SUNDAY.toString(), DayOfWeek.allStringValues().toArray(new String[0]));
		supportParams.addIntParam("numOfHoursPerDay", 24, 1, 24);
		supportParams.addIntParam("numOfValidPointsPerDay", 24, 1, 24);
		supportParams.addIntParam("startHourOfDay", 0, 0, 23);
		// nonStdStartTime and nonStdEndTime are int lists whose element default is null.
		supportParams.addExpectParam(new ExpectParam("nonStdStartTime", 
				new ExpectListParam(new ExpectIntParam((Long) null)), true));
		supportParams.addExpectParam(new ExpectParam("nonStdEndTime", 
				new ExpectListParam(new ExpectIntParam((Long) null)), true));
		supportParams.addExpectParam(new ExpectParam("cycPeriodList", 
				new ExpectListParam(new ExpectIntParam(){{
					// Cycle periods must be at least 1 and cycle offsets at least 0, both capped
					// at Integer.MAX_VALUE even though the bound field is a Long.
					minValue = 1L;
					maxValue = new Long(Integer.MAX_VALUE);
				}}), true));
		supportParams.addExpectParam(new ExpectParam("cycOffsetList", 
				new ExpectListParam(new ExpectIntParam(){{
					minValue = 0L;
					maxValue = new Long(Integer.MAX_VALUE);
				}}), true));
		// timeIncrement defaults to 1 and has no bounds.
		supportParams.addIntParam("timeIncrement", 1);
		supportParams.addBoolParam("checkInputFieldsRange", true);
	}
}
