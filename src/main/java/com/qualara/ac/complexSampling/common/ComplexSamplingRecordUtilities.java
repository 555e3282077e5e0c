package com.qualara.ac.complexSampling.common;

import com.qualara.ac.complexSampling.stratified.StratificationKeyFields;
import com.qualara.ac.complexSampling.stratified.StratumKeyValue;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Record helpers shared by the mapper and the reducer: the stratum key of a record, its frequency
 * and the record with a new frequency weight. Positions are those of the settings' data model.
 */
public class ComplexSamplingRecordUtilities {

	private final ComplexSamplingSettings settings;

	public ComplexSamplingRecordUtilities(final ComplexSamplingSettings settings) {
		this.settings = settings;
	}

	public ComplexSamplingSettings getSettings() {
		return this.settings;
	}

	/**
	 * @return the values of the key fields of the record, in key order
	 */
	public StratumKeyValue makeStratumKey(final Record record) {
		final StratificationKeyFields keyFields = this.settings.getKeyFields();
		final List<DataVal> values = new ArrayList<DataVal>(keyFields.size());
		for (int i = 0; i < keyFields.size(); i++) {
			values.add(record.getField(keyFields.getDataModelPosition(i)));
		}
		return new StratumKeyValue(values);
	}

	/**
	 * @return the data model position of the frequency field, or null when there is none
	 */
	public Integer getFrequencyFieldPosition() {
		return this.settings.getFrequencyField() == null ? null : this.settings.getFrequencyField()._2();
	}

	/**
	 * @return the number of units the record stands for: its frequency value (rounded, 0 when
	 *         missing), or 1 without a frequency field
	 */
	public Long getFrequency(final Record record) {
		final Integer pos = getFrequencyFieldPosition();
		if (pos == null) {
			return 1L;
		}
		final DataVal value = record.getField(pos);
		if (value == null || value.isNull()) {
			return 0L;
		}
		return Math.round(((Number) value.getUnderlyingValue()).doubleValue());
	}

	/**
	 * @return the record with the frequency field set to the weight, in the field's storage
	 */
	public Record setFrequencyWeight(final Record record, final long weight) {
		final int pos = getFrequencyFieldPosition();
		final DataVal weightVal = this.settings.getFrequencyField()._1().getStorage() == Storage.INT
				? new IntVal(weight) : new RealVal(weight);
		return new Record() {

			@Override
			public DataVal getField(final int p) {
				return p == pos ? weightVal : record.getField(p);
			}

			@Override
			public int getNumFields() {
				return record.getNumFields();
			}
		};
	}
}
