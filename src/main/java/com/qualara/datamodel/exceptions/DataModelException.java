package com.qualara.datamodel.exceptions;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Localized exception for failures while building, writing or reading a data model.
 */
public class DataModelException extends LocException {

	private static final long serialVersionUID = 1L;

	public DataModelException(LocMsg locInfo) {
		super(locInfo);
	}

	public DataModelException(LocMsg locInfo, Throwable cause) {
		super(locInfo, cause);
	}
}
