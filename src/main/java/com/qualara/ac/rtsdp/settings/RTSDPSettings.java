/*
 * Holds the settings for RTSDP, built from the job parameters, the variable list and the JSON
 * outputs of a TSDP run. Only the three-argument parseAndValidateParams fills them; the two
 * inherited forms throw. Parsing clears inherited state and reads numeric and flag parameters. It
 * then resolves JSON field names to variable indices, sets up time storage, conversion and
 * optional derived time fields, and rebuilds the TSDP input variable list from an embedded XML
 * data model. The getters expose the results, for example to the reducer estimate in
 * TranspositionMRPlan.
 */
package com.qualara.ac.rtsdp.settings;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.meta.TSSettings;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * A class to hold all settings of RTSDP.
 */
public class RTSDPSettings extends TSSettings
{
    protected VariableStorage dateTimeStorage = VariableStorage.Integer;
    protected DateTimeConvertor dateTimeConvertor = null;
    protected String dateTimeFieldName = null;
    protected List<String> cycFieldNameList = null;
    /**
     * The category count of the metric field, set at the end of a successful parse.
     */
    protected int numOfMetrics = 0;
    protected boolean seriesIDEncoded;

    // here are real raw input settings
    protected int numOfValuesPerEmit;
    protected boolean exportFutureFlag;
    /**
     * Taken from the first element of the TSDP outputs tuple.
     */
    protected double forecastBeginTime;

    // derived time field
    protected boolean isDeriveTimeField = false;
    /**
     * TranspositionMRPlan divides its series count by this value; the default of 1000 holds until
     * parameters are parsed.
     */
    protected int numSeriesPerReducer = 1000;

    // tsdp's input fields for further query
    protected VarList tsdpInputVarList;
    
    // time variable in seconds
    protected List<Double> timeVariable;
    
    // derived time field string
    protected List<String> derivedTimeVarList = null;

    @Override
    public void parseAndValidateParams(Parameters params, DataModel dataModel)
    {
        // not supported, settings need the TSDP outputs
        throw new UnsupportedOperationException();
    }

    @Override
    public void parseAndValidateParams(Parameters params, VarList varList)
    {
        // not supported, settings need the TSDP outputs
        throw new UnsupportedOperationException();
    }

