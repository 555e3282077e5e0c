package com.qualara.ac.tsdp.descriptives;

/**
 * The series summaries of the current data quality, which checks the missing and aggregated time units.
 */
public class SeriesSummaries extends SeriesSummariesBase {
}
