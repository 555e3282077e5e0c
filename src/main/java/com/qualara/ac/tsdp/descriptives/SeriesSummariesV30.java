package com.qualara.ac.tsdp.descriptives;

/**
 * The series summaries of the old data quality, which checks the mean incompleteness.
 */
public class SeriesSummariesV30 extends SeriesSummariesBase {
}
