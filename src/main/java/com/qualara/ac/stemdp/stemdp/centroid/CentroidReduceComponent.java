/*
 * Turns mapper result records into centroid records and, while doing so, builds a coordinate range
 * and a geo-key-to-coordinate map. init reads the field names from the parameters, setInputData
 * resolves those names to field positions through parseInputDataModel, and getRecordChannels
 * exposes three channels: reshaped records, geo map and range. Records are produced lazily, one
 * per hasNext call, by toCentroIdRecord. The range and map objects are filled only inside that
 * method, so they hold data only as far as the record iterator has been consumed.
 */
package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.base.GeoCoorMapTableResult;
import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.ac.stemdp.stemdp.base.StemdpRangeResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CentroidReduceComponent implements AnalyticComponent, Progressable, RecordProducer
{
	private final static Logger log = Logger.getLogger(CentroidReduceComponent.class);

	/**
	 * Read by getProgress; setInputData sets it to 0.1 after reading the channels and to 1.0 when
	 * it returns, and producing records never changes it.
	 */
	private float progress = 0.0f;

	private RecordIterator mapperResultIter;

	private DataModel inputDataModel; // input dataModel

	private List<String> geoList;

	private List<String> regionNameList;

	/**
	 * Positions of the geoList fields in the input model, sorted ascending so geo key values come
	 * out in field order, not parameter order; e.g. keys at positions 5 and 2 become [2, 5].
	 */
	private List<Integer> geoIdxList = new LinkedList<Integer>();

	/**
	 * Positions of the region name fields, sorted the same way; filled only when region names are
	 * configured.
	 */
	private List<Integer> regionNameIdxList = new LinkedList<Integer>();

	private int latitudeIdx = -1;

	private int longitudeIdx = -1;

	private int geoIdIdx = -1;

	private int areaIdx = -1;

	/**
	 * Used whenever the parameters do not supply exactly two coordinate field names.
	 */
	private String xCoordinateName = "centroidOutputDataModelLatitude";

	private String yCoordinateName = "centroidOutputDataModelLongitude";

	private String areaFieldName = "";

	private String geoIdName = "";

	/**
	 * The first record seeds both min and max with its own values; later records are only
	 * compared. The flag is per instance, so a second record iterator continues the same ranges.
	 */
	private boolean isFirstRecord = true;

	/**
	 * Set when the ID field is itself a geo key, so the ID is not written twice into the output
	 * fields.
	 */
	private boolean geoKeyIncludeID = false;

	private boolean hasRegionSize = false;

	/**
	 * When set, geo map keys use region name values after the ID instead of the geo key values.
	 */
	private boolean hasRegionName = false;

	private GeoKeys geoKeys = new GeoKeys();

	private GeoCoorMapTableResult geoMapTable = new GeoCoorMapTableResult();

	private StemdpRangeResult centroidRange = new StemdpRangeResult();

	@Override
	public ComponentDescriptor getDescriptor() {
		ComponentDescriptor componentDescriptor = new ACComponentDescriptor("stemdp", "centroid_reducer", "reducer component of stemdp engine", SupportedParameters.getSupportedParameters());
		return componentDescriptor;
	}

	@Override
	public void init(ComponentContext context, Parameters par) {
		StemdpParamParser paramParser = new StemdpParamParser(par);
		geoList = paramParser.getLayoutGeoKeyList();
		geoIdName = paramParser.getLayoutGeoIdFieldName();
		regionNameList = paramParser.getLayoutRegionNameList();
		if (regionNameList != null && regionNameList.size() > 0) {
			hasRegionName = true;
		}
		if (geoList.contains(geoIdName)) {
			geoKeyIncludeID = true;
		}
		List<String> cordinateName = paramParser.getNewCoordinatesFieldName();
		// Only a list of exactly two names overrides the defaults; one or three names fall back to
		// them.
		if (cordinateName != null && cordinateName.size() == 2) {
			xCoordinateName = cordinateName.get(0);
			yCoordinateName = cordinateName.get(1);
		}else{
			xCoordinateName = "centroidOutputDataModelLatitude";
			yCoordinateName = "centroidOutputDataModelLongitude";
		}
		// Area name fallback: new area name, then regular area name, then layout area name; the
		// first non-null, non-empty one wins, e.g. "", null, "AREA" gives "AREA".
		areaFieldName = paramParser.getNewAreaFieldName();
		if (areaFieldName == null || areaFieldName.equals("")) {
			String fieldName = paramParser.getRegularAreaFieldName();
			if (fieldName == null || fieldName.equals("")) {
				fieldName = paramParser.getLayoutAreaFieldName();
			}
			areaFieldName = fieldName;
		}
		if(areaFieldName != null && !areaFieldName.equals("")){
			hasRegionSize = true;
		}
	}

	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> arg0) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			Traversable<RecordChannel> recordChannelIter = inputData.build();
			// Only the last channel is kept. With several channels, each one overwrites the
			// iterator and the data model and reruns parseInputDataModel, which rebuilds the
			// index lists.
			while (recordChannelIter.hasNext()) {
				RecordChannel recordChannel = recordChannelIter.next();
				mapperResultIter = recordChannel.getRecordIterator();
				inputDataModel = recordChannel.getDataModel();
				parseInputDataModel();
			}
			progress = 0.1f;
		} catch (ACException e) {
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		progress = 1.0f;
	}

	@Override
	public void cancel() {
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		RecordChannel dataRc = new RecordChannel() {

			@Override
			public DataModel getDataModel() {

				return inputDataModel;

			}

			@Override
			public String getName() {
				return "StemdpReducerResults";
			}

			@Override
			public RecordIterator getRecordIterator() {
				// hasNext fetches and caches the next record; next returns the cached one and
				// marks it consumed. Repeated hasNext calls do not skip records, but calling next
				// without hasNext returns the previously cached record (null at first). Every
				// iterator shares mapperResultIter.
				return new RecordIterator() {
					boolean visited = true;
					Record newRecord = null;

					@Override
					public float getProgress() {
						return 0;
					}

					@Override
					public Record next() {
						visited = true;
						return newRecord;
					}

					@Override
					public boolean hasNext() {
						if (visited) {
							newRecord = toCentroIdRecord();
							visited = false;
						}
						return newRecord != null;
					}
				};
			}
		};
		// Both custom channels wrap the instance objects that toCentroIdRecord updates.
		RecordChannel centriodRangeRc = RecordChannelHelper.generateCustomRecordChannel("findCentroidRangeRecordChannel", "centroidRangeMap", centroidRange);
		RecordChannel geoMapRc = RecordChannelHelper.generateCustomRecordChannel("findCentroidGeoMapRecordChannel", "geoMap", geoMapTable);
		// Channel order is data, geo map, then range.
		return AFUtils.toTraversable(new RecordChannel[]{dataRc, geoMapRc, centriodRangeRc});
	}

	/**
	 * Builds a name-to-position map and resolves every configured name against it. A missing ID or
	 * coordinate name yields a null that fails when unboxed into an int; only the area field gets
	 * an explicit METADATA_VAR_IS_MISSING check.
	 */
	private void parseInputDataModel() {
		Fields fields = inputDataModel.getFields();
		int pos = 0;
		Map<String, Integer> fieldMap = new HashMap<String, Integer>();
		for (Field field : fields) {
			// With duplicate field names the later position overwrites the earlier one.
			fieldMap.put(field.getName(), pos++);
		}
		geoIdIdx = fieldMap.get(geoIdName);
		// Cleared first because this runs once per input channel.
		geoIdxList.clear();
		regionNameIdxList.clear();
		for (String key : geoList) {
			geoIdxList.add(fieldMap.get(key));
		}
		Collections.sort(geoIdxList);
		if (hasRegionName) {
			for (String name : regionNameList) {
				regionNameIdxList.add(fieldMap.get(name));
			}
			Collections.sort(regionNameIdxList);
		}
		latitudeIdx = fieldMap.get(xCoordinateName);
		longitudeIdx = fieldMap.get(yCoordinateName);
		if (hasRegionSize) {
			if (fields.getField(areaFieldName) == null) {
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, areaFieldName);
			}
			areaIdx = fieldMap.get(areaFieldName);
		}
	}

	/**
	 * Returns null when the mapper iterator is exhausted, which ends the output iterator. Output
	 * field order: ID (unless it is a geo key), geo key values, x, y, then area if configured.
	 */
	private CentroIdRecord toCentroIdRecord() {
		if (mapperResultIter.hasNext()) {

			Record record = mapperResultIter.next();
			List<DataVal> fields = new ArrayList<DataVal>();
			DataVal id = record.getField(geoIdIdx);
			if (!geoKeyIncludeID) {
				fields.add(id);
			}
			// Key for the geo map: the ID followed by region names or geo key values.
			ArrayList<DataVal> dtList = new ArrayList<DataVal>();
			dtList.add(id);
			GeoKeys geo = geoKeys.getGeoKeys(record, geoIdxList);
			if (hasRegionName) {
				for (DataVal dt : geo.getDataVals()) {
					fields.add(dt);
				}
				for (int i : regionNameIdxList) {
					dtList.add(record.getField(i));
				}
			} else {
				for (DataVal dt : geo.getDataVals()) {
					fields.add(dt);
					dtList.add(dt);
				}
			}
			DataVal xValue = record.getField(latitudeIdx);
			fields.add(xValue);
			DataVal yValue = record.getField(longitudeIdx);
			fields.add(yValue);
			DataVal areaVal = null;
			if (hasRegionSize) {
				areaVal = record.getField(areaIdx);
				fields.add(areaVal);
			}

			// Coordinates and area must hold Double values; any other underlying type fails on the
			// cast.
			double xCoordinate = (Double) xValue.getUnderlyingValue();
			double yCoordinate = (Double) yValue.getUnderlyingValue();
			// Example with x values 3.0, 1.5, 4.2: the first sets min = max = 3.0, the second
			// lowers min to 1.5, the third raises max to 4.2.
			if (isFirstRecord) {
				centroidRange.addRange("minXVal", xCoordinate);
				centroidRange.addRange("maxXVal", xCoordinate);
				centroidRange.addRange("minYVal", yCoordinate);
				centroidRange.addRange("maxYVal", yCoordinate);
				if (hasRegionSize) {
					double area = (Double) record.getField(areaIdx).getUnderlyingValue();
					centroidRange.addRange("minAreaVal", area);
					centroidRange.addRange("maxAreaVal", area);
				}
				isFirstRecord = false;
			} else {
				double minXVal = (Double) centroidRange.getRange().get("minXVal");
				if (xCoordinate < minXVal) {
					centroidRange.addRange("minXVal", xCoordinate);
				}
				double maxXVal = (Double) centroidRange.getRange().get("maxXVal");
				if (xCoordinate > maxXVal) {
					centroidRange.addRange("maxXVal", xCoordinate);
				}
				double minYVal = (Double) centroidRange.getRange().get("minYVal");
				if (yCoordinate < minYVal) {
					centroidRange.addRange("minYVal", yCoordinate);
				}
				double maxYVal = (Double) centroidRange.getRange().get("maxYVal");
				if (yCoordinate > maxYVal) {
					centroidRange.addRange("maxYVal", yCoordinate);
				}
				if (hasRegionSize) {
					double area = (Double) areaVal.getUnderlyingValue();
					double minAreaVal = (Double) centroidRange.getRange().get("minAreaVal");
					if (area < minAreaVal) {
						centroidRange.addRange("minAreaVal", area);
					}
					double maxAreaVal = (Double) centroidRange.getRange().get("maxAreaVal");
					if (area > maxAreaVal) {
						centroidRange.addRange("maxAreaVal", area);
					}
				}
			}
			// Stored as [x, y] under the key list built above.
			ArrayList<Double> CoorList = new ArrayList<Double>();
			CoorList.add(xCoordinate);
			CoorList.add(yCoordinate);
			geoMapTable.addGeoMap(dtList, CoorList);
			return new CentroIdRecord(fields);
		} else {
			return null;
		}

	}

}
