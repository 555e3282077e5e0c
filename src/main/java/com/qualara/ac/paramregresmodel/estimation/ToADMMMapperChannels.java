package com.qualara.ac.paramregresmodel.estimation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * The channels of the answer of the map step to ADMM: "ToADMMRecordChannel", one record holding
 * the statistics.
 */
public class ToADMMMapperChannels implements Traversable<RecordChannel> {

	private final BaseAccumStats accumStats;
	private boolean hasNext = true;

	/**
	 * @param cachedRecords the records the map step keeps between iterations; this task reads its
	 *            data channel again on each call, so they are not handed on
	 */
	public ToADMMMapperChannels(BaseAccumStats accumStats, CachedRecords cachedRecords) {
		this.accumStats = accumStats;
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public RecordChannel next() {
		hasNext = false;
		return ComponentUtils.asRecordChannel("ToADMMRecordChannel", accumStats);
	}
}
