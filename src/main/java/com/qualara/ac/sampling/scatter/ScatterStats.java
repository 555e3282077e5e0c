package com.qualara.ac.sampling.scatter;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The <code>com.qualara.ac.sampling.scatter.ScatterStats</code> class is used to log statistics of data scatter.
 */
class ScatterStats {

  /**
   * The <code>log</code> constant is a logger of the sampling component bundle.
   */
  private static final Logger log = Logger.getLogger(ScatterStats.class);

  /**
   * The <code>holdoutSize</code> field is a number of randomly scattered records in holdout stratum.
   */
  private long holdoutSize = 0;

  /**
   * The <code>validationSize</code> field is a number of randomly scattered records in validation stratum.
   */
  private long validationSize = 0;

  /**
   * The <code>partitionSizes</code> field is a number of randomly scattered records in each partition stratum.
   */
  private long[] partitionSizes = null;

  /**
   * Constructs a collector of data scatter statistics free of any data counts.
   * @param numberBaseModels is a total amount of base models to be trained.
   */
  ScatterStats(int numberBaseModels) {
    // One counter per base model, indexed by partition key minus 3.
    partitionSizes = new long[numberBaseModels];
  }

  /**
   * Increments the holdout number of records.
   */
  void incrementHoldout() {
    ++holdoutSize;
  }

  /**
   * Increments the validation number of records.
   */
  void incrementValidation() {
    ++validationSize;
  }

  /**
   * Increments the (i)th partition number of records.
   * @param modelIndex is an index of partition record set is added to (i.e. model is trained upon).
   */
  void incrementPartition(int modelIndex) {
    // Throws ArrayIndexOutOfBoundsException if the index is not below the number of base models.
    ++partitionSizes[modelIndex];
  }

  /**
   * @return a number of randomly scattered records in holdout stratum.
   */
  long getHoldoutSize() {
    return holdoutSize;
  }

  /**
   * @return a number of randomly scattered records in validation stratum.
   */
  long getValidationSize() {
    return validationSize;
  }

  /**
   * @return a number of randomly scattered records in each partition stratum.
   */
  long[] getPartitionsSize() {
    // Returns the live array, not a copy.
    return partitionSizes;
  }

  /**
   * Sends the stats of data scatter into logs.
   */
  void dump() {
    log.debug(toString());
  }

  @Override
  public String toString() {
    // The total counts every record scattered so far; it should equal the number of input records
    // read.
    long total = holdoutSize + validationSize;
    for (long partition : partitionSizes) {
      total += partition;
    }
    return "ScatterStats [holdoutSize=" + holdoutSize + ", validationSize=" + validationSize + ", partitionSizes="
        + Arrays.toString(partitionSizes) + "], total =" + total;
  }

}
