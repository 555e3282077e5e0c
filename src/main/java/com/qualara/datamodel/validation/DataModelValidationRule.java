package com.qualara.datamodel.validation;

import org.w3c.dom.Document;

/**
 * A check run on a parsed data model document after it passed schema validation.
 */
interface DataModelValidationRule {

	void validate(Document dataModelDocument) throws DataModelValidationException;
}
