/*
 * Builds the variable lists used when scoring time series: each helper clones the model-built
 * variables and replaces the metric field's categorical encoder with one that also holds generated
 * names such as "$TS3-sales", or gives the value field's list encoder a new element count.
 * getNewNumberStr chooses the number placed in those names, and getNumberStr reads it back so that
 * getNewMetricEncodedValue can rebuild a name and find its code in the output list. The time
 * helpers match the model's and the input data's time variables to find relative indices. The
 * remaining helpers parse a data model from XML, copy or serialize data into in-memory streams,
 * and fill missing values.
 */
package com.qualara.ac.tsc.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acpmml.model.timeseries.TransformationType;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.MathFun;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class ScoreUtils
{
    /**
     * Written to only in parseDataModel's error paths.
     */
    private static Logger log = Logger.getLogger(ScoreUtils.class);

    /**
     * Passes the input list as both the model-built list and the input list, with no relative
     * index.
     */
    public static VarList createOutputVarList(TSScoreSettings settings, VarList inputDataVarList)
    {
        return createOutputVarList(settings, inputDataVarList, inputDataVarList, false);
    }

    public static VarList createOutputVarList(TSScoreSettings settings, VarList modelBuiltVarList, VarList inputDataVarList)
    {
        return createOutputVarList(settings, modelBuiltVarList, inputDataVarList, false);
    }

    /**
     * Walks modelBuiltVarList in order and adds one clone per variable to the result. The metric
     * field gets a new categorical encoder in which each metric's generated names follow it. The
     * value field gets a list encoder of continuous values with a new element count. Every other
     * variable is cloned unchanged.
     */
    public static VarList createOutputVarList(TSScoreSettings settings, VarList modelBuiltVarList, VarList inputDataVarList, boolean hasRelativeIndex)
    {
        String intervalType = settings.getIntervalType();
        VarList outputVarList = new VarList();
        
        for (Variable var : modelBuiltVarList)
        {
            if (var.getName().equals(settings.getMetricField()))
            {
                // The number is read from the input data's metric variable. If that variable
                // already holds "$TS2-sales", numStr is "3" and the new names become "$TS3-sales",
                // "$TSLCI3-sales" and so on; if it holds no generated names, numStr is "" and the
                // names become "$TS-sales".
                String numStr  = getNewNumberStr(inputDataVarList.getVar(var.getName()));
                Variable newVar = var.clone();
                int numOfCates = var.getEncoder().getNumOfCategories();
                List<DataVal> categoricalVals = new ArrayList<DataVal>();
                for (int i = 0; i < numOfCates; ++i)
                {
                	// With no metric value list, every model category gets its generated names.
                	// With a list, only the listed categories get them.
                	if( settings.getMetricValueList() == null ){
                		DataVal metric = var.getEncoder().decode(i);
                		// The original metric value is kept when any of these three outputs is
                		// requested, before its generated names.
                		if(settings.isOutUsedData() || settings.isOutputInputData() ||
                				settings.isOutputPredictorForecastedVal()){
                			categoricalVals.add(metric);
                		}
                		if (settings.isForecast() || settings.isFit()){
                			StringVal metricPredicted = new StringVal("$TS" + numStr + "-" + metric.toString());
                			categoricalVals.add(metricPredicted);
                		}
                        if (settings.isFitInterval() || settings.isForecastInterval()){
                            // A null interval type or "BOTH" adds the "$TSLCI"/"$TSUCI" pair, and
                            // "BOTH" or "ACCURATE" adds the "TWO" pair. So "BOTH" yields four
                            // bound names and null yields two.
                            if(intervalType ==null || intervalType.equals("BOTH") || intervalType.equals("ORIGINAL")){
                        	    categoricalVals.add(new StringVal("$TSLCI" + numStr + "-" + metric.toString()));
                        	    categoricalVals.add(new StringVal("$TSUCI" + numStr + "-" + metric.toString()));
                            }
                            if(intervalType !=null && (intervalType.equals("BOTH") || intervalType.equals("ACCURATE"))){
                                categoricalVals.add(new StringVal("$TSLCITWO" + numStr + "-" + metric.toString()));
                                categoricalVals.add(new StringVal("$TSUCITWO" + numStr + "-" + metric.toString()));
                            }
                        }
                        if (settings.isFitResidual())
                        {
                            categoricalVals.add(new StringVal("$TSResidual" + numStr + "-" + metric.toString()));
                        } 
                        // "$TSVariance" is added once for one metric, here or under the
                        // volatility output.
                        if ( settings.isOutputOthers() && settings.getTargetModelMap() == null )
                        {
                        	categoricalVals.add(new StringVal("$TSNoise" + numStr + "-" + metric.toString()));
                        	categoricalVals.add(new StringVal("$TSVariance" + numStr + "-" + metric.toString()));
                        	categoricalVals.add(new StringVal("$TSTF" + numStr + "-" + metric.toString()));
                        	categoricalVals.add(new StringVal("$TSpredictedValueofOutlier" + numStr + "-" + metric.toString()));
                        }
                        // This condition is the negation of the one above joined with the
                        // volatility flag, so a metric gets "$TSVariance" at most once.
                        if ( settings.isOutputVolatility() && !(settings.isOutputOthers() && settings.getTargetModelMap() == null) )
                        {
                            categoricalVals.add(new StringVal("$TSVariance" + numStr + "-" + metric.toString()));
                        }
                	}//end of the if block for settings.getMetricValueList() == null
                	else
                	{
		            	DataVal metric = var.getEncoder().decode(i);
		            	// In this branch the original value is added for every category, listed or
		            	// not, when input data or predictor values are output.
		            	if ( settings.isOutputInputData() || settings.isOutputPredictorForecastedVal())
		            	{ 
		            		categoricalVals.add(metric);
		            	}
		            	
		            	if (settings.getMetricValueList().contains(metric.toString()))
		            	{
		            		// The contains check keeps the value from being added twice when the
		            		// input-data flags already added it above.
		            		if ( settings.isOutUsedData() && !categoricalVals.contains(metric) )
		                    {
		            			categoricalVals.add(metric);
		                    }
	                        if (settings.isForecast() || settings.isFit())
	                        {
	                            StringVal metricPredicted = new StringVal("$TS" + numStr + "-" + metric.toString());
	                            categoricalVals.add(metricPredicted);
	                        }
	                        if (settings.isFitInterval() || settings.isForecastInterval()){
	                            if(intervalType ==null || intervalType.equals("BOTH") || intervalType.equals("ORIGINAL")){
	                            	categoricalVals.add(new StringVal("$TSLCI" + numStr + "-" + metric.toString()));
	                            	categoricalVals.add(new StringVal("$TSUCI" + numStr + "-" + metric.toString()));
	                            }
	                            if(intervalType !=null && (intervalType.equals("BOTH") || intervalType.equals("ACCURATE"))){
	                                categoricalVals.add(new StringVal("$TSLCITWO" + numStr + "-" + metric.toString()));
	                                categoricalVals.add(new StringVal("$TSUCITWO" + numStr + "-" + metric.toString()));
	                            }
	                        }
	                        if (settings.isFitResidual())
	                        {
	                            categoricalVals.add(new StringVal("$TSResidual" + numStr + "-" + metric.toString()));
	                        }
	                        if ( settings.isOutputOthers() && settings.getTargetModelMap() == null )
	                        {
	                        	categoricalVals.add(new StringVal("$TSNoise" + numStr + "-" + metric.toString()));
	                        	categoricalVals.add(new StringVal("$TSVariance" + numStr + "-" + metric.toString()));
	                        	categoricalVals.add(new StringVal("$TSTF" + numStr + "-" + metric.toString()));
	                        	categoricalVals.add(new StringVal("$TSpredictedValueofOutlier" + numStr + "-" + metric.toString()));
	                        }
                            if ( settings.isOutputVolatility() && !(settings.isOutputOthers() && settings.getTargetModelMap() == null) )
                            {
                                categoricalVals.add(new StringVal("$TSVariance" + numStr + "-" + metric.toString()));
                            }
                            // Adds per-model names ending in "-j" for j from 1 to the count stored
                            // in getMetricNum for this metric. For example, {"sales": 2} with
                            // forecasting on adds "$TS3-sales-1" and "$TS3-sales-2". The continue
                            // statements only skip the rest of this block, because it is the last
                            // step of the loop body. The bound names here ignore the interval type
                            // and have no "TWO" forms.
                            if ( settings.isOutputMiningMOdelsResult() )
                            {
                            	Map<String, Integer> metricNum = settings.getMetricNum();
                            	if( metricNum == null || metricNum.size() <= 0 )
                            		continue;
                            	if( metricNum.get(metric.toString()) == null || metricNum.get(metric.toString()) <= 0)
                            		continue;
                            	int num = metricNum.get(metric.toString());
                            	for(int j = 1; j <= num; ++j){
                            		 if ( settings.isForecast() || settings.isFit() )
                                     {
                                         StringVal metricPredicted_N = new StringVal("$TS" + numStr + "-" + metric.toString() + "-" + j);
                                         categoricalVals.add(metricPredicted_N);
                                     }
                                     if ( settings.isFitInterval() || settings.isForecastInterval() )
                                     {
                                         categoricalVals.add(new StringVal("$TSLCI" + numStr + "-" + metric.toString() + "-" + j));
                                         categoricalVals.add(new StringVal("$TSUCI" + numStr + "-" + metric.toString() + "-" + j));
                                     }
                                     if(settings.isFitResidual()){
                                    	 categoricalVals.add(new StringVal("$TSResidual" + numStr + "-" + metric.toString() + "-" + j));
                                     }
                            	}
                            }
                        }
                	}//end of else block for "settings.getMetricValueList() == null"
                }
                
                // Appends each input-data category that is not yet present, in the input encoder's
                // order. Metrics seen only in the scoring data then still get a category, and no
                // value appears twice.
                if ((settings.isOutputPredictorForecastedVal() || settings.isOutputInputData())&& inputDataVarList != null)
                {
                	Variable metricVar = inputDataVarList.getVar(var.getName());
                	numOfCates = metricVar.getEncoder().getNumOfCategories();
                    for (int i = 0; i < numOfCates; ++i)
                    {
                    	DataVal metric = metricVar.getEncoder().decode(i);
                    	if(!categoricalVals.contains(metric))
                    		categoricalVals.add(metric);
                    }
                }
                
                // categoricalVals is handed to the encoder in the order built above: each metric,
                // then its generated names, then input-only metrics.
                Encoder newEncoder = new CategoricalEncoder(categoricalVals);
                newVar.setEncoder(newEncoder);
                outputVarList.addVar(newVar);
            }
            else if (var.getName().equals(settings.getValueField()))
            {
                Variable newVar = var.clone();
                // The value field must carry a ListEncoder, or this cast throws
                // ClassCastException.
                ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
                int newEleCount = 0;
                // With a relative index, the count comes from the number of time points and the
                // last valid target position. For example, with 10 points and a span of 3:
                // position 8 gives 8+3=11>10, so 11; position 5 gives 8<=10, so 10; a negative
                // position gives 10+3=13.
                if (hasRelativeIndex)
                {
                    int inputDataLen = settings.getNumOfTimePoints();
                    int forecastSpan = 0;
                    // In this branch, requesting a forecast interval alone is enough to count the
                    // forecast span.
                    if (settings.isForecastRequired() || settings.isForecastInterval())
                    {
                        forecastSpan = settings.getForecastSpan();
                    }
                    int firnalTargetPos = settings.getLastTargetValidPos();
                    if (firnalTargetPos < 0)
                    {
                        newEleCount = inputDataLen + forecastSpan;
                    }
                    else
                    {
                        if (firnalTargetPos + forecastSpan <= inputDataLen)
                        {
                            newEleCount = inputDataLen;
                        }
                        else
                        {
                            newEleCount = firnalTargetPos + forecastSpan;
                        }
                    }
                }
                else
                {
                    // Without a relative index, the count is the model encoder's element count,
                    // plus the span only when a forecast is required; an interval alone adds
                    // nothing here.
                    newEleCount = orgEncoder.getElementCount();
                    if (settings.isForecastRequired())
                    {
                        newEleCount += settings.getForecastSpan();
                    }
                }
                // The elements are always encoded as continuous values, whatever the original
                // element encoder was.
                newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), newEleCount));
                outputVarList.addVar(newVar);
            }
            else
            {
                outputVarList.addVar(var.clone());
            }
            
        }
        return outputVarList;
    }
    
    /**
     * Calls the two-argument form with forTSMC set to false.
     */
    public static String getNewNumberStr(Variable orgMetricVar)
    {
        return getNewNumberStr(orgMetricVar, false);
    }
    
    /**
     * Scans every category of orgMetricVar, takes the text between each generated prefix and the
     * first '-', and keeps the largest integer found. If any category starts with "$TS", it
     * returns that maximum plus one; otherwise it returns "". For categories "sales", "$TS-sales"
     * and "$TS2-sales", the empty text is skipped, the maximum is 2, and the result is "3". For
     * "$TS-sales" alone the result is "1".
     */
    public static String getNewNumberStr(Variable orgMetricVar, boolean forTSMC)
    {
        int  num = 0;
        boolean hasScoredField = false;
        int numOfCates = orgMetricVar.getEncoder().getNumOfCategories();
        for (int i = 0; i < numOfCates; ++i)
        {
            String metricValue = orgMetricVar.getEncoder().decode(i).toString();
            String strNum = null;
            // Longer prefixes are tested before "$TS" because "$TS" matches them all. The "$TSLCI"
            // and "$TSUCI" branches also accept their "TWO" forms through boundNumber.
            if (metricValue.startsWith("$TSLCI"))
            {
                strNum = boundNumber(metricValue, "$TSLCI");
                hasScoredField = true;
            }
            else if (metricValue.startsWith("$TSUCI"))
            {
                strNum = boundNumber(metricValue, "$TSUCI");
                hasScoredField = true;
            }
            else if (forTSMC && metricValue.startsWith("$TSLCITWO"))
            {
                strNum = metricValue.substring("$TSLCITWO".length(), metricValue.indexOf("-"));
                hasScoredField = true;
            }
            else if (forTSMC && metricValue.startsWith("$TSUCITWO"))
            {
                strNum = metricValue.substring("$TSUCITWO".length(), metricValue.indexOf("-"));
                hasScoredField = true;
            }
            else if (metricValue.startsWith("$TSResidual"))
            {
                strNum = metricValue.substring("$TSResidual".length(), metricValue.indexOf("-"));
                hasScoredField = true;
            }
            else if (metricValue.startsWith("$TS"))
            {
                // A name such as "$TSNoise3-sales" reaches this branch and yields "Noise3".
                // Parsing that text fails below, but the name still sets hasScoredField.
                strNum = metricValue.substring("$TS".length(), metricValue.indexOf("-")); 
                hasScoredField = true;
            }
            
            if (strNum != null && !strNum.isEmpty())
            {
                try
                {
                    // Non-numeric text throws NumberFormatException, which is swallowed, so that
                    // name leaves num unchanged.
                    int tmpNum = Integer.valueOf(strNum);
                    if (tmpNum > num)
                    {
                        num = tmpNum;
                    } 
                }
                catch (Exception e)
                {
                    //do nothing
                }

            }
            
        }
        if (hasScoredField)
        {
            ++num;
            return Integer.toString(num);
        }
        return "";
    }
    
    /**
     * @return the number between a bound's prefix, with or without "TWO" after it, and the first
     *         '-'; for "$TSLCITWO3-sales" and "$TSLCI3-sales" it is 3
     */
    private static String boundNumber(String metricValue, String prefix)
    {
        String withNumber = metricValue.startsWith(prefix + "TWO") ? prefix + "TWO" : prefix;
        // indexOf finds the first '-' in the whole name, so the number must sit directly before
        // it.
        return metricValue.substring(withNumber.length(), metricValue.indexOf("-"));
    }

    /**
     * Uses the same scan as getNewNumberStr but returns the largest number itself, without adding
     * one, and returns "" when that number is 0. After createOutputVarList has used "3", a list
     * holding "$TS3-sales" gives "3" again. A list whose names carry no number, such as
     * "$TS-sales", gives "", which matches the empty numStr used to build them.
     */
    public static String getNumberStr(Variable updatedmetricVar)
    {
        int  num = 0;
        int numOfCates = updatedmetricVar.getEncoder().getNumOfCategories();
        for (int i = 0; i < numOfCates; ++i)
        {
            String metricValue = updatedmetricVar.getEncoder().decode(i).toString();
            String strNum = null;
            if (metricValue.startsWith("$TSLCI"))
            {
                strNum = boundNumber(metricValue, "$TSLCI");
            }
            else if (metricValue.startsWith("$TSUCI"))
            {
                strNum = boundNumber(metricValue, "$TSUCI");
            }
            else if (metricValue.startsWith("$TSResidual"))
            {
                strNum = metricValue.substring("$TSResidual".length(), metricValue.indexOf("-"));
            }
            else if (metricValue.startsWith("$TS"))
            {
                strNum = metricValue.substring("$TS".length(), metricValue.indexOf("-")); 
            }
            
            if (strNum != null && !strNum.isEmpty())
            {
                try
                {
                    int tmpNum = Integer.valueOf(strNum);
                    if (tmpNum > num)
                    {
                        num = tmpNum;
                    } 
                }
                catch (Exception e)
                {
                    //do nothing
                }

            }
            
        }
        if (num != 0)
        {
            
            return Integer.toString(num);
        }
        return "";
    }
    
    /**
     * Gives the metric field an encoder holding the model's categories in order, followed by
     * input-only categories with no duplicates; every other variable is cloned unchanged. No
     * generated names are added, and the value field is not resized. inputDataVarList must contain
     * the metric field.
     */
    public static VarList updateDataModel(TSScoreSettings settings, VarList modelBuiltVarList, VarList inputDataVarList)
    {
        VarList updatedVarList = new VarList();
        
        for (Variable var : modelBuiltVarList)
        {
            if (var.getName().equals(settings.getMetricField()))
            {
                Variable newVar = var.clone();
                int numOfCates = var.getEncoder().getNumOfCategories();
                
                List<DataVal> categoricalVals = new ArrayList<DataVal>();
                for (int i = 0; i < numOfCates; ++i)
                {
                    DataVal metric = var.getEncoder().decode(i);
                    categoricalVals.add(metric);
                }
                Variable metricVar = inputDataVarList.getVar(var.getName());
                numOfCates = metricVar.getEncoder().getNumOfCategories();
                for (int i = 0; i < numOfCates; ++i)
                {
                    DataVal metric = metricVar.getEncoder().decode(i);
                    if(!categoricalVals.contains(metric))
                        categoricalVals.add(metric);
                }
                Encoder newEncoder = new CategoricalEncoder(categoricalVals);
                newVar.setEncoder(newEncoder);
                updatedVarList.addVar(newVar);
            }
            else
            {
                updatedVarList.addVar(var.clone());
            }
        }
        
        return updatedVarList;
    }

    /**
     * Restricts the metric encoder to the categories whose model codes appear in
     * inputMetricValueList, in that list's order, keeping any repeats. The value field's element
     * count always grows by the forecast span, whatever the forecast flags are.
     */
    public static VarList createScoreInputVarList(TSScoreSettings settings, VarList varList, List<Integer> inputMetricValueList)
    {
        VarList scoreInputVarList = new VarList();
        
        for (Variable var : varList)
        {
            if (var.getName().equals(settings.getMetricField()))
            {
                Variable newVar = var.clone();
                List<DataVal> categoricalVals = new ArrayList<DataVal>();
                for (int i = 0; i < inputMetricValueList.size(); ++i)
                {  
                	DataVal metric = var.getEncoder().decode(inputMetricValueList.get(i).intValue());
                	categoricalVals.add(metric);
                }
                
                Encoder newEncoder = new CategoricalEncoder(categoricalVals);
                newVar.setEncoder(newEncoder);
                scoreInputVarList.addVar(newVar);
            }
            else if (var.getName().equals(settings.getValueField()))
            {
                Variable newVar = var.clone();
                ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
                int newEleCount = orgEncoder.getElementCount()
                        + settings.getForecastSpan();
                newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), newEleCount));
                scoreInputVarList.addVar(newVar);
            }
            else
            {
                scoreInputVarList.addVar(var.clone());
            }
            
        }
        return scoreInputVarList;
    }

    /**
     * For each dimension field, decodes the model code to its value and encodes that value in the
     * output list at the same field index, turning model codes into output codes. dimMetricValue
     * must be at least as long as dimMetricFieldIndex.
     */
    public static int[] createOutputFieldIndex(VarList builtModelVarList, VarList outputDataVarList, int[] dimMetricFieldIndex, int[] dimMetricValue)
    {
        int[] outputIndex = new int[dimMetricFieldIndex.length];
        for (int i = 0; i < dimMetricFieldIndex.length; ++i)
        {
            DataVal dataVal = builtModelVarList.getVar(dimMetricFieldIndex[i]).getEncoder().decode(dimMetricValue[i]);
            outputIndex[i] = (int)outputDataVarList.getVar(dimMetricFieldIndex[i]).getEncoder().encode(dataVal);
        }
        return outputIndex;
    }
    
    /**
     * Rebuilds a generated name as type + number + "-" + metric, with "-" + modelID added when one
     * is given, and returns that name's code in the output variable. For example, "$TSLCI" with
     * "$TS3-sales" already in the output, metric "sales" and model "2" gives "$TSLCI3-sales-2".
     * With a null type, the plain metric value's code is returned instead.
     */
    public static int getNewMetricEncodedValue(VarList builtModelVarList, VarList outputDataVarList, int metricFieldIndex, int metricValue, String newMetricType, String modelID)
    {
        DataVal dataVal = builtModelVarList.getVar(metricFieldIndex).getEncoder().decode(metricValue);
        StringVal predictedVal = null;
        if (newMetricType == null)
        {
            predictedVal = new StringVal(dataVal.toString());
        }
        else
        {
            // The number is read from the output variable, so it matches the one getNewNumberStr
            // chose when that list was built.
            String numStr = getNumberStr(outputDataVarList.getVar(metricFieldIndex));
            if(modelID == null)
        	    predictedVal = new StringVal(newMetricType + numStr + "-" + dataVal.toString());
            else //add the modelID suffix
            	predictedVal = new StringVal(newMetricType + numStr + "-" + dataVal.toString() + "-" + modelID);
        }
        return (int)outputDataVarList.getVar(metricFieldIndex).getEncoder().encode(predictedVal);
    }
    
    /**
     * The variable at index must carry a ListEncoder, or the cast throws.
     */
    public static int getListVariableElementCount(VarList varList, int index)
    {
        Encoder e = varList.getVar(index).getEncoder();
        return ((ListEncoder)e).getElementCount();
    }
    
    /**
     * Reads a DataModel from UTF-8 XML with external entities turned off. A parse error is logged
     * and rethrown as ACException.
     */
    public static DataModel parseDataModel(InputStream inputStream)
    {
        DataModel dataModel = null;
        XMLStreamReader xmlReader = null;
        try
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8");
            dataModel = new DataModel();
            dataModel.read(xmlReader);
        }
        catch (XMLStreamException e)
        {
            log.error("Failed to parse datamodel.");
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        }
        finally
        {
            // The reader is closed whether or not parsing succeeded. An error while closing also
            // throws ACException, which replaces any exception already in flight from the try
            // block.
            if (xmlReader != null)
            {
                try
                {
                    xmlReader.close();
                }
                catch (XMLStreamException e)
                {
                    log.error("Failed to close the XML reader.");
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
            }
        }
        return dataModel;
    }
    
    /**
     * Converts the input index of the model's last point into the input index of the model's first
     * point. For example, with 10 model points whose last point lies at input index 4, the result
     * is 4+1-10 = -5, so the model starts 5 steps before the input.
     */
    public static int getStartPointRelativeIndex(TSDPOutput modelTsdp, TSDPOutput inDataTsdp)
    {
        int index = Integer.MIN_VALUE;
        
        int tRelativeIndex = ScoreUtils.getRelativeIndex(modelTsdp, inDataTsdp);
        index = tRelativeIndex + 1 -modelTsdp.getTimeVariable().length;
        
        return index;
    }
    
    /**
     * Compares only the first time of each series; both arrays must be non-empty.
     */
    public static boolean isSameBeginTime(TSDPOutput modelTsdp, TSDPOutput inDataTsdp)
    {
        double[] inputDatatimeVars = inDataTsdp.getTimeVariable();
        double[] modelbuiltTimeVars = modelTsdp.getTimeVariable();
        if (MathFun.compareDoubles(inputDatatimeVars[0], modelbuiltTimeVars[0]) == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Looks for the input's first time among the model's times by exact match. If it is not found,
     * the result is true only when the input starts before the model does. If it is found, the
     * result is true when its index is at most half the model length: with 10 model points, index
     * 5 gives true (5 <= 5.0) and index 6 gives false.
     */
    public static boolean isUseInitStatus4Fit(TSDPOutput modelTsdp, TSDPOutput inDataTsdp)
    {
        boolean isUsedInitStatus = false;
        double[] inputDatatimeVars = inDataTsdp.getTimeVariable();
        double[] modelbuiltTimeVars = modelTsdp.getTimeVariable();
        double startPointValue = inputDatatimeVars[0];
        int index = getRelativeIndex(modelbuiltTimeVars, startPointValue);
        if (index < 0)
        {
            if (startPointValue < modelbuiltTimeVars[0])
            {
                isUsedInitStatus = true;
            }
        }
        else
        {
            if (index <= (modelbuiltTimeVars.length / 2.0))
            {
                isUsedInitStatus = true;
            }
        }
        return isUsedInitStatus;
    }
    
    /**
     * Returns the position of the model's last time point on the input's index. An exact match
     * gives that index directly. Otherwise a DateTimeConvertor spanning one series' first and last
     * time maps a time from the other series, with Date storage values multiplied by 24*3600
     * before mapping.
     */
    public static int getRelativeIndex(TSDPOutput modelTsdp, TSDPOutput inDataTsdp)
    {
        int index = Integer.MIN_VALUE;
        double[] inputDatatimeVars = inDataTsdp.getTimeVariable();
        double[] modelbuiltTimeVars = modelTsdp.getTimeVariable();
        double modelbuiltPoints = modelbuiltTimeVars[modelbuiltTimeVars.length - 1];
        
        index = getRelativeIndex(inputDatatimeVars, modelbuiltPoints);

        if (index < 0)
        {
            int constVal = 1;
            double predictVal = 0.0;
            // When the input starts after the model ends, the input start is mapped onto the
            // model's grid and the result is negative. If the last model index is 9 and the input
            // start maps to 12, the result is -(12-9) = -3.
            if (inputDatatimeVars[0] > modelbuiltPoints)
            {
               //use model builting tsp
                predictVal = inputDatatimeVars[0];
                if (modelTsdp.getDateTimeStorage().equals(VariableStorage.Date))
                {
                    constVal = 24 * 3600;
                    predictVal = predictVal * 24 * 3600;
                }
                DateTimeConvertor dataConvert = DateTimeConvertorFactory.create(
                        modelbuiltTimeVars[0]*constVal, modelbuiltTimeVars[modelbuiltTimeVars.length - 1]*constVal,
                        modelTsdp.getDateTimeConvertor().getConvertorSettings());
                index = -(dataConvert.mapTime2Index(predictVal) - (modelbuiltTimeVars.length - 1));
            }
            else
            {
              //use input data tsp
                predictVal = modelbuiltPoints;
                if (inDataTsdp.getDateTimeStorage().equals(VariableStorage.Date))
                {
                    constVal = 24 * 3600;
                    predictVal = predictVal * 24 * 3600;
                }
                DateTimeConvertor dataConvert = DateTimeConvertorFactory.create(
                        inputDatatimeVars[0]*constVal, inputDatatimeVars[inputDatatimeVars.length - 1]*constVal,
                        inDataTsdp.getDateTimeConvertor().getConvertorSettings());
                index = dataConvert.mapTime2Index(predictVal);
            }
        }
  
        return index;
    }
    
    /**
     * Returns the first index whose value equals tsPoints under Double.compare, or -1.
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    private static int getRelativeIndex(double[] inputTimeVars, double tsPoints)
    {
        int index = -1;
        for (int idx = 0; idx < inputTimeVars.length; ++idx)
        {
            if (Double.compare(inputTimeVars[idx], tsPoints) == 0)
            {
                index = idx;
                break;
            }
        }
        return index;
    }
    
    /**
     * Builds a convertor over the input's first and last time, scaled by 24*3600 for Date storage,
     * and maps index to a time in those scaled units.
     */
    public static double getTimefromIndex(TSDPOutput inDataTsdp, int index)
    {
        double time = -1;
        int constVal = 1;
        double predictVal = 0.0;
        double[] inputDatatimeVars = inDataTsdp.getTimeVariable();
        
        if (inDataTsdp.getDateTimeStorage().equals(VariableStorage.Date))
        {
            constVal = 24 * 3600;
            predictVal = predictVal * 24 * 3600;
        }
        DateTimeConvertor dataConvert = DateTimeConvertorFactory.create(
                inputDatatimeVars[0]*constVal, inputDatatimeVars[inputDatatimeVars.length - 1]*constVal,
                inDataTsdp.getDateTimeConvertor().getConvertorSettings());
        time = dataConvert.mapIndex2Time(index);

        return time;
    }
    
    /**
     * A negative startPos is treated as 0. The result is -1 when no value from startPos onward is
     * missing, or when startPos is past the end.
     */
    public static int getFirstMissingValuePos(double[] data, int startPos)
    {
        int firstMissingValPos = -1;
        if (startPos < 0)
        {
            startPos = 0;
        }
        for (int i = startPos; i < data.length; ++i)
        {
            if (MissingValue.isMissing(data[i]))
            {
                firstMissingValPos = i;
                break;
            }
        }
        return firstMissingValPos;
    }

    /**
     * DataOutputStream writes straight through to the byte array, so toByteArray holds the full
     * serialized form without a flush. An IOException is wrapped in ACException.
     */
    public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data)
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(outStream);
        try
        {
            data.writeObject(dataOutput);
        }
        catch (IOException e)
        {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }

        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        return new Tuple2<String, InputStream>(name, inStream);
    }
    
    /**
     * LOGARITHMIC and SQUARE_ROOT map to their function types, and every other transformation maps
     * to "none". A null type throws NullPointerException at equals.
     */
    public static BFSharedConst.TSFunctionType createTSFunctionType(TransformationType type)
    {
        BFSharedConst.TSFunctionType tsFunctionType = null;
        if (type.equals(TransformationType.LOGARITHMIC))
        {
            tsFunctionType = BFSharedConst.TSFunctionType.fromString("logarithmic");
        }
        else if (type.equals(TransformationType.SQUARE_ROOT))
        {
            tsFunctionType = BFSharedConst.TSFunctionType.fromString("squareroot");
        }
        else
        {
            tsFunctionType = BFSharedConst.TSFunctionType.fromString("none");
        }
        return tsFunctionType;
    }
    
    /**
     * Copies the whole stream into memory and returns a ByteArrayInputStream over the bytes, which
     * can be reset and read again. A null stream gives null, and an IOException also gives null,
     * discarding any bytes already read. modelStream is not closed here.
     */
    public static ByteArrayInputStream createInternalStream(InputStream modelStream)
    {
        ByteArrayInputStream inStream = null;
        if (modelStream != null)
        {
            ByteArrayOutputStream outStream = null;
            try
            {
                outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];  
                int nLen = 0;  
                // read returns -1 only at end of stream, so zero-length reads keep the loop going.
                while((nLen = modelStream.read(buffer)) > -1){  
                    outStream.write(buffer, 0, nLen);
                }  
                outStream.close(); 
            }
            catch (IOException e)
            {
                outStream = null;
            }
            
            if (outStream != null)
            {
                inStream = new ByteArrayInputStream(outStream.toByteArray());
            }

        }
        return inStream;
    }
    
    /**
     * Used to fill the missing values in the target series with those of the fill series.
     * @param orgData
     * @param startPos
     * @param fillData
     */
    public static void fileMissingValue(double[] orgData, int startPos, double[] fillData)
    {
        // The end is bounded by both arrays. With orgData of length 10, startPos 7 and fillData of
        // length 5, the end is min(10, 12) = 10, so positions 7 to 9 take fillData[0] to
        // fillData[2] where they are missing.
        int endIndx = orgData.length < (startPos + fillData.length) ? orgData.length : (startPos + fillData.length);
        for (int i = startPos; i < endIndx; ++i)
        {
            // Values that are present are kept. A fill value may itself be missing, and it is
            // copied as it is.
            if (MissingValue.isMissing(orgData[i]))
            {
                orgData[i] = fillData[i-startPos];
            }
        }
    }

}
