package com.qualara.ac.acjson.admm;

import com.qualara.ac.acjson.annotation.Persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of an ADMM optimization as the ADMM director stores it in its JSON output: whether it converged, and for
 * each iteration the global parameters, the objective and penalty functions, the averages of the
 * parameters and of the Lagrange multipliers, the penalty parameter rho and the number of records
 * that the objective covers.
 */
public class ADMMOptimHistory {

  /**
   * One iteration of the optimization
   */
  public static class Item {
    @Persistence(name = "parameters")
    private double[] globalParams;
    @Persistence(name = "objectiveFunction")
    private double objFun;
    @Persistence(name = "penaltyFunction")
    private double penFun;
    @Persistence
    private double[] paramAverage;
    @Persistence
    private double[] lagrMultiplierAverage;
    @Persistence
    private double rho;
    @Persistence(name = "numOfRecords")
    private double numRecords;

    public double[] getGlobalParams() {
      return globalParams;
    }

    public double getObjFun() {
      return objFun;
    }

    public double getPenFun() {
      return penFun;
    }

    public double[] getParamAverage() {
      return paramAverage;
    }

    public double[] getLagrMultiplierAverage() {
      return lagrMultiplierAverage;
    }

    public double getRho() {
      return rho;
    }

    public double getNumRecords() {
      return numRecords;
    }
  }

  @Persistence(name = "converged")
  private boolean isConverged;
  @Persistence(name = "history")
  private List<Item> iterHistory = new ArrayList<Item>();

  public boolean isConverged() {
    return isConverged;
  }

  public List<Item> getIterHistory() {
    return iterHistory;
  }
}
