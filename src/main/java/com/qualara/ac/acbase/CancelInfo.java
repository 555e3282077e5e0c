package com.qualara.ac.acbase;

/**
 * Cancel flag shared between a component and the algorithm it runs.
 */
public class CancelInfo {

  private volatile boolean canceled = false;

  public void setCancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }
}
