package com.qualara.ac.sampling.scatter;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

/**
 * The <code>com.qualara.ac.sampling.scatter.ScatterRecordChannel</code> class is a supplier of scattered records.
 */
public class ScatterRecordChannel implements RecordChannel {

  /**
   * The <code>recordIterator</code> field is an iterator of scattered records.
   */
  private ScatterRecordIterator recordIterator;

  /**
   * The <code>recordChannel</code> field is a channel of original data records.
   */
  private RecordChannel recordChannel;

  /**
   * Constructs a supplier of scattered records.
   * @param scatterContext is a shared context of a scatter sampling component.
   */
  public ScatterRecordChannel(ScatterContext scatterContext) {
    this.recordIterator = new ScatterRecordIterator(scatterContext);
    this.recordChannel = scatterContext.getRecordChannel();
  }

  @Override
  public RecordIterator getRecordIterator() {
    return recordIterator;
  }

  @Override
  public String getName() {
    return "samplingScatterRecordChannel";
  }

  @Override
  public DataModel getDataModel() {
    return recordChannel.getDataModel();
  }

}
