/*
 * Builds the mapper's output data model and the records that fill it. Generated columns are placed
 * ahead of the input fields: __record_type__ when no record count is set, then __split_id__ and
 * __record_id__ in repeatable mode. Records are wrapped lazily in Record views that shift
 * positions and delegate to the inner record. The layout helpers in addExtraFields and
 * getOutputDataModel must keep the same column order.
 */
package com.qualara.ac.complexSampling.mapper;

import com.qualara.ac.complexSampling.common.ComplexSamplingRecordUtilities;
import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.ac.complexSampling.stratified.StratumKeyValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

public class MapperRecordUtilities extends ComplexSamplingRecordUtilities {

	MapperRecordUtilities(ComplexSamplingSettings settings) {
		super(settings);
	}

	/**
	 * The column order here must match the wrapping in addExtraFields. For example, with no record
	 * count, repeatable mode and 3 input fields, there are 6 columns, and output position 4 maps
	 * to input position 1.
	 */
	DataModel getOutputDataModel() {
		return new DataModel(getSettings().getDataModel()) {
			{
				fields = new Fields() {
					{
						if (!getSettings().hasRecordCount()) {
							addField(new Field(
									"__record_type__",
									Measure.CONTINUOUS, Storage.INT, Role.INPUT));
						}
						if (getSettings().isRepeatable()) {
							addField(new Field(
									"__split_id__",
									Measure.CONTINUOUS, Storage.INT, Role.INPUT));
							addField(new Field(
									"__record_id__",
									Measure.CONTINUOUS, Storage.INT, Role.INPUT));
						}
						for (Field f : getSettings().getDataModel().getFields()) {
							addField(f);
						}
					}
				};
			}
		};

	}

	Record makeDataRecord(Record inputRecord, long recordId) {
		// Data records always get record type 1.
		return addExtraFields(inputRecord, recordId, 1);
	}

	public Record makeDataRecord(Record inputRecord, long selectionWeight,
			long recordId) {
		// Without a frequency field the selection weight is discarded; with one, the weight
		// replaces the record's frequency value.
		if (getFrequencyFieldPosition() == null) {
			return addExtraFields(inputRecord, recordId, 1);
		} else {
			return addExtraFields(setFrequencyWeight(inputRecord,
					selectionWeight), recordId, 1);
		}
	}

	Record makeSummaryRecord(StratumKeyValue key, Long count) {
		// Summary records get record type 0 and record id 0, so they sort before the data of their
		// stratum.
		return addExtraFields(makeStratumCountRecord(key, count), 0, 0);
	}

	private Record addExtraFields(Record inputRecord, long recordId,
			int recordType) {
		Record record = inputRecord;
		if (getSettings().isRepeatable()) {
			// Repeatability columns are added first, and the record-type wrapper then goes
			// outermost, which puts the type at position 0, as in the data model.
			record = addRepeatabilityFields(record, recordId);
		}
		if (!getSettings().hasRecordCount()) {
			record = addRecordTypeField(record, recordType);
		}
		return record;
	}

	private Record addRepeatabilityFields(final Record inputRecord,
			final long recordId) {

		return new Record() {

			@Override
			public DataVal getField(int pos) {
				if (pos == 0) {
					// __split_id__ is the task key, so it is constant for every record from one
					// mapper.
					return new IntVal(getSettings().getTaskKey());
				} else if (pos == 1) {
					return new IntVal(recordId);
				} else
					return inputRecord.getField(pos - 2);
			}

			@Override
			public int getNumFields() {
				return inputRecord.getNumFields() + 2;
			}

		};
	}

	private Record addRecordTypeField(final Record inputRecord,
			final int recordType) {
		return new Record() {

			@Override
			public DataVal getField(int pos) {
				if (pos == 0)
					return new IntVal(recordType);
				else
					return inputRecord.getField(pos - 1);
			}

			@Override
			public int getNumFields() {
				return inputRecord.getNumFields() + 1;
			}

		};
	}

	/**
	 * Laid out on the input data model plus one trailing column. Key-field positions carry the
	 * stratum key, the position equal to the input field count carries the count, and every other
	 * position is null. For example, with 4 input fields and a key at position 2, position 2 holds
	 * the key value, position 4 holds the count, and positions 0, 1 and 3 are null.
	 */
	private Record makeStratumCountRecord(final StratumKeyValue keyValue,
			final Long stratumCount) {
		return new Record() {

			@Override
			public DataVal getField(int pos) {
				if (getSettings().getKeyFields()
						.containsDataModelPosition(pos))
					return keyValue.get(getSettings().getKeyFields()
							.keyPositionByDataModelPosition(pos));
				else if (pos == getSettings().getDataModel().getFields()
						.getNumberOfFields())
					return new IntVal(stratumCount.longValue());
				else
					return IntVal.makeNull();
			}

			@Override
			public int getNumFields() {
				return getSettings().getDataModel().getFields()
						.getNumberOfFields() + 1;
			}

		};
	}

}
