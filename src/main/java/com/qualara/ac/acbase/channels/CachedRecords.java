package com.qualara.ac.acbase.channels;

import com.qualara.datarecord.Record;

import java.util.ArrayList;

/**
 * Records that a map task keeps in memory between iterations; handed on through the cache
 * channel as the value of its first field.
 */
public class CachedRecords extends ArrayList<Record> {

  private static final long serialVersionUID = 1L;
}
