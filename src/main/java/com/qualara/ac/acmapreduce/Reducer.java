package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;

/**
 * The reduce step of a map-reduce job: merges the mappers' results of its keys.
 */
public interface Reducer {

  void initReducer(Parameters parameters, VarList varList, DataInput sharedData);

  /**
   * @param iterator records holding the mappers' results
   */
  void mergeMapperResults(RecordIterator iterator);

  /**
   * @return the results of the reducer by key
   */
  Map<String, ACSerializable> getReduceResults();
}
