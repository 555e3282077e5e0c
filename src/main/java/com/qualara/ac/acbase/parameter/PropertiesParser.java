package com.qualara.ac.acbase.parameter;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;

import java.util.Properties;

/**
 * Reads typed values from properties.
 */
public class PropertiesParser {

  private final Properties props;

  public PropertiesParser(Properties props) {
    this.props = props;
  }

  /**
   * @return the int value of the property, or defaultValue when it is not set
   */
  public Integer getInt(String name, Integer defaultValue) {
    Integer value = ACMapReduceUtils.getIntProperty(name, props);
    return value == null ? defaultValue : value;
  }
}
