package com.qualara.ac.aclifetime.dp.mr.pdf;

import java.util.ArrayList;

import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * The time points collector of the parametric distribution fit, which fits one distribution a
 * group: its partitions are the groups alone.
 */
public class PDFTimePointsCollector extends TimePointsCollector {

	public PDFTimePointsCollector(DPSettings settings) {
		super(settings, null);
	}

	@Override
	protected Partition getPartition(Record record) {
		Partition partition = super.getPartition(record);
		return partition == null ? null : new Partition(new ArrayList<DataVal>(), partition.group);
	}
}
