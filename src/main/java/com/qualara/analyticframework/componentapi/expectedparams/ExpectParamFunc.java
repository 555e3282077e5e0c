package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.utilities.functional.Function1Unit;

/**
 * An expected parameter whose check is a function: it is handed the user's value, with the
 * component and parameter names, and throws a ParamValidationException when the value does not fit.
 */
public class ExpectParamFunc extends ExpectParam {

	/**
	 * What the check function is handed.
	 */
	public static class Content {
		private final String component;
		private final String parameter;
		private final ParamValue value;

		public Content(String component, String parameter, ParamValue value) {
			this.component = component;
			this.parameter = parameter;
			this.value = value;
		}

		public String component() {
			return component;
		}

		public String parameter() {
			return parameter;
		}

		/**
		 * @return the user's value, or null when none was given
		 */
		public ParamValue value() {
			return value;
		}
	}

	private final Function1Unit<Content> check;

	public ExpectParamFunc(String name, Function1Unit<Content> check) {
		this.name = name;
		this.check = check;
	}

	@Override
	public void validate(String component, String paramName, Parameter userParam) throws ParamValidationException {
		check.apply(new Content(component, paramName, userParam != null ? userParam.getValue() : null));
	}
}
