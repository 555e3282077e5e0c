package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;

/**
 * Reads the series of time-series records, one record a series: the dimension and metric fields
 * give its {@link FieldID}, and the list field its values. A record whose dimension or metric value
 * its encoder does not know belongs to no series and is skipped.
 */
public class FieldRecordIterator implements Traversable<FieldRecord> {

	private final Encoder[] encoders;
	private final RecordIterator iter;
	private final int[] dimMetricFieldIndex;
	private final int valuesFieldIndex;
	private final boolean isDataEncoded;
	private FieldRecord nextRecord = null;

	/**
	 * @param varList the variables of the records
	 * @param iter the records
	 * @param dimMetricFieldIndex the record fields of the dimensions, then the metric
	 * @param valuesFieldIndex the record field of the values
	 * @param isDataEncoded whether the dimension and metric fields hold their category codes;
	 *            otherwise their values are encoded with the encoders of varList
	 */
	public FieldRecordIterator(VarList varList, RecordIterator iter, int[] dimMetricFieldIndex, int valuesFieldIndex,
			boolean isDataEncoded) {
		this(varList, varList, iter, dimMetricFieldIndex, valuesFieldIndex, isDataEncoded);
	}

	/**
	 * @param encoderVarList the variables whose encoders code the dimension and metric values,
	 *            found by the names of the fields in varList
	 */
	public FieldRecordIterator(VarList varList, VarList encoderVarList, RecordIterator iter, int[] dimMetricFieldIndex,
			int valuesFieldIndex, boolean isDataEncoded) {
		encoders = new Encoder[dimMetricFieldIndex.length];
		for (int i = 0; i < encoders.length && !isDataEncoded; i++) {
			encoders[i] = encoderVarList.getVar(varList.getVar(dimMetricFieldIndex[i]).getName()).getEncoder();
		}
		this.iter = iter;
		this.dimMetricFieldIndex = dimMetricFieldIndex;
		this.valuesFieldIndex = valuesFieldIndex;
		this.isDataEncoded = isDataEncoded;
	}

	@Override
	public boolean hasNext() {
		while (nextRecord == null && iter.hasNext()) {
			nextRecord = read(iter.next());
		}
		return nextRecord != null;
	}

	@Override
	public FieldRecord next() {
		hasNext();
		FieldRecord record = nextRecord;
		nextRecord = null;
		return record;
	}

	private FieldRecord read(Record record) {
		int[] ids = new int[dimMetricFieldIndex.length];
		for (int i = 0; i < ids.length; i++) {
			DataVal val = record.getField(dimMetricFieldIndex[i]);
			double id = isDataEncoded ? ((Number) val.getUnderlyingValue()).doubleValue() : encoders[i].encode(val);
			if (Double.isNaN(id)) {
				return null;
			}
			ids[i] = (int) id;
		}
		ListVal values = (ListVal) record.getField(valuesFieldIndex);
		double[] series = new double[values.size()];
		for (int i = 0; i < series.length; i++) {
			DataVal v = values.getElement(i);
			series[i] = v == null || v.isNull() ? Double.NaN : ((Number) v.getUnderlyingValue()).doubleValue();
		}
		return new FieldRecord(new FieldID(ids), series);
	}
}
