package com.qualara.ac.acpmml.model.timeseries.arima;

/**
 * The non-seasonal part (p, d, q) of an ARIMA model. Held by {@link com.qualara.ac.acpmml.model.timeseries.ARIMA}, which reads no member of it.
 */
public class NonseasonalComponent {
}
