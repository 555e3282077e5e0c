/*
 * Builds an inner-join plan between two iteration sources that pairs geo-key fields from the
 * regular side with those of the layout side, and picks which fields each side keeps in the
 * output. The constructor reads settings through StemdpParamParser and fills two ordered field
 * sets, one per side, following the data bundle type. It then stores both sets under their input
 * keys and calls constructGeoKeys to turn the two key lists into positional matching pairs. The
 * join framework reads the result through the getters, and the map, reduce and non-matching-source
 * hooks return null.
 */
package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.settings.DataBundleType;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinMultiSourcePlan implements JoinExecutionPlan,
		IterationDataPointer {

	/**
	 * Positional join-key pairs, filled once by constructGeoKeys at the end of the constructor.
	 */
	private List<MatchingField> matchingFields;
	/**
	 * Maps each "director.input." key to the fields kept from that input; the LinkedHashMap keeps
	 * insertion order.
	 */
	private Map<String, Collection<String>> outputFields = null;
	private IterationDataPointer.Source[] sources = null;
	/**
	 * Set only in the non-REGULAR branch when no layout stream name is configured, so both sides
	 * join on the same key names.
	 */
	private boolean isRegPointData = false;

	/**
	 * Returns the array given to the constructor unchanged, so index 1 is the regular side and
	 * index 0 the layout side.
	 */
	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}

	public JoinMultiSourcePlan(Parameters parameter, Source[] sources) {
		this.matchingFields = new ArrayList<MatchingField>();
		this.sources = sources;
		this.outputFields = new LinkedHashMap<String, Collection<String>>();
		StemdpParamParser paramParser = new StemdpParamParser(parameter);
		List<String> regGeoKeys = null;
		List<String> layoutGeoKeys = null;
		Set<String> outputF1Set = new LinkedHashSet<String>();
		Set<String> outputF2Set = new LinkedHashSet<String>();
		// input1 is named from sources[1] and input2 from sources[0]; either cast throws
		// ClassCastException if that source is not an IterationSource.
		final String input1 = "director.input."
				+ ((IterationSource) sources[1]).get();
		final String input2 = "director.input."
				+ ((IterationSource) sources[0]).get();

		String bundleName = paramParser.getDataBundleType();
		String regularName = DataBundleType.REGULAR.name();
		// for multi-series data scenario, keep the fields from regular side in
		// the path of regular side, regular goes first, layout goes 2nd
		if (bundleName.equals(regularName)) {
			// add geoKeys
			regGeoKeys = paramParser.getRegularGeoKeyNameList();
			// In the REGULAR branch both key lists are used as configured, and no time index is
			// added to them.
			layoutGeoKeys = paramParser.getLayoutGeoKeyList();
			for (String key : regGeoKeys) {
				outputF1Set.add(key);
			}
			// add time index field
			outputF1Set.add(paramParser.getNewTimeIndexFieldName());
			// add input fields
			List<String> inputFields = paramParser.getRegularInputFields();
			for (String field : inputFields) {
				String inField = field;
				if (!inField.isEmpty())
					outputF1Set.add(inField);
			}
			String target = paramParser.getRegularTargetFieldName();
			if (target != null && !target.isEmpty()) {
				outputF1Set.add(target);
			}
			// add new x, y coordinate fields
			List<String> coordinates = paramParser.getNewCoordinatesFieldName();
			// Only an exactly two-element list is used; null, one or three names fall back to the
			// fixed centroid names.
			if (coordinates != null && coordinates.size() == 2) {
				for (String elem : coordinates) {
					outputF2Set.add(elem);
				}

			} else {
				outputF2Set.add("centroidOutputDataModelLatitude");
				outputF2Set.add("centroidOutputDataModelLongitude");
			}
			// add new Area field
			String area = paramParser.getNewAreaFieldName();
			// The new area name wins, the regular area name is the fallback, and if both are null
			// or empty no area field is kept.
			if (area != null && !area.isEmpty()) {
				outputF2Set.add(area);
			} else {
				area = paramParser.getRegularAreaFieldName();
				if (area != null && !area.isEmpty()) {
					outputF2Set.add(area);
				}
			}
			// add geoid if not duplicate
			String geoIdName = paramParser.getLayoutGeoIdFieldName();
			// The geo id goes to the layout side only when the regular side does not already keep
			// a field of that name.
			if (!outputF1Set.contains(geoIdName) && geoIdName != null
					&& !geoIdName.isEmpty())
				outputF2Set.add(geoIdName);

		} else {
			// check if a layout channel exist
			String layoutChannelName = paramParser.getLayoutDataStreamName();
			// A null or empty layout stream name marks point data with no layout channel.
			if (layoutChannelName == null || layoutChannelName.equals("")) {
				isRegPointData = true;
			}
			// add geoKeys
			regGeoKeys = new ArrayList<>();

			if (isRegPointData) {
				// Coordinate names are preferred as keys, with geo key names as the fallback when
				// none are configured.
				regGeoKeys = paramParser.getRegularCoordinatesNameList();
				if (regGeoKeys == null || regGeoKeys.isEmpty())
					regGeoKeys = paramParser.getRegularGeoKeyNameList();
			} else {
				regGeoKeys = paramParser.getRegularGeoKeyNameList();
			}
			for (String key : regGeoKeys) {
				outputF1Set.add(key);
			}

			layoutGeoKeys = new ArrayList<>();
			if (isRegPointData) {
				// A separate copy lets the time index below be appended once to each list, giving
				// identical key names on both sides.
				for (int i = 0; i < regGeoKeys.size(); i++) {
					layoutGeoKeys.add(regGeoKeys.get(i));
				}
			} else {
				layoutGeoKeys = paramParser.getLayoutGeoKeyList();
			}

			// add time index field
			String timeIndexField = paramParser.getNewTimeIndexFieldName();
			// The time index becomes the last join key on both sides; for example, keys [region]
			// and [zone] become the pairs region/zone and timeIndex/timeIndex.
			regGeoKeys.add(timeIndexField);
			layoutGeoKeys.add(timeIndexField);
			outputF1Set.add(timeIndexField);

			// add input fields, they must be the same
			List<String> inputFields = paramParser
					.getRegularInputFieldNameList();
			for (String field : inputFields) {
				String inField = field;
				if (!inField.isEmpty())
					outputF1Set.add(inField);
			}

			// add target field (dep vars)
			String target = paramParser.getNewTargetFieldName();
			if (target != null && !target.isEmpty()) {
				outputF2Set.add(target);
			}

			// add x, y coordinates
			String newXCoordName = "";
			String newYCoordName = "";
			List<String> coordinates;
			// Coordinate fields are only kept when a layout channel exists.
			if (!isRegPointData) {
				coordinates = paramParser.getNewCoordinatesFieldName();
				if (coordinates != null && coordinates.size() == 2) {
					newXCoordName = coordinates.get(0);
					newYCoordName = coordinates.get(1);
				} else {
					newXCoordName = "centroidOutputDataModelLatitude";
					newYCoordName = "centroidOutputDataModelLongitude";
				}
				outputF2Set.add(newXCoordName);
				outputF2Set.add(newYCoordName);

			}
			String intensityMeasure = paramParser.getPointOccIntensityMeasure();
			// add new Area field
			String area = "";
			// For point data, the new area name replaces the regular one only when the regular one
			// is set. Otherwise the fallback order is new area, then layout area, then, for a
			// COUNT measure in any letter case, the fixed region-size field.
			if (isRegPointData) {
				area = paramParser.getRegularAreaFieldName();
				if (area != null && !area.equals("")) {
					String areaName = paramParser.getNewAreaFieldName();
					if (areaName != null && !areaName.equals(""))
						area = areaName;
				}
			} else {
				area = paramParser.getNewAreaFieldName();
				if (area == null || area.equals("")) {
					area = paramParser.getLayoutAreaFieldName();
					if (area == null || area.equals("")) {
						if (intensityMeasure.toUpperCase().equals("COUNT")) {
							area = "outputDataModelRegionSize";
						}
					}
				}
			}
			if (area != null && !area.equals(""))
				outputF2Set.add(area);

			// add geoid if not duplicate
			if (!isRegPointData) {
				String geoIdName = paramParser.getLayoutGeoIdFieldName();
				if (!outputF1Set.contains(geoIdName) && geoIdName != null
						&& !geoIdName.isEmpty())
					outputF2Set.add(geoIdName);
			}
		}

		// The layout entry is put first, so iteration over getOutputFields yields input2 before
		// input1.
		outputFields.put(input2, outputF2Set);
		outputFields.put(input1, outputF1Set);
		constructGeoKeys(input1, input2, regGeoKeys, layoutGeoKeys);
	}

	/**
	 * Pairs geoKeys1[i] from input1 as the left field with geoKeys2[i] from input2 as the right
	 * field. Differing counts throw ACException before any pair is added. Each anonymous
	 * MatchingField captures its own final key names, and every getter call returns a new
	 * JoinField.
	 */
	private void constructGeoKeys(final String input1, final String input2,
			List<String> geoKeys1, List<String> geoKeys2) {

		if (geoKeys1.size() != geoKeys2.size()) {
			throw new ACException(Messages.SETTING_GEOKEY_NUM_NOT_MATCH);
		}
		for (int i = 0; i < geoKeys1.size(); i++) {
			final String key1 = geoKeys1.get(i);
			final String key2 = geoKeys2.get(i);
			this.matchingFields.add(new MatchingField() {
				@Override
				public JoinField getLeftField() {
					return new JoinField() {
						@Override
						public String getSourceName() {
							return input1;
						}

						@Override
						public String getFieldName() {
							return key1;
						}

					};
				}

				@Override
				public JoinField getRightField() {
					return new JoinField() {
						@Override
						public String getSourceName() {
							return input2;
						}

						@Override
						public String getFieldName() {
							return key2;
						}
					};
				}
			});
		}

	}

	@Override
	public JoinType getJoinType() {
		// perform JoinType.Inner join only
		return JoinType.Inner;
	}

	/**
	 * No map streams are supplied for this join.
	 */
	@Override
	public Collection<ExecutionStream> getMapStreams() {
		return null;
	}

	@Override
	public Collection<MatchingField> getMatchingFields() {
		return this.matchingFields;
	}

	/**
	 * No source is marked as non-matching, which fits an inner join.
	 */
	@Override
	public Collection<String> getNonMatchingSources() {
		return null;
	}

	@Override
	public Map<String, Collection<String>> getOutputFields() {
		return this.outputFields;
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public boolean isLargeSet() {
		return true;
	}


}
