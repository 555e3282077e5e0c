package com.qualara.ac.acpmml.model.timeseries.arima;

/**
 * A seasonal part (P, D, Q) of an ARIMA model. Held by {@link com.qualara.ac.acpmml.model.timeseries.ARIMA}, which reads no member of it.
 */
public class SeasonalComponent {
}
