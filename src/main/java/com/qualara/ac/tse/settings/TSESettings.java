package com.qualara.ac.tse.settings;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.TSSettings;
import com.qualara.ac.tse.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the time-series exploration: the layout of the series records, read from the
 * output of the time-series data preparation when there is one and else from the parameters, and
 * the parameters of {@link TSESupportedParameters}.
 */
public class TSESettings extends TSSettings {

	private MRJobType mrJob;
	private int numOfTimeSeries;
	private List<List<String>> seriesIDList = new ArrayList<List<String>>();
	private List<List<String>> seriesIDListForCCF = new ArrayList<List<String>>();
	private boolean encodeSeriesID;
	private boolean autoExploration;
	private boolean acf;
	private boolean pacf;
	private boolean ccf;
	private int maxACFLag;
	private int maxCCFLag;
	private int maxTSNumForCCF;
	private int seasonalPeriod;
	private int windowLen;
	private double missingThreshold;
	private boolean clustering;
	private int maxAutoClustersNum;
	private int numInACluster;

	/**
	 * @param tsdpObject the TSDPOutput.json object of the input container, or null
	 * @throws ACException if the series fields are not named or missing
	 */
	public void parseAndValidateParams(Parameters params, VarList varList, JSONObject tsdpObject) {
		super.parseAndValidateParams(params, varList);
		ParamParser parser = ParamParser.getParser(params);
		encodeSeriesID = parser.getBool("encodeSeriesID");
		if (tsdpObject != null && TSEValueSource.valueOf(parser.getString("source")) == TSEValueSource.INPUT_CONTAINER) {
			JsonParser json = new JsonParser(tsdpObject);
			JsonParser names = json.getJsonParser("fieldName");
			dimFieldIndexList = new ArrayList<Integer>();
			List<String> dims = names.getStringList("dimFieldNameList");
			if (dims != null) {
				for (String dim : dims) {
					dimFieldIndexList.add(getFieldIndex(dim, varList));
				}
			}
			metricFieldIndex = getFieldIndex(names.getString("metricFieldName"), varList);
			valuesFieldIndex = getFieldIndex(names.getString("valuesFieldName"), varList);
			Variable valuesVar = varList.getVar(valuesFieldIndex);
			if (!valuesVar.isList()) {
				throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT);
			}
			valuesLength = ((ListEncoder) valuesVar.getEncoder()).getElementCount();
			Boolean encoded = json.getJsonParser("settings").getBool("encodeSeriesID");
			encodeSeriesID = encoded != null && encoded;
		}
		if (metricFieldIndex == -1 || valuesFieldIndex == -1) {
			throw new ACException(Messages.NULL_VAR_NAME);
		}
		mrJob = MRJobType.valueOf(parser.getString("mrJob"));
		numOfTimeSeries = parser.getInt("numOfTimeSeries");
		seriesIDList = idList(parser.getStringListList("seriesIDList"));
		seriesIDListForCCF = idList(parser.getStringListList("seriesIDListForCCF"));
		autoExploration = parser.getBool("autoExploration");
		acf = parser.getBool("ACF");
		pacf = parser.getBool("PACF");
		ccf = parser.getBool("CCF");
		maxACFLag = parser.getInt("maxACFLag");
		maxCCFLag = parser.getInt("maxCCFLag");
		maxTSNumForCCF = parser.getInt("maxTSNumForCCF");
		seasonalPeriod = parser.getInt("seasonalPeriod");
		windowLen = parser.getInt("windowLen");
		missingThreshold = parser.getDouble("missingThreshold");
		clustering = parser.getBool("clustering");
		maxAutoClustersNum = parser.getInt("maxAutoClustersNum");
		numInACluster = parser.getInt("numInACluster");
		if (ccf && seriesIDListForCCF.size() > maxTSNumForCCF) {
			throw new ACException(Messages.INVALID_SERIES_NUM_FOR_CCF, maxTSNumForCCF);
		}
	}

	/** @return the ids of the list, leaving out the empty ones that the default holds */
	private static List<List<String>> idList(List<List<String>> ids) {
		List<List<String>> result = new ArrayList<List<String>>();
		if (ids != null) {
			for (List<String> id : ids) {
				if (id != null && !id.isEmpty() && !(id.size() == 1 && id.get(0).isEmpty())) {
					result.add(id);
				}
			}
		}
		return result;
	}

	public MRJobType getMrJob() { return mrJob; }
	/** @return the number of series to take when no series is named, 0 for all */
	public int getNumOfTimeSeries() { return numOfTimeSeries; }
	/** @return the ids of the series to take (dimension values, then the metric), empty for any */
	public List<List<String>> getSeriesIDList() { return seriesIDList; }
	/** @return the ids of the series whose cross correlations are computed */
	public List<List<String>> getSeriesIDListForCCF() { return seriesIDListForCCF; }
	public boolean isEncodeSeriesID() { return encodeSeriesID; }
	public boolean isAutoExploration() { return autoExploration; }
	public boolean isACF() { return acf; }
	public boolean isPACF() { return pacf; }
	public boolean isCCF() { return ccf; }
	public int getMaxACFLag() { return maxACFLag; }
	public int getMaxCCFLag() { return maxCCFLag; }
	public int getSeasonalPeriod() { return seasonalPeriod; }
	public int getWindowLen() { return windowLen; }
	/** @return the largest share of missing values of a series that is still analysed */
	public double getMissingThreshold() { return missingThreshold; }
	/** @return whether the series are clustered by two-step clustering of their values */
	public boolean isClustering() { return clustering; }
	/** @return the largest number of clusters that the automatic choice tries */
	public int getMaxAutoClustersNum() { return maxAutoClustersNum; }
	/** @return how many representative series a cluster gives */
	public int getNumInACluster() { return numInACluster; }
	/** @return the number of values of a series */
	public int getValuesLength() { return valuesLength; }
}
