package com.qualara.ac.acbase;

/**
 * Basic definitions for the library
 */
public interface ACConstants {

  /**
   * Lifecycle states of a run; the order lists the normal progression, with Canceled and Failed as
   * terminal alternatives to Finished.
   */
  enum State {
    Loaded,
    Initialized,
    Running,
    Finished,
    Canceled,
    Failed
  }

  /**
   * Model container ID for PMML
   */
  public static final String CONTAINER_ID_PMML = "PMML";

  /**
   * Model container ID for STATXML
   */
  public static final String CONTAINER_ID_STATXML = "StatXML";

  /**
   * Model container ID for ASL
   */
  public static final String CONTAINER_ID_ASL = "ASL";

  /**
   * Model container ID for ModelCapabilities file
   */
  public static final String CONTAINER_ID_MODEL_CAPABILITIES = "ModelCapabilities";

  /**
   * Container entry ID for input data model file
   */
  public static final String ENTRY_SCORE_INPUT_DATAMODEL = "ScoreInputDataModel";

  /**
   * Container entry ID for output data model file
   */
  public static final String ENTRY_SCORE_OUTPUT_DATAMODEL = "ScoreOutputDataModel";

  /**
   * Container entry ID for scoring properties file
   */
  public static final String ENTRY_SCORE_MODEL_PROP = "ScoreModelProp";

  /**
   * Version of the library
   */
  public static final String VERSION = "9.0.0.0";

  /**
   * Copyright of the library
   */
  public static final String COPYRIGHT = "(c) Copyright Northwind 2013";

  /**
   * Vendor of the library
   */
  public static final String VENDOR = "Northwind";

  /**
   * Channel name for the mapper's shared data
   */
  public static final String MAPPER_SHAREDDATE_NAME = "mapSharedDataChannel"; 
  
  /**
   * Channel name for the reducer's shared data, different name to mapper 
   */
  public static final String REDUCER_SHAREDDATE_NAME = "redSharedDataChannel";
  
  /**
   * Channel name for the finalizer's shared data, different name to mapper 
   */
  public static final String FINALIZER_SHAREDDATE_NAME = "finSharedDataChannel";
  
  /**
   * Channel name for the mapper's results
   */
  public static final String MAPPER_RESULTS_NAME = "mapResultsChannel";
  
  /**
   * Channel name for the reducer's results, different name to mapper 
   */
  public static final String REDUCER_RESULTS_NAME = "redResultsChannel";
  
  /**
   * Channel name for the cache
   */
  public static final String CACHECHANNEL = "cacheChannel";
  
  /**
   * Channel name for the mapper's instructions
   */
  public static final String MAPPER_INSTRUCTIONS_NAME = "mapInstructions";

  /**
   * Data type
   */
  public enum DataType {
    /**
     * Marks which role a data set plays in a run; Other covers any data outside the three named
     * roles.
     */
    Training,
    Testing,
    Validation,
    Other
  }
}
