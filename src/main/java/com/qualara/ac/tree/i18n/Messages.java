package com.qualara.ac.tree.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

    // 3. successful exit codes - none

    // 1. Algorithm Warnings

    // 2. Algorithm Errors

    ALL_PREDICTOR_CONSTANT("AEQTE0001E"), CONTINUOUS_PREDICTOR("AEQTE0002E"), INVALID_COSTS("AEQTE0010E"), INVALID_SCORES("AEQTE0011E")
    , INVALID_MIN_RECORDS("AEQTE0012E"),
    NO_FIELD_SUMMARY_TARGET("AEQTE0020E"), NO_ENOUGH_VALID_RECORD("AEQTE0022E"),

    STOPING_RULES_PREVENT_TREE_GROWTH("AEQTE0040E"), FIRST_SPLIT_TOO_MANY_NODES("AEQTE0041E")

    ;

	public final static String COPYRIGHT = "Example Corp Confidential OCO Source Materials Example Products: Analytic Engine (C) Copyright Example Corp. 2012 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * A nested holder class sets up the map before any enum constant runs its constructor. An
     * enum's own static field would still be null at that point.
     */
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();

    }

    private String code;
    private String subCode;

    Messages(final String code) {
        this(code, null);
    }

    Messages(final String code, final String subCode) {
        this.code = code;
        this.subCode = subCode;

        // Each code maps to one constant; if two constants shared a code, the later one would
        // replace the earlier in the map.
        CodesCache.code2Enum.put(code, this);
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getBundleName() {
        // The bundle name is the fully qualified enum class name, so the message resources must be
        // kept under that name.
        return this.getClass().getName();
    }
    /**
     * Returns the Algo predefined message identifier representing the error message code<br>
     * each enum will be exactly one message code
     * 
     * @param code error message code
     * @return the static predefined algo MessageID declared in this class
     */
    public static Messages fromCode(final String code) {
        // Returns null when the code is unknown.
        final Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
