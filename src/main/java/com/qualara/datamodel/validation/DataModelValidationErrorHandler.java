package com.qualara.datamodel.validation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors the validating parser reports, so that they can be raised together after
 * the parse. Warnings are not collected.
 */
class DataModelValidationErrorHandler implements ErrorHandler {

	private final List<String> errorMessages = new ArrayList<String>();

	@Override
	public void warning(SAXParseException exception) {
	}

	@Override
	public void error(SAXParseException exception) {
		add(exception);
	}

	@Override
	public void fatalError(SAXParseException exception) {
		add(exception);
	}

	private void add(SAXParseException e) {
		errorMessages.add("line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
	}

	public boolean isError() {
		return !errorMessages.isEmpty();
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	@Override
	public String toString() {
		return String.join("; ", errorMessages);
	}
}
