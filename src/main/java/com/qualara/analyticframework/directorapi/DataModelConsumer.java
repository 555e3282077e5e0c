package com.qualara.analyticframework.directorapi;

import com.qualara.datamodel.DataModel;

/**
 * A director that needs the data model of its input data; it is set before init.
 */
public interface DataModelConsumer {

	void setDataModel(DataModel dataModel);
}
