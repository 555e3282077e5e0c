package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks the parameters given to a component or director against the ones it supports.
 */
public class ParamsValidator {

	/**
	 * The parameters to use, the given ones completed with the defaults of those left out, and the
	 * messages about what was given.
	 */
	public static class ValidationResult {

		private final Parameters parameters;
		private final Collection<Message> messages;

		public ValidationResult(Parameters parameters, Collection<Message> messages) {
			this.parameters = parameters;
			this.messages = messages;
		}

		public Parameters getParameters() {
			return parameters;
		}

		public Collection<Message> getMessages() {
			return messages;
		}
	}

	/**
	 * Each supported parameter that is a {@link ParamValidator} checks the given one of its name and
	 * throws when it does not fit; a supported parameter with a value that was not given is added
	 * with that value; a given parameter that is not supported gives a warning.
	 *
	 * @param entityId "moduleId:entityId" of the component or director
	 * @param params the given parameters, may be null
	 * @param supported the supported parameters, null to take the given ones as they are
	 */
	@SuppressWarnings("unchecked")
	public ValidationResult validateParams(String entityId, Parameters params, Parameters supported) {
		Parameters result = params == null ? new Parameters() : new Parameters(params);
		List<Message> messages = new ArrayList<Message>();
		if (supported != null) {
			for (Parameter expected : supported) {
				Parameter given = result.getParameter(expected.getName());
				if (expected instanceof ParamValidator) {
					((ParamValidator<Parameter>) expected).validate(entityId, expected.getName(), given);
				}
				if ((given == null || given.getValue() == null) && expected.hasValue()) {
					result.setParameter(new Parameter(expected.getName(), expected.getValue()));
				}
			}
			for (Parameter given : result) {
				if (supported.getParameter(given.getName()) == null) {
					messages.add(new Message(Message.MsgType.WARN,
							new LocMsg(Messages.AEQAF0002E, entityId, given.getName())));
				}
			}
		}
		return new ValidationResult(result, messages);
	}
}
