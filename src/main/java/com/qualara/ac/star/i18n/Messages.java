/*
 * Names the localized messages of this module, each constant carrying a message code. Every
 * constant registers itself by code in a static lookup map while the enum initializes, so fromCode
 * can map a code string back to its constant. Resource lookup uses the enum's fully qualified
 * class name as the bundle name.
 */
package com.qualara.ac.star.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Strings of error messages
 */
public enum Messages implements LocMsgId {

    ////////////
    // Error strings(E)
    ////////////
    NO_ANT_FIELDS("AEQAR0001E"),
    NO_CONS_FIELDS("AEQAR0002E"),
    WEIGHT_FIELD_NOT_NUMERIC("AEQAR0003E"),
    NOT_ENOUGH_FIELDS("AEQAR0004E"),
    ALL_ANT_FIELDS_EXCLUDED("AEQAR0005E"),
    ALL_CONS_FIELDS_EXCLUDED("AEQAR0006E"),
    TOOLESS_INVALD_FIELDS("AEQAR0007E"),
    FIELD_NAME_NOT_EXIST_IN_DATAMODEL("AEQAR0011E"),
    INSUFFICIENT_METADATA_CAT("AEQAR0012E"),
    INSUFFICIENT_METADATA_CONT("AEQAR0013E"),
    SAME_ENC_DIFF_ML("AEQAR0014E"),
    SAME_ENC_DIFF_ROLE("AEQAR0015E"),
    CUSTOM_BINNING_TOOMANY_CUTPOINTS("AEQAR0016E"),
    ALL_PAIRS_EXCLUDED("AEQAR0017E"),
    NO_FREQ_ITEMS("AEQAR0031E"),
    NO_FREQ_ITEMSETS("AEQAR0032E"),
    NO_RULES_FOR_CONFIDENCE("AEQAR0033E"),
    
    ////////////
    // Warning strings(W)
    ////////////
    TYPELESS_VAR("AEQAR0041W"),
    MAXSET_GT_ANT_PLUS_CONS("AEQAR0042W"),
    ORDINAL_TO_CONT("AEQAR0043W"),
    MAXSET_NOT_REACHED("AEQAR0051W"),

    ////////////
    // Further strings
    ////////////
    NO_VALID_RECORDS("AEQAR0052E"),
    EXCLUDEDINPUT_CONSTANTVAR("AEQAR0053I"),
    EXCLUDEDINPUT_STRINGVAR_TOOMANYCATS("AEQAR0054I"),
    EXCLUDEDINPUT_NOVALIDVALUE("AEQAR0055I"),
    EXCLUDEDINPUT_TYPELESS("AEQAR0056I"),
    EXCLUDE_HIGHSUPPORT_ITEMS("AEQAR0057W"),
    ID_FIELD_ISNOT_NUMERIC("AEQAR0058W"),
    MININGTERMINAGE_TOOMANYCANDIDATES("AEQAR0059E"),  
    MININGTERMINAGE_INVALID_SHAPE_DEPENDENCES("AEQAR0060E"),
    MININGTERMINAGE_NO_SHAPE_DEPENDENCES("AEQAR0061E")
    ;

    /**
     * Key for fromCode; if two constants shared a code, the later one would replace the earlier
     * entry in the map.
     */
    private String code;
    private String subCode;

    /**
     * Every constant shown uses this constructor, so getSubCode returns null for all of them.
     */
    private Messages(String code) {
        this(code, null);
    }
    
    private Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // The map sits in a nested holder class because an enum constructor may not read the
        // enum's own non-constant static fields; the holder is initialized on the first put.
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
        // For example, this yields "com.qualara.ac.star.i18n.Messages".
        return getClass().getName();
    }
    
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
    
    /**
     * Calling this forces enum initialization first, so the map is complete; an unknown code such
     * as "AEQAR0008E", or null, yields null.
     */
    public static Messages fromCode(String code) {
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }

    public static final String COPYRIGHT = "IBM Confidential OCO Source Materials "
            + "IBM SPSS Products: Analytic Engine "
            + "(C) Copyright IBM Corp. 2014 "
            + "The source code for this program is not published or otherwise "
            + "divested of its trade secrets, irrespective of what has been "
            + "deposited with the U.S. Copyright Office.";
}
