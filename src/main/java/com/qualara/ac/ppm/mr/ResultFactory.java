/*
 * Maps each MapReduceJob stage to what that stage needs: fresh map, reduce and finalizer result
 * objects, the column layout (DataModel) of its rows, and its primary and secondary sort keys. All
 * methods are static and hold no state, and each switches over the same seven job values. The
 * column names come from the shared constants below, and for every job the sort keys name columns
 * of that job's layout. A job value without a case gets null from the three result factories and
 * from createDataModel, and an empty set from the two sort-key methods.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingFinalizerResult;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingMapperResult;
import com.qualara.ac.ppm.mr.detectmissing.DetectingMissingReduceResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovFinalizerResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovReduceResult;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveFinalizerResult;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveMapResult;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveReduceResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreFinalizerResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreMapResult;
import com.qualara.ac.ppm.mr.innerscore.InnerScoreReduceResult;
import com.qualara.ac.ppm.mr.refitarmodel.RefitArModelFinalizerResult;
import com.qualara.ac.ppm.mr.refitarmodel.RefitArModelMapResult;
import com.qualara.ac.ppm.mr.refitarmodel.RefitArModelReduceResult;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelFinalizer;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelMapResult;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelReduceResult;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstFinalizer;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstMapResult;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstReduceResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ResultFactory {
	/**
	 * Column names shared by the layouts and the sort keys; renaming one changes both at once.
	 */
	public static final String FIELDNAME_PPM_LOCATION_INDEX = "PPM_LOCATION_INDEX";
	public static final String FIELDNAME_PPM_TIME = "PPM_TIME";
	public static final String FIELDNAME_PPM_Z = "Z";
	public static final String FIELDNAME_PPM_TIMEBLOCK_KEY = "TIME_BLOCK_KEY";
	public static final String FIELDNAME_TaskId = "taskId";
	public static final String FIELDNAME_ACSerial = "ACSerializable";
	public static final int AR_list1_size = 1;
	public static final int AR_list2_size = 1;
	public static final int FIRMODELCHEKC_list1_size = 1;
	public static final int FIRMODELCHEKC_list2_size = 2;
	
	/**
	 * Returns a new map-phase result object on each call. A job with no case here falls to default
	 * and returns null, and a null mrJob makes the switch throw NullPointerException.
	 */
	public static PPMMapResult generateMapResult(MapReduceJob mrJob) {
		PPMMapResult result = null;
		switch(mrJob) {
		case MISSING_DETECTING:
			result = new DetectingMissingMapperResult();
			break;
		case FIT_AR_MODEL:
			result = new AutoRegresiveMapResult();
			break;
		case ESTIMATE_COVARIANCE:
			result = new EstimateCovMapResult();
			break;
		case REFIT_AR_MODEL:
			result = new RefitArModelMapResult();
			break;
		case REFIT_REGRESSION:
			result = new RefitRegressionModelMapResult();
			break;
		case TRAINING_INST:
			result = new TrainingInstMapResult();
			break;
		case POST_ESTIMATION:
			result = new InnerScoreMapResult();
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Reduce-phase counterpart of generateMapResult, with the same null result for jobs that have
	 * no case.
	 */
	public static PPMReduceResult generateReduceResult(MapReduceJob mrJob) {
		PPMReduceResult result = null;
		switch(mrJob) {
		case MISSING_DETECTING:
			result = new DetectingMissingReduceResult();
			break;
		case FIT_AR_MODEL:
			result = new AutoRegresiveReduceResult();
			break;
		case ESTIMATE_COVARIANCE:
			result = new EstimateCovReduceResult();
			break;
		case REFIT_AR_MODEL: 
			result = new RefitArModelReduceResult();
			break;
		case REFIT_REGRESSION:
			result =  new RefitRegressionModelReduceResult();
			break;
		case TRAINING_INST:
			result = new TrainingInstReduceResult();
			break;
		case POST_ESTIMATION:
			result = new InnerScoreReduceResult();
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Finalizer-phase counterpart; it returns null for unlisted jobs in the same way.
	 */
	public static PPMFinalizerResult generateFinalizerResult(MapReduceJob mrJob) {
		PPMFinalizerResult result = null;
		switch(mrJob) {
		case MISSING_DETECTING:
			result = new DetectingMissingFinalizerResult();
			break;
		case FIT_AR_MODEL:
			result = new AutoRegresiveFinalizerResult();
			break;
		case ESTIMATE_COVARIANCE:
			result = new EstimateCovFinalizerResult();
			break;
		case REFIT_AR_MODEL: 
			result =  new RefitArModelFinalizerResult();
			break;
		case REFIT_REGRESSION:
			result = new RefitRegressionModelFinalizer();
			break;
		case TRAINING_INST: 
			result = new TrainingInstFinalizer();
			break;
		case POST_ESTIMATION:
			result = new InnerScoreFinalizerResult();
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Builds the layout with anonymous subclasses whose instance initializers assign fields and
	 * add one Field per tuple, so columns keep the list's order. An empty list skips all of this
	 * and returns null. fieldList, varName and storageType must be final because the anonymous
	 * classes read them.
	 */
	private static DataModel createDataModel(final List<Tuple2<String, Storage>> fieldList) {
		DataModel result = null;
		if (fieldList.size()>0) { 	

			result = new DataModel(){
				{
					fields = new Fields() {
						{
							for (int i=0 ; i<fieldList.size() ; i++){
								final String varName = fieldList.get(i)._1();
								final Storage storageType = fieldList.get(i)._2();
								addField(new Field() { 
								{
									name = varName;
									storage = storageType;	
								 }
								});
							}
						}
					};
				}
			};
		}
		return result;
	}
	/**
	 * The data model of map result, reduce result, finalizer result
	 */
	public static DataModel createDataModel(MapReduceJob mrJob, VarList varList, PPMSettings settings) {
		// Each tuple is a column name and its storage type, in column order; the private overload
		// turns the list into a DataModel.
		List<Tuple2<String, Storage>> fieldList = new ArrayList<Tuple2<String,Storage>>();
		switch(mrJob) {
			case MISSING_DETECTING:				
				// Adds one REAL column per configured location field, named after the variable at
				// that index in varList. For example, location indexes [3, 5] naming lat and lon
				// give the columns lat, lon, ACSerializable. The last of these has UNKNOWN storage
				// because it holds a serialized object rather than a number.
				for (int i =0; i<settings.getLocationFieldList().size(); i++) {
			    	Variable var = varList.getVar(settings.getLocationFieldList().get(i));
			    	fieldList.add(new Tuple2<String, Storage>(var.getName(), Storage.REAL));
		    	}
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_ACSerial, Storage.UNKNOWN));
				break;				
			case FIT_AR_MODEL:
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_Z, Storage.REAL));
				break;
			case ESTIMATE_COVARIANCE:
				// Block key first, then time, location index, Z, and Y.
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL));				
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT));				
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_Z, Storage.REAL));				
				// Y is spelled out as a literal, so no constant links it to other code.
				fieldList.add(new Tuple2<String, Storage>("Y", Storage.REAL));				
				break;
			case REFIT_AR_MODEL:
				// The same columns as ESTIMATE_COVARIANCE, but without Y.
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT));				
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_Z, Storage.REAL));
				break;
				
			case REFIT_REGRESSION:
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT));
			    // Inputs follow the three key columns in settings order, and the target comes
			    // last. For example, inputs [2, 4] and target 7 give TIME_BLOCK_KEY, PPM_TIME,
			    // PPM_LOCATION_INDEX, then the names of variables 2, 4 and 7.
			    for(int i=0; i< settings.getInputFieldList().size(); i++) {			    	
			    	Variable var = varList.getVar(settings.getInputFieldList().get(i));
			    	fieldList.add(new Tuple2<String, Storage>(var.getName(), Storage.REAL));			    	
			    }
			    // This var is in scope for the rest of the switch body, so a later case cannot
			    // declare another var. That is why TRAINING_INST uses varTraining.
			    Variable var = varList.getVar(settings.getTargetField());
				fieldList.add(new Tuple2<String, Storage>(var.getName(), Storage.REAL));
				break;

			case TRAINING_INST:
				// The same layout as REFIT_REGRESSION: three key columns, the inputs in settings
				// order, then the target.
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIMEBLOCK_KEY, Storage.INT));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT));
				for(int i=0; i< settings.getInputFieldList().size(); i++) {			    	
			    	Variable varTraining = varList.getVar(settings.getInputFieldList().get(i));
			    	fieldList.add(new Tuple2<String, Storage>(varTraining.getName(), Storage.REAL));			    	
			    }
			    Variable varTraining = varList.getVar(settings.getTargetField());
				fieldList.add(new Tuple2<String, Storage>(varTraining.getName(), Storage.REAL));
				break;
		
			case POST_ESTIMATION:
				// Location index comes before time here, unlike the time-block layouts.
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_LOCATION_INDEX, Storage.INT));
				fieldList.add(new Tuple2<String, Storage>(FIELDNAME_PPM_TIME, Storage.REAL));
				fieldList.add(new Tuple2<String, Storage>("PredictY", Storage.REAL));
				fieldList.add(new Tuple2<String, Storage>("InitYsq", Storage.REAL));
				break;
		
			default:
				break;
		}				
		// For a job with no case the list stays empty, so the result is null.
		DataModel result = createDataModel(fieldList);
		return result;
	}
	
	/**
	 * sorting field name list for map phase and reduce phase
	 */
	public static Set<Tuple2<String, SortSpec.Direction>> getSortingFields(MapReduceJob mrJob, VarList varList, PPMSettings settings) {
		// LinkedHashSet keeps insertion order, and callers can read that order as sort priority.
		Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
		switch(mrJob) {
		case MISSING_DETECTING:
			// Sorts by every location variable in settings order, which matches the order of the
			// location columns in the MISSING_DETECTING layout.
			for (int i=0; i<settings.getLocationFieldList().size() ; i++) {
				Integer index  = settings.getLocationFieldList().get(i);
				result.add(new Tuple2<String, SortSpec.Direction>(varList.getVar(index).getName()
						, SortSpec.Direction.ASC));
			}
			break;
		case FIT_AR_MODEL:
			// Groups rows by location so that each location's series stays together.
			result.add(new Tuple2(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
			break;
		case ESTIMATE_COVARIANCE:
			// The four time-block jobs all use TIME_BLOCK_KEY as their primary key, so each block
			// is handled as one group.
			result.add(new Tuple2(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
			break;
		case REFIT_AR_MODEL:
			result.add(new Tuple2(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
			break;
		case REFIT_REGRESSION:
			result.add(new Tuple2(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
			break;
		case TRAINING_INST:
			result.add(new Tuple2(FIELDNAME_PPM_TIMEBLOCK_KEY, SortSpec.Direction.ASC));
			break;
		case POST_ESTIMATION:
			// Like FIT_AR_MODEL, POST_ESTIMATION groups rows by location index.
			result.add(new Tuple2(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
			break;
		default:
			break;
		}
		return result;
	}
	/**
	 * secondary sorting field name list for map phase and reduce phase
	 */
	public static Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields(MapReduceJob mrJob) {
		// These keys order rows inside each group formed by getSortingFields. Unlike that method,
		// this one needs no VarList or settings because it uses only fixed column names.
		Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
		switch(mrJob) {
		case MISSING_DETECTING:
			// No secondary order; the location variables already make up the whole primary key.
			break;
		case FIT_AR_MODEL:
			// Inside each location group, rows are sorted by time.
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
			break;
		case ESTIMATE_COVARIANCE:			
			// Inside each time block, rows are ordered by time and then by location index. For
			// example, rows (t=2,loc=1), (t=1,loc=3) and (t=1,loc=0) come out as (1,0), (1,3),
			// (2,1).
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
			break;
		case REFIT_AR_MODEL:
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
			break;
		case REFIT_REGRESSION:
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
			break;
		case TRAINING_INST:		
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_LOCATION_INDEX, SortSpec.Direction.ASC));
			break;
		case POST_ESTIMATION:
			// Inside each location group, rows are sorted by time, matching FIT_AR_MODEL.
			result.add(new Tuple2<String, SortSpec.Direction>(FIELDNAME_PPM_TIME, SortSpec.Direction.ASC));
			break;
		default:
			break;
		}
		return result;
	}

}
