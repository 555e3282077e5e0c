package com.qualara.analyticframework.api;

/**
 * Gives the validator of parameters that executions use.
 */
public class ParamsValidatorService {

	private static final ParamsValidatorService INSTANCE = new ParamsValidatorService();

	private final ParamsValidator validator = new ParamsValidator();

	public static ParamsValidatorService get() {
		return INSTANCE;
	}

	public ParamsValidator getValidator() {
		return validator;
	}
}
