package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;

/**
 * The map step of a map-reduce job: reads the records of one data split and gives its results
 * by key.
 */
public interface Mapper {

  /**
   * @param parameters parameters of the job
   * @param varList variables of the input data
   * @param sharedData data the director shares with every mapper, or null
   */
  void initMapper(Parameters parameters, VarList varList, DataInput sharedData);

  void processRecords(RecordIterator recordIterator);

  /**
   * @return the results of the mapper by key
   */
  Map<String, ACSerializable> getMapperResults();
}
