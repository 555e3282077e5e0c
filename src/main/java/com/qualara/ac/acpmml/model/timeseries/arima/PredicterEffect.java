package com.qualara.ac.acpmml.model.timeseries.arima;

/**
 * The effect of a predictor series in an ARIMA model. Held by {@link com.qualara.ac.acpmml.model.timeseries.ARIMA}, which reads no member of it.
 */
public class PredicterEffect {
}
