package com.qualara.ac.acbase.mr;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Logs how long each map-reduce job of a director takes: the map-reduce computation, then the
 * director's own work on its results.
 */
public class ACMRJobsLog {

  private static final Logger log = Logger.getLogger(ACMRJobsLog.class);

  private final List<String> entries = new ArrayList<String>();
  private String job = null;
  private long start = 0;
  private long mrEnd = 0;

  /**
   * Mark the start of a map-reduce job
   */
  public void startMRJob(String jobName) {
    job = jobName;
    start = System.currentTimeMillis();
    mrEnd = start;
  }

  /**
   * Mark the end of the map-reduce computation of the current job
   */
  public void endOfMRComputation() {
    mrEnd = System.currentTimeMillis();
  }

  /**
   * Mark the end of the director's work on the current job's results
   */
  public void endOfContoller() {
    long end = System.currentTimeMillis();
    entries.add(job + ": map-reduce " + (mrEnd - start) + " ms, controller " + (end - mrEnd) + " ms");
  }

  /**
   * Write the times of all jobs to the log
   */
  public void dumpLogInfo() {
    for (String entry : entries) {
      log.info(entry);
    }
  }
}
