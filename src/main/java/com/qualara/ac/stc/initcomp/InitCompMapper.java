package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.prepare.PrepareMapper;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

/**
 * Map side of the INITCOMPUTE job: for each location, the cross products of the rows (1, inputs,
 * target) of its records, from which the regression of a cluster is fitted.
 */
public class InitCompMapper extends PrepareMapper {

	private String outputChannelName = "mapResultsChannel";
	private boolean processed = false;

	public InitCompMapper(Parameters parameters, DataModel dataModel, RecordIterator records) {
		initMapper(parameters, dataModel, records);
	}

	@Override
	protected void add(STCLocationStatistics s, double[] row) {
		if (s.getFcmJ().getNRows() == 0) {
			s.getFcmJ().resize(row.length);
		}
		s.getFcmJ().updateXX(row, 1.0);
	}

	public void setOutputChannelName(String name) {
		outputChannelName = name;
	}

	/** @return the channel of the locations' cross products; the records are read on the first call */
	public RecordChannel getOutputRecordChannel() {
		if (!processed) {
			process();
			processed = true;
		}
		return RecordChannelHelper.generateCustomRecordChannelMultiChunks(outputChannelName, getMapperResults());
	}
}
