/*
 * Builds the two output channels of the AR mapper: a custom status channel named
 * "AR_Forecast_Status" and a "mapResultsChannel" of forecast records. createForecastMapOutChannel
 * reads this mapper's MapInstruction, derives the output variable list, and runs ARForecastMapper
 * to completion. It then wraps the forecast values and the result status as channels. The output
 * variable list extends the metric field with "_predicted" categories and lengthens the value list
 * by the forecast span. The same list drives both the record iterator and the output data model.
 */
package com.qualara.ac.tcm.ar.output;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.ar.mr.ARForecastMapper;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutRecordChannelFactory {   
	   public static Traversable<? extends RecordChannel> createForecastMapOutChannel(
			   final ARSetting settings, 
			   final VarList inputVarList, 
			   final RecordChannel inputRecordChannel,
			   final RecordChannel instructions,             
               final ReadableContainer tcmxmlCon, 
               final VarList builtModelVarList
	  ) {          		  
		 
          // Reads the single MapInstruction serialised into this mapper's instruction channel; its
          // entry names are what ARForecastMapper receives.
          MapInstruction  instruction = ComponentUtils.readObject(MapInstruction.class, instructions);

          final VarList outputVarList = createOutputVarList(settings, inputVarList);
         
          RecordChannel forecastOutput = null;
          //-here we first do forecast.     
         
          ARForecastMapper arForecastMapper = new ARForecastMapper(
        		  settings,
        		  inputVarList,
        		  outputVarList,
        		  tcmxmlCon,
        		  instruction.getEntryList(),
        		  builtModelVarList,
        		  inputRecordChannel       		    
        );      
          // The forecast runs here, before any record iterator is requested; the results are held
          // in memory keyed by FieldID.
          arForecastMapper.doForecast();    
          Map<FieldID, double[]> forecastResult = arForecastMapper.getForecastedVal();
         
          forecastOutput = createScoredSeriesOutputChannel(
        		  settings, 
        		  inputVarList, 
        		  outputVarList, 
        		  forecastResult,
        		  inputRecordChannel.getDataModel(),
        		  inputRecordChannel,   
	        	  null
        );          
         Map<String, ACSerializable> forecastResultStatus = arForecastMapper.getResultStatus(); 
         RecordChannel forecastOutputStatus = RecordChannelHelper.generateCustomRecordChannel("AR_Forecast_Status", forecastResultStatus);
         // The status channel comes first in the returned traversal, followed by the forecast
         // records.
         return AFUtils.toTraversable(new RecordChannel[]{forecastOutputStatus, forecastOutput});
       } 
        
    private static RecordChannel createScoredSeriesOutputChannel(      	   
    	   final ARSetting settings,          
    	   final VarList inputVarList, 
		   final VarList outputVarList, 
		   final Map<FieldID, double[]> forecastedValues,
           final DataModel rawDataModel,
           final RecordChannel inputRecordChannel,
           final List<String> outputTargetList) {
        
        // Each getRecordIterator call returns a fresh iterator over the same precomputed
        // forecasts, so the records can be read more than once; getDataModel rebuilds the model on
        // every call.
        return new RecordChannel() {
            @Override
            public String getName() {
                return "mapResultsChannel";
            }
            @Override
            public RecordIterator getRecordIterator() {
                return new ScoredSeriesRecordIterator(settings, inputVarList, outputVarList, forecastedValues);
            }

            @Override
            public DataModel getDataModel() {            	
            	OutDataModelHelper outDMHelper = new OutDataModelHelper(); 
            	outDMHelper.buildOutputDataModel(settings, outputVarList);
            	return outDMHelper.getOutputDataModel();       
            }
        };
    }
    
	public static VarList createOutputVarList(ARSetting settings, VarList inputDataVarList){
			VarList outputVarList = new VarList();
			for (Variable var : inputDataVarList){
				// The metric field is re-encoded. For example, categories "sales" and "cost" with
				// no selection list and original output switched on become "sales",
				// "sales_predicted", "cost" and "cost_predicted".
				if (var.getName().equals(settings.getMetricField())){					
					Variable newVar = var.clone(); 
					//-output Category dummies
					int numOfCates = var.getEncoder().getNumOfCategories();
					List<DataVal> categoricalVals = new ArrayList<>();
					for (int i=0; i<numOfCates; i++){
						// A null selection list means every category is emitted.
						if (settings.getMetricValueList()==null){
							 
							DataVal metric = var.getEncoder().decode(i);
							//-output both the original series and predicted series
							if (settings.isOutOriginalVal()) 
						        categoricalVals.add(metric); //-output the original series 
							StringVal metricPredicted = new StringVal(metric.toString()+"_"+"predicted");
							categoricalVals.add(metricPredicted); //-output the predicted series
						}
						else{
							//-check if the current metricVal is in the selected list in mapper.
							DataVal metric = var.getEncoder().decode(i);
							// Categories are matched against the selection by their string form.
							// With the selection ["cost"] and original output off, only
							// "cost_predicted" remains.
							if (settings.getMetricValueList().contains(metric.toString())){
								if (settings.isOutOriginalVal()) 
									categoricalVals.add(metric); //-output the original series
							StringVal metricPredicted = new StringVal(metric.toString()+"_"+"predicted");
							categoricalVals.add(metricPredicted); //-output the predicted series
							}
						}				
					}
					Encoder newEncoder = new CategoricalEncoder(categoricalVals);
					newVar.setEncoder(newEncoder);
					outputVarList.addVar(newVar);
				}
				else if(var.getName().equals(settings.getValueField())){					
					Variable newVar = var.clone();
					//-Add forecast span as list's element count						
					ListEncoder orgEncoder = (ListEncoder)var.getEncoder();
					int newEleCount = orgEncoder.getElementCount();
					// For example, a 24-element series with a forecast span of 6 becomes a
					// 30-element continuous list.
					newEleCount += settings.getForecastSpan();
					newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), newEleCount));
					outputVarList.addVar(newVar);					
				}
				else {
					// Other variables are copied unchanged, which keeps indexes aligned with the
					// input list.
					outputVarList.addVar(var.clone());
				}
			}			
			return outputVarList;
	} 
	
	
}
