/*
 * Maps each message to its localized code and lets fromCode look a message up by that code. Each
 * constructor registers its constant in a code-to-message map.
 */
package com.qualara.ac.tsdp.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message codes of the time-series data preparation; the suffix letter marks an error (E) or a
 * warning (W).
 */
public enum Messages implements LocMsgId {
	/**
	 * Errors, with codes ending in E.
	 */
	EMPTY_VALUES_FOR_CATEGORICAL_FIELD("AEQTD0001E"),
	CATEGORIES_EXCEED_LIMIT("AEQTD0002E"),
	START_TIME_REQUIRED("AEQTD0003E"),
	END_TIME_REQUIRED("AEQTD0004E"),
	INCORRECT_START_END_TIMES("AEQTD0005E"),
	START_TIME_BEFORE_FIRST_OBSERVATION("AEQTD0006E"),
	END_TIME_FAR_AFTER_OBSERVATION("AEQTD0007E"),
	WRONG_SIZE_Of_CYCLIC_PERIOD("AEQTD0008E"),
	INVALID_CYCLIC_TIME("AEQTD0009E"),
	INVALID_DATE_TIME_FIELD("AEQTD0010E"),
	INVALID_METRIC_FIELD("AEQTD0011E"),

	/**
	 * Warnings, with codes ending in W.
	 */
	SKIP_TS_INFO("AEQTD0101W"),
	DIM_SET_ERROR("AEQTD0102W"),
	USE_DIFF_DIM_FOR_MISSING_VALUE("AEQTD0103W"),
	USE_DIFF_OUTPUT_TIME_INTERVAL("AEQTD0104W"),
	USE_DIFF_DIM_FOR_DUPLICATE_TIME_POINTS("AEQTD0105W"),
	INCONSISTENT_PERIOD_VALUE("AEQTD0106W"),
	EMPTY_METRIC_VALUES("AEQTD0107W");

	/**
	 * The map sits in a nested holder class because an enum constructor may not use the enum's own
	 * non-constant static fields. The holder is initialized on first use, which happens inside the
	 * first constructor call.
	 */
	private static final class CodesCache {
		static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
	}

	private String code;
	private String subCode;

	Messages(String code) {
		this(code, null);
	}

	Messages(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
		// A duplicate code would replace the earlier constant in the map.
		CodesCache.code2Enum.put(code, this);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getSubCode() {
		return subCode;
	}

	@Override
	public String getBundleName() {
		// The resource bundle is named after this enum's class.
		return this.getClass().getName();
	}

	/**
	 * Returns null for a code that no constant has.
	 */
	public static Messages fromCode(String code) {
		return CodesCache.code2Enum.get(code);
	}
}
