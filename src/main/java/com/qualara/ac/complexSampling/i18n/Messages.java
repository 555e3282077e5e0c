package com.qualara.ac.complexSampling.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Localization messages for the Complex Sampling module
 * 
 */

public enum Messages implements LocMsgId {

	/**
	 * Every message uses sub-code "400"; codes must be unique, or a later entry replaces an
	 * earlier one in the code lookup.
	 */
	MISSING_INPUT_DATA("AEQFC3840E", "400"), NO_KEY_FIELDS_DEFINED(
			"AEQFC3841E", "400"), 
			KEY_FIELD_NOT_FOUND("AEQFC3842E", "400"), NULL_KEY_FIELD_NAME(
			"AEQFC3843E", "400"), INVALID_KEY_FIELD_MEASURE("AEQFC3844E", "400"), 
			INVALID_KEY_FIELD_STRUCTURE("AEQFC3845E", "400"), FREQUENCY_FIELD_NOT_FOUND(
			"AEQFC3846E", "400"), NULL_FREQUENCY_FIELD_NAME("AEQFC3847E", "400"), 
			INVALID_FREQUENCY_FIELD_STORAGE("AEQFC3848E", "400"), INVALID_FREQUENCY_FIELD_STRUCTURE(
			"AEQFC3849E", "400"), TYPE_MISMATCH_IN_KEY_VALUE("AEQFC3850E", "400"),
			INVALID_KEY_SIZE("AEQFC3851E", "400"), RECORD_COUNT_MUST_BE_SET_FOR_ALL_STRATA("AEQFC3852E", "400"),
			STRATUM_ALREADY_DEFINED("AEQFC3853E", "400"), SAMPLING_RATIO_OR_SAMPLING_COUNT_REQUIRED("AEQFC3854E", "400");
	
	
	public static final String COPYRIGHT = "IBM Confidential OCO Source Materials IBM SPSS Products: Analytic Server (C) Copyright IBM Corp. 2012 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office."; //$NON-NLS-1$

	/**
	 * The Message's code, corresponding to a reference in the corresponding
	 * Bundle's properties
	 */
	private String code;

	/** The Message's sub-code, corresponding to a reference in the corresponding Bundle's properties */
	private String subCode;

	/**
	 * Cache for holding the code->enum relationship
	 */
	private static final class CodesCache {
		/**
		 * Kept in a nested class because enum constructors cannot reach the enum's own static
		 * fields while the constants are being created; the holder is set up on first use.
		 */
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	/**
	 * Constructor
	 * 
	 * @param code
	 *            The message code
	 */
	private Messages(final String code) {
		this(code, null);
	}

	/**
	 * Constructor
	 * 
	 * @param code
	 *            The message code
	 * @param subCode
	 *            The corresponding sub-code
	 */

	private Messages(final String code, final String subCode) {
		this.code = code;
		this.subCode = subCode;
		// Registers each constant as it is built, so fromCode sees all constants once the enum is
		// loaded.
		CodesCache.code2Enum.put(code, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.utilities.i18n.LocMsgId#getCode()
	 */
	@Override
	public final String getCode() {
		return code;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.utilities.i18n.LocMsgId#getSubCode()
	 */
	@Override
	public final String getSubCode() {
		return subCode;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.utilities.i18n.LocMsgId#getBundleName()
	 */
	@Override
	public final String getBundleName() {
		// The bundle name is the enum's class name, so the properties bundle must sit under that
		// name.
		return this.getClass().getName();
	}
	
	/**
	 * Returns null for an unknown or null code.
	 */
	public static Messages fromCode(String code) {
		Messages msgId = CodesCache.code2Enum.get(code);

		return msgId;
	}
}
