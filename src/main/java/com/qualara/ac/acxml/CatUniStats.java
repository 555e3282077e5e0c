package com.qualara.ac.acxml;

import java.util.ArrayList;
import java.util.List;

/**
 * Univariate statistics of the categorical fields for StatXML.
 */
public class CatUniStats {

  private final List<CatUniStat> catUniStats = new ArrayList<CatUniStat>();

  public void addCatUniStat(CatUniStat catUniStat) {
    catUniStats.add(catUniStat);
  }

  public List<CatUniStat> getCatUniStats() {
    return catUniStats;
  }
}
