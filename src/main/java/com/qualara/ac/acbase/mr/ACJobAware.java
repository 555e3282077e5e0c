package com.qualara.ac.acbase.mr;

import java.util.Properties;

/**
 * Reads the capacities of the map-reduce runtime from the properties it hands to a plan.
 */
public class ACJobAware {

  private final Properties props;

  public ACJobAware(Properties props) {
    this.props = props;
  }

  /**
   * @return the number of map tasks that can run at once, 1 when not given
   */
  public int getMaxMapCapacity() {
    Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
    return value == null ? 1 : value;
  }

  /**
   * @return the number of reduce tasks that can run at once, 1 when not given
   */
  public int getMaxReduceCapacity() {
    Integer value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", props);
    return value == null ? 1 : value;
  }
}
