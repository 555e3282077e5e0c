package com.qualara.datamodel.validation;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when a data model fails schema validation or one of the validation rules. Carries the
 * parser's error messages when there are any.
 */
public class DataModelValidationException extends DataModelException {

	private static final long serialVersionUID = 1L;

	private List<String> errorMessages = Collections.emptyList();

	public DataModelValidationException(LocMsg locInfo) {
		super(locInfo);
	}

	public DataModelValidationException(LocMsg locInfo, Throwable cause) {
		super(locInfo, cause);
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List<String> errorMessages) {
		this.errorMessages = errorMessages;
	}
}
