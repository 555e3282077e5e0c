package com.qualara.ac.tsc.settings;

/**
 * The kinds of models the Expert Modeler may consider.
 */
public enum TSModelType {
	ES, Arima, ExhaustiveArima;
}
