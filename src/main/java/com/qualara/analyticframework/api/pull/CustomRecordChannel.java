package com.qualara.analyticframework.api.pull;

/**
 * A record channel of keyed records that components hand to each other (map results, shared data)
 * beside the data channels; {@code AFUtils.filterOutCustomRecordChannels} leaves these out.
 */
public interface CustomRecordChannel extends RecordChannel {

	@Override
	KeyedRecordIterator getRecordIterator();
}
