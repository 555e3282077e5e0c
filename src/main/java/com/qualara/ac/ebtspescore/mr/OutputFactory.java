/*
 * Supplies the sort keys and the mapper and reducer record channels for a map-reduce step driven
 * by a Setting. The mapper channel wraps an input channel and passes on only records with no null
 * in any field of setting.getAllFieldInds. The reducer channel comes from a ReducerProcess.
 */
package com.qualara.ac.ebtspescore.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.util.LinkedHashSet;
import java.util.Set;

public class OutputFactory {
	/**
	 * Gives one ascending key on the id variable's name; LinkedHashSet keeps keys in insertion
	 * order, so sort priority follows the order of add calls.
	 */
	public static Set<Tuple2<String,Direction>> getSortingFields(VarList varList, Setting param){
		Set<Tuple2<String,Direction>> result = new LinkedHashSet<Tuple2<String,Direction>>();
		final String idFieldName = varList.getVar(param.getIdInd()).getName();
		result.add(new Tuple2<String,Direction>(idFieldName, Direction.ASC));
	
		return result;

	}

	/**
	 * Same shape as getSortingFields but keyed on the time variable, for the second sort.
	 */
	public static Set<Tuple2<String,Direction>> getSecondSortingFields(VarList varList, Setting param){
		Set<Tuple2<String,Direction>> result = new LinkedHashSet<Tuple2<String,Direction>>();
		final String tiFieldName = varList.getVar(param.getTimeInd()).getName();
		result.add(new Tuple2<String,Direction>(tiFieldName, Direction.ASC));
		
		return result;

	}
	
	public static RecordChannel buildMapperOutput(final RecordChannel input, final VarList varList, Setting setting){
		
		final int[] useful = setting.getAllFieldInds();
		return new RecordChannel(

		) {

			// rec buffers one read-ahead record; rec and it are fields of the channel, so every
			// iterator from getRecordIterator shares them and one pass over the input.
			Record rec = null;
			RecordIterator it = input.getRecordIterator();
		
			
			@Override
			public RecordIterator getRecordIterator() {
	
		
				return new RecordIterator(){

					@Override
					public float getProgress() {

						return 0.1f;
					}

					@Override
					public boolean hasNext() {
						if(rec==null){
							rec=precessRecord(it,varList,useful);
						}
						return rec!=null;
					}
					@Override
					public Record next() {
						// Returns the record that hasNext buffered and clears it so the next
						// hasNext reads ahead again; next relies on hasNext having filled rec.
						Record res = rec;
					
						rec=null;
						
						return res;
					}
				};
				

			}

			@Override
			public DataModel getDataModel() {
				return input.getDataModel();
			}

			@Override
			public String getName() {
				return "mapResultsChannel";
			}
		};
		
	}

	
	// Returns the next record that has no null value in any of the given fields, or null
	private static Record precessRecord(RecordIterator it, VarList varList,
			int[] inds) {
		Record res = null;
		// A null or exhausted iterator leaves res null. With inds {0, 2}, a record whose field 2
		// is null is skipped and the scan moves on.
		while(it!=null && it.hasNext()){
			boolean flag = true;
			Record one = it.next();
			for(int ind:inds){
				
				if(one.getField(ind).isNull()){
					flag = false;
					break;
				}
			}
			if(flag){
				res = one;
				break;
			}
			
		}

		return res;
	}
	
	public static RecordChannel buildReducerOutput(Setting param, RecordChannel inputChannel, VarList varList, PatternXMLParse xmlParser){
		// init must run before getResultChannel, which reads the channel the process built.
		ReducerProcess res = new ReducerProcess();
		res.init(inputChannel, varList, param,xmlParser);
		return res.getResultChannel();
		
	}
	

	
}
