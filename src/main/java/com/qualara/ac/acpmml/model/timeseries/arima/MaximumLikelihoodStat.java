package com.qualara.ac.acpmml.model.timeseries.arima;

/**
 * The maximum likelihood statistics of an ARIMA model. Held by {@link com.qualara.ac.acpmml.model.timeseries.ARIMA}, which reads no member of it.
 */
public class MaximumLikelihoodStat {
}
