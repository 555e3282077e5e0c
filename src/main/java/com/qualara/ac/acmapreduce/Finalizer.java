package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;

/**
 * The last step of a map-reduce job: merges the results of all reducers into one result.
 */
public interface Finalizer {

  void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData);

  /**
   * @param reducerResults records holding the reducers' results
   */
  void mergeReducerResults(RecordIterator reducerResults);

  ACSerializable getFinalizerResult();
}
