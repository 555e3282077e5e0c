/*
 * Feeds small models to DataModel.fromXMLString with its validation flag set and checks the
 * DataModelValidationException it raises: the message code, its parameters and the collected
 * schema errors. A direct call to DataModelValidationHelper checks that a document type
 * declaration is refused.
 */
package com.qualara.datamodel.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.i18n.Messages;

import org.junit.jupiter.api.Test;

class DataModelValidationHelperTest {

	/**
	 * Wraps the fields in a DataModel root whose Fields count is fixed at 2, whatever the number
	 * of fields passed.
	 */
	private static String model(String fields) {
		return "<?xml version=\"1.0\" ?><DataModel><Fields count=\"2\">" + fields + "</Fields></DataModel>";
	}

	@Test
	void validModelIsRead() {
		DataModel dm = new DataModel();
		dm.fromXMLString(model("<Field name=\"a\" storage=\"integer\" measure=\"continuous\" role=\"input\"/>"
				+ "<Field name=\"b\" storage=\"string\" measure=\"nominal\"><ValueLabels/></Field>"), true);
		assertEquals(2, dm.getFields().getNumberOfFields());
	}

	@Test
	void continuousStringFieldsAreNamed() {
		// Only fields with string storage and continuous measure are reported: a and c, not the
		// integer field b.
		DataModelValidationException e = assertThrows(DataModelValidationException.class, () -> new DataModel()
				.fromXMLString(model("<Field name=\"a\" storage=\"string\" measure=\"continuous\"/>"
						+ "<Field name=\"b\" storage=\"integer\" measure=\"continuous\"/>"
						+ "<Field name=\"c\" storage=\"string\" measure=\"continuous\"/>"), true));
		assertEquals(Messages.CONTINUOUS_STRING_FIELD_ENCOUNTERED.getCode(), e.getLocMsg().getCode());
		// The names form one parameter, joined by ", " in document order.
		assertEquals("a, c", e.getLocMsg().getParams()[0]);
	}

	@Test
	void schemaErrorsAreCollected() {
		DataModelValidationException e = assertThrows(DataModelValidationException.class, () -> new DataModel()
				.fromXMLString(model("<Field name=\"a\" storage=\"float\"/><Field storage=\"real\"/>"), true));
		assertEquals(Messages.VALIDATION_ERRORS_ENCOUNTERED.getCode(), e.getLocMsg().getCode());
		String errors = e.getErrorMessages().toString();
		assertTrue(errors.contains("'float'") && errors.contains("'name'"), errors);
	}

	@Test
	void doctypeIsRefused() {
		DataModelValidationException e = assertThrows(DataModelValidationException.class, () -> DataModelValidationHelper
				.getInstance().validateDataModel("<!DOCTYPE DataModel [<!ENTITY x \"y\">]>" + model("")));
		assertEquals(Messages.UNKNOWN_VALIDATION_ERROR.getCode(), e.getLocMsg().getCode());
	}
}
