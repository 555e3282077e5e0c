/*
 * Holds the settings for scoring. It parses two boolean flags from a parameter set, keeps the
 * variable list and parameters, and builds ordered sort specs from a time index and a list of
 * locations. Two static helpers read futureTimeSteps and confidenceLevel from any Parameters
 * without needing an instance. setTimeIndex and setLocations should be called before the two sort
 * getters, which swap primary and secondary keys depending on the firstSortingTimeIndex flag. Each
 * sort getter also stores its latest result in a field that toString prints.
 */
package com.qualara.ac.stpscore.parameters;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class STPScoreSettings {
	private VarList varList = null;
	private MutableParameters parameters = null;	
	private boolean isDumpSplitData = false;
	private boolean firstSortTimeIndex = false;
	private String timeIndex = "";	
	private List<String> locations = null;	
	private Set<Tuple2<String, SortSpec.Direction>> sortingFields = null;
	private Set<Tuple2<String, SortSpec.Direction>> secondarySortingFields = null;
		
	/**
	 * When the parameter is absent, the result is Integer.MAX_VALUE, the largest int value.
	 */
	public static int getFutureTimeSteps(Parameters parameters) {
		int futureTimeSteps = Integer.MAX_VALUE;
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("futureTimeSteps")) {
			futureTimeSteps = parser.getInt("futureTimeSteps");
		}
		return futureTimeSteps;		
	}
	
	public static double getConfidenceLevel(Parameters parameters) {
		double confidenceLevel = 0.05;
		ParamParser parser = ParamParser.getParser(parameters);				
		if (parser.hasParam("confidenceLevel")) {			
			double tmpLevel = parser.getDouble("confidenceLevel");
			// Turns a percentage into the complementary fraction: a confidenceLevel of 95 gives
			// (100 - 95) / 100 = 0.05, the same value as the default used when the parameter is
			// missing.
			confidenceLevel = (100.0 - tmpLevel) / 100.0;
		}		
		return confidenceLevel;
	}
	
	/**
	 * Keeps the given references as they are. A flag missing from the parameters keeps its current
	 * value, which is false unless setFirstSortTimeIndex changed it.
	 */
	public void parseParameters(MutableParameters parameters, VarList varList) {
		this.varList = varList;
		this.parameters = parameters;
		ParamParser parser = ParamParser.getParser(parameters);
		try {
			if(parser.hasParam("firstSortingTimeIndex")) {
				firstSortTimeIndex = parser.getBool("firstSortingTimeIndex");
			}
			if (parser.hasParam("dumpSplitData")) {
				isDumpSplitData = parser.getBool("dumpSplitData");
			}
		} catch (ACException e) {
			throw e;
		}
	}

	public VarList getVarList() {
		return varList;
	}

	public MutableParameters getParameters() {
		return parameters;
	}	

	public boolean isDumpSplitData() {
		return isDumpSplitData;
	}

	public boolean isFirstSortingTimeIndex() {
		return firstSortTimeIndex;
	}

	public void setFirstSortTimeIndex(boolean firstSortTimeIndex) {
		this.firstSortTimeIndex = firstSortTimeIndex;
	}	

	public String getTimeIndex() {
		return timeIndex;
	}

	public void setTimeIndex(String timeIndex) {
		this.timeIndex = timeIndex;
	}

	public List<String> getLocations() {
		return locations;
	}

	public void setLocations(List<String> locations) {
		this.locations = locations;
	}
	
	/**
	 * Returns null when fields is null. Otherwise the LinkedHashSet keeps the order of fields and
	 * gives every field the same direction.
	 */
	protected Set<Tuple2<String, SortSpec.Direction>> fillSortingFields(List<String> fields, boolean ascending) {		
		Set<Tuple2<String, SortSpec.Direction>> sortingfields = null;
		if(fields != null) {			
			sortingfields = new LinkedHashSet<Tuple2<String,SortSpec.Direction>>(fields.size());
			for(String field : fields) {				
				if(ascending) {
				    sortingfields.add(new Tuple2<String, SortSpec.Direction>(field, SortSpec.Direction.ASC));
				}
				else {
				    sortingfields.add(new Tuple2<String, SortSpec.Direction>(field, SortSpec.Direction.DESC));
				}
		    }		
		}
		return sortingfields;
	}

	/**
	 * With the time index first, the primary key is a one-element list holding timeIndex, which is
	 * "" if never set. Otherwise the primary key is locations, which is null until setLocations,
	 * so the result is null. Example: firstSortTimeIndex true, timeIndex "t", ascending true gives
	 * {(t, ASC)}.
	 */
	public Set<Tuple2<String, SortSpec.Direction>> getSortingFields(boolean ascending) {
		List<String> fields = null;		
		if(firstSortTimeIndex) {			
			fields = new ArrayList<String>();
			fields.add(timeIndex);
		}
		else {		    
		    fields = locations;
		}
		// Overwrites the stored field on every call, so toString shows the direction of the latest
		// request.
		sortingFields = fillSortingFields(fields, ascending);		
		return sortingFields;
	}	
	
	/**
	 * Mirror of getSortingFields with the keys swapped. Used together, they order by timeIndex
	 * then locations, or by locations then timeIndex.
	 */
	public Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields(boolean ascending) {
		List<String> fields = null;		
		if(firstSortTimeIndex) {			
			fields = locations;
		}
		else {		    
		    fields = new ArrayList<String>();
			fields.add(timeIndex);
		}
		secondarySortingFields = fillSortingFields(fields, ascending);		
		return secondarySortingFields;
	}	

	@Override
	public String toString() {
		return "STPScoreSettings [parameters=" + parameters
				+ ", isDumpSplitData=" + isDumpSplitData
				+ ", firstSortTimeIndex=" + firstSortTimeIndex + ", timeIndex="
				+ timeIndex + ", locations=" + locations + ", sortingFields="
				+ sortingFields + ", secondarySortingFields="
				+ secondarySortingFields + "]";
	}
			
}
