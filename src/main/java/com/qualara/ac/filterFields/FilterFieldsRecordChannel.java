package com.qualara.ac.filterFields;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * Presents the input records through fieldsMapping, so output field i reads input field
 * fieldsMapping[i].
 */
public class FilterFieldsRecordChannel implements RecordChannel{

	private RecordChannel inputData;
	
	
	private DataModel dataModel;
	
	private Integer[] fieldsMapping;

	public FilterFieldsRecordChannel(RecordChannel inputData, DataModel dataModel, Integer[] fieldsMapping) {
		super();
		this.inputData = inputData;
		this.dataModel = dataModel;
		this.fieldsMapping = fieldsMapping;
	}

	@Override
	public RecordIterator getRecordIterator() {
		// Each call starts a fresh pass over the input; every returned iterator reads its own pass.
		final RecordIterator passIterator = inputData.getRecordIterator();
		return new RecordIterator() {
			
			@Override
			public boolean hasNext() {
				return passIterator.hasNext();
			}
			
			/**
			 * Here we create a new output record from given input record.
			 * We take original values to the new records according to fieldsMapping 
			 */
			@Override
			public Record next() {
				final Record originalRedc = passIterator.next();
				// Values are read from the input record on each access, not copied.
				Record newRecord = new Record(){

					@Override
					public DataVal getField(int pos) {
						// Throws ArrayIndexOutOfBoundsException for a position outside the
						// mapping, just as an unmapped position would.
						return originalRedc.getField(fieldsMapping[pos]);
					}

					@Override
					public int getNumFields() {
						return fieldsMapping.length;
					}

				};
				
				// Carries the key of the input record over to the filtered record.
				return AFUtils.toKeyedRecord(originalRedc, newRecord);
			}
			
			@Override
			public float getProgress() {
				return passIterator.getProgress();
			}
		};

	}

	@Override
	public String getName() {
		return "filterFieldsRecordChannel";
	}

	@Override
	public DataModel getDataModel() {
		return dataModel;
	}

}
