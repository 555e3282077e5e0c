package com.qualara.analyticframework.directorapi;

import com.qualara.datamodel.DataModel;

/**
 * A director that outputs records, with the data model of its output.
 */
public interface DataModelProducer {

	DataModel getDataModel();
}
