/*
 * Defines the localized message identifiers for this module as enum constants, each carrying a
 * fixed code string. Constructing each constant registers it in a static code-to-constant map, and
 * fromCode later reads that map to turn a code back into its constant.
 */
package com.qualara.ac.tse.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
    NULL_VAR_NAME("AEQTS0001E"), 
    NO_METHOD("AEQTS0002E"), 
    INVALID_SERIES_NUM("AEQTS0003E"), 
    INVALID_SERIES_NUM_FOR_CCF("AEQTS0004E"),
    JSON_PARSE_ERROR("AEQTS0006E"),
    NULL_CONTAINER("AEQTS0007E"),

    INVALID_STANDARD_DEVIATION("AEQTS0008W"), 
    INVALID_SERIES_LENGTH("AEQTS0009W"), 
    INVALID_MAX_LAG("AEQTS0010W"),

    MISMATCH_NUM_OF_SERIES("AEQTS0015W"),

    RERUN_WITH_CORRECT_NUM_OF_SERIES("AEQTS0016E"),

	NULL_SERIES_ID_LIST("AEQTS0017E"),
	INVALID_SERIES_ID("AEQTS0018E"),
    SERIES_SIZE_TOO_SMALL_E("AEQTS0019E"),
    SERIES_SIZE_TOO_SMALL_W("AEQTS0020W"),
    SERIES_NOT_EXIST_IN_DATA("AEQTS0021W"),
    NO_DECOMPOSITION_DONE("AEQTS0022W"),
    
    CLUSTER_NUM_SPECIFY_IMPROPER("AEQTS0024W"),
    CLUSTER_INVALID_SERIES_NUM("AEQTS0025W"),
    
    SEASONAL_ANALYSIS_NO_ONE_SERIES("AEQTS0026W"),
    SEASONAL_ANALYSIS_NO_TIME_POINTS("AEQTS0027W"),
    
    ;
    
    
	
	/**
	 * The map lives in a nested holder because an enum constructor may not touch the enum's own
	 * non-constant static fields; the holder is initialized on the first put, before any constant
	 * finishes construction.
	 */
	static private final class CodesCache{static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();}
	public static final String COPYRIGHT = "Acme Confidential " +
            "OCO Source Materials " +
            "Acme Products: Analytic Engine " +
            "(C) Copyright Acme Corp. 2013 " +
            "The source code for this program is not published " +
            "or otherwise divested of its trade secrets, irrespective " +
            "of what has been deposited with the U.S. Copyright Office.";
    private String code;
    private String subCode;
    
    /**
     * Every constant here uses this one-argument constructor, so subCode stays null for all of
     * them.
     */
    Messages(String code) { this(code, null); }
    /**
     * If two constants shared a code, the later one would replace the earlier in the map.
     */
    Messages(String code, String subCode) { this.code = code; this.subCode=subCode; CodesCache.code2Enum.put(code, this); }
    
    @Override
    public String getCode() { return code; }

    @Override
    public String getSubCode() { return subCode; }

    @Override
    public String getBundleName() { return this.getClass().getName(); }
    
    /**
     * Returns null for any code no constant declared, including null.
     */
    public static Messages fromCode(String code) {
    	Messages msgId = CodesCache.code2Enum.get(code);
    	return msgId;
    }

}
