package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Localized record exception. Read and write wrap every failure in it.
 */
public class RecordException extends LocException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 2899268458612735476L;

	/**
	 * Create from locMsg
	 * 
	 * @param locInfo
	 */
	public RecordException(LocMsg locInfo) {
		super(locInfo);
	}

	/**
	 * Create from message and cause
	 * 
	 * @param locInfo
	 * @param message
	 * @param cause
	 */
	public RecordException(LocMsg locInfo, String message, Throwable cause) {
		super(locInfo, message, cause);
	}

	/**
	 * Create from A message
	 * 
	 * @param locInfo
	 * @param message
	 */
	public RecordException(LocMsg locInfo, String message) {
		super(locInfo, message);
	}

	/**
	 * Create from a cause
	 * 
	 * @param locInfo
	 * @param cause
	 */
	public RecordException(LocMsg locInfo, Throwable cause) {
		super(locInfo, cause);
	}

	/**
	 * Wrap sites use this, attaching the generic UNKNOWN_EXCEPTION message with the original
	 * cause.
	 */
	public RecordException(Throwable cause) {
		super(new LocMsg(DataRecordMessages.UNKNOWN_EXCEPTION), cause);
	}
}