    public void parseAndValidateParams(Parameters params, VarList varList, Tuple2<Double, JSONObject> tsdpOutputs)
    {
        // Clears the inherited settings first. When tsdpOutputs is null, the method returns after
        // that reset, and the fields declared in this class keep their previous values.
        resetAllSettings();
        if (tsdpOutputs ==null) {
            return;
        }

        // The catch at the end rewraps every exception from this block with
        // INVALID_INPUT_CONTAINER, including ACExceptions thrown inside it.
        try {
            this.varList = varList;
            parser = ParamParser.getParser(params);
            JSONObject TSDPOutputJson;

            forecastBeginTime = tsdpOutputs.first.doubleValue();

            numOfValuesPerEmit = parser.getInt("numOfValuesPerEmit");
            numSeriesPerReducer = parser.getInt("numSeriesPerReducer");
            exportFutureFlag = parser.getBool("exportFutureFlag");
            // This flag is read before the output section, so a cyclic time format further down
            // can still force it to false.
            isDeriveTimeField = parser.getBool("isDeriveTimeField");

            TSDPOutputJson = tsdpOutputs.second;
            if (TSDPOutputJson == null) {
                throw new ACException(Messages.INVALID_INPUT_CONTAINER);
            }

            JsonParser jsonParser = new JsonParser(tsdpOutputs.second);

            JsonParser fieldNameParser = jsonParser.getJsonParser("fieldName");

            // dim field names
            String[] splitNameList = fieldNameParser.getStringArray("splitFieldNameList");

            // Split fields enter dimFieldIndexList before the dimension fields, so index order
            // follows these two JSON lists in turn. The split list may be absent.
            if (splitNameList != null) {
                for (String splitName : splitNameList) {
                    dimFieldIndexList.add(getFieldIndex(splitName.toString(), varList));
                }
            }

            for (String dimName : fieldNameParser.getStringArray("dimFieldNameList")) {
                dimFieldIndexList.add(getFieldIndex(dimName.toString(), varList));
            }

            metricFieldIndex = getFieldIndex(fieldNameParser.getString("metricFieldName"), varList);
            valuesFieldIndex = getFieldIndex(fieldNameParser.getString("valuesFieldName"), varList);

            // The values field must be a list variable. Its element count becomes valuesLength,
            // which getNumOfTimes reports.
            Variable valuesVar = varList.getVar(valuesFieldIndex);
            if (!valuesVar.isList()) {
                throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT);
            }
            ListEncoder listEncoder = (ListEncoder) valuesVar.getEncoder();
            valuesLength = listEncoder.getElementCount();

            // time
            // time interval info
            JsonParser settingsParser = jsonParser.getJsonParser("settings");
            dateTimeFieldName = settingsParser.getString("dateTimeField");
            cycFieldNameList = settingsParser.getStringList("cyclicFieldList");
            seriesIDEncoded = settingsParser.getBool("encodeSeriesID");

            JsonParser outParser = jsonParser.getJsonParser("output");
            String timeFormat = outParser.getString("timeFormat");

            // A cyclic period is stored as Integer and never derives time fields. Any other format
            // name is mapped through VariableStorage.fromString.
            if (timeFormat.equals(TimeInterval.CYCLIC_PERIOD.toString())) {
                //cyclic period
                dateTimeStorage = VariableStorage.Integer;
                isDeriveTimeField = false;
            } else {
                //date time
                dateTimeStorage = VariableStorage.fromString(timeFormat);
            }

            dateTimeConvertor = ConvertorHelper.createConvertor(jsonParser);

            // Derived time fields are computed from timeVariable. For the date format each entry
            // is multiplied by 24*60*60, so 2.5 becomes 216000.
            if (isDeriveTimeField) {
                timeVariable = outParser.getDoubleList("timeVariable");
                if (timeFormat.equals("date")) {
                    for (int i=0; i<timeVariable.size(); i++)  {
                        double t = timeVariable.get(i).doubleValue();
                        timeVariable.set(i, t*24*60*60);
                    }
                }
                derivedTimeVarList = RTSDPUtils.deriveTimeFields(dateTimeConvertor
                        .getConvertorSettings(), timeVariable);
            }

            JsonParser innerInfo = jsonParser.getJsonParser("innerUsedInfo");
            String tsdpInputDataModel = innerInfo.getString("inputDataModel");

            DataModel dataModel;
            InputStream ios = IOUtils.stringToInputStream(tsdpInputDataModel);
            // The embedded data model is read with DTD support and external entities turned off. A
            // read failure becomes an INTERNAL_ERROR ACException, which the outer catch then wraps
            // again.
            try {
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(ios);
                dataModel = new DataModel();
                dataModel.read(xmlReader);
            } catch (Exception e) {
                throw new ACException(e, ACMessages.INTERNAL_ERROR);
            }

            // The variable list of the TSDP input is rebuilt from this data model with empty
            // Parameters.
            tsdpInputVarList = VarListHelper.createVarList(dataModel, new Parameters());

            numOfMetrics = varList.getVar(metricFieldIndex).getEncoder().getNumOfCategories();

        } catch (Exception e) {
            throw new ACException(e, Messages.INVALID_INPUT_CONTAINER);
        }
    }

    public int getNumOfValuesPerEmit()
    {
        return numOfValuesPerEmit;
    }

    public int getNumSeriesPerReducer()
    {
    	return numSeriesPerReducer;
    }

    public boolean isExportFutureFlag()
    {
        return exportFutureFlag;
    }

    public double getForecastBeginTime()
    {
        return forecastBeginTime;
    }

    public boolean isDeriveTimeField()
    {
        return isDeriveTimeField;
    }

    public VariableStorage getDateTimeStorage()
    {
        return dateTimeStorage;
    }

    public DateTimeConvertor getDateTimeConvertor()
    {
        return dateTimeConvertor;
    }

    public String getDateTimeFieldName()
    {
        return dateTimeFieldName;
    }

    public List<String> getCycFieldNameList()
    {
        return cycFieldNameList;
    }

    public int getNumOfMetrics()
    {
        return numOfMetrics;
    }

    public boolean isSeriesIDEncoded()
    {
        return seriesIDEncoded;
    }

    public int getNumOfTimes()
    {
        return valuesLength;
    }

    public VarList getTsdpInputVarList()
    {
        return tsdpInputVarList;
    }

    /**
     * dateTimeConvertor is set only by the three-argument parse and is null before it, so this
     * call needs a parse that got that far.
     */
    public int getRemainedCyclics() {
        return dateTimeConvertor.getConvertorSettings().getRemainedCyclics();
    }
    
    public List<String> getDerivedTimeVarList() {
        return derivedTimeVarList;
    }

    /**
     * Only delegates to TSSettings, so a reset leaves the fields declared in this class unchanged.
     */
    @Override
    protected void resetAllSettings()
    {
        super.resetAllSettings();
    }
}
