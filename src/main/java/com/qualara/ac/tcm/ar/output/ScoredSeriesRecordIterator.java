/*
 * Turns each forecast series into one output record, in the order of the map's entries. The
 * record's dimension and metric fields come from the codes of the series id, the value field holds
 * the series as a list of reals, and every other field is null. Progress is the share of series
 * handed out so far.
 */
package com.qualara.ac.tcm.ar.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The records of the forecast series, one a series in the layout of the output variables: the
 * dimension and metric values its id codes, the values as a list, and no value in other fields.
 */
public class ScoredSeriesRecordIterator implements RecordIterator {

	private final ARSetting settings;
	private final VarList outputVarList;
	/**
	 * Iterator over the forecast map's entries, walked once; hasNext and next go straight through
	 * it.
	 */
	private final Iterator<Map.Entry<FieldID, double[]>> it;
	/**
	 * Number of series taken when the iterator is built, used as the denominator of getProgress.
	 */
	private final int size;
	private int count = 0;

	public ScoredSeriesRecordIterator(ARSetting settings, VarList inputVarList, VarList outputVarList,
			Map<FieldID, double[]> forecastedValues) {
		this.settings = settings;
		this.outputVarList = outputVarList;
		this.it = forecastedValues.entrySet().iterator();
		this.size = forecastedValues.size();
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public Record next() {
		Map.Entry<FieldID, double[]> e = it.next();
		count++;
		// Sized to the whole output layout, so fields that are not set below stay null in the
		// record.
		final DataVal[] vals = new DataVal[outputVarList.size()];
		int[] codes = e.getKey().getDimMetricValue();
		int[] index = settings.getDimMetricFieldIndex();
		// The codes run dimensions first and metric last, matching the order of
		// getDimMetricFieldIndex. With encoded data the dimension codes are written as raw
		// integers, but the metric code is always decoded, because the series ids already carry
		// the metric in the output coding. Example: codes {3, 7, 12} on encoded data give
		// IntVal(3), IntVal(7) and the output decoder's value for 12.
		for (int i = 0; i < codes.length; i++) {
			vals[index[i]] = settings.isDataEncoded() && i < codes.length - 1 ? new IntVal(codes[i])
					: outputVarList.getVar(index[i]).getEncoder().decode(codes[i]);
		}
		List<DataVal> list = new ArrayList<DataVal>();
		for (double v : e.getValue()) {
			// NaN, which marks a point with no value or no forecast, becomes a null real rather
			// than a number.
			list.add(Double.isNaN(v) ? RealVal.makeNull() : new RealVal(v));
		}
		vals[settings.getValueFieldIndex()] = new ListVal(DataVal.DataType.REAL, list);
		return new Record() {
			public DataVal getField(int pos) {
				return vals[pos];
			}

			public int getNumFields() {
				return vals.length;
			}
		};
	}

	@Override
	public float getProgress() {
		// An empty map counts as done. Otherwise, for example, 2 records read out of 4 gives 0.5.
		return size == 0 ? 1 : (float) count / size;
	}
}
