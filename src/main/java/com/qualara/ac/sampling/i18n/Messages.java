/*
 * Enumerates the sampling component's localized messages, each carrying a message code and a
 * sub-code; every constant registers itself by code when it is constructed, so fromCode can map a
 * code back to its constant.
 */
package com.qualara.ac.sampling.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/*
 * This enum represents sampling messages. These messages codes are used
 * as some kind of errorCodes/messageIDs.
 */
public enum Messages implements LocMsgId {

    /*
     * Number of Inputs must be one for sampling component.
     */
    NOT_MULTIPLE_CHANNELS_SUPPORTED("AEQFC3400E", "403"),

    /*
     * No input is provided to the sampling component.
     */
    MISSING_INPUT_DATA("AEQFC3401E", "400"),

    FAIL_ON_SERIALIZING_SAMPLING_DATA("AEQFC3402E", "500"),
    
    FAIL_ON_SERIALIZING_DATA_MODEL("AEQFC3403E", "500"),
    
    INVALID_SAMPLING_RATIO("AEQFC3404E", "400"),
    
    INVALID_SAMPLING_STEP("AEQFC3405E", "400");
   
    
    /**
     * Held in a nested class because enum constructors cannot reach the enum's own static fields,
     * which are set up only after the constants; this map is created when the constructors first
     * touch it.
     */
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
    
    static final public String COPYRIGHT = "IBM Confidential OCO Source Materials IBM SPSS Products: Analytic Server (C) Copyright IBM Corp. 2012 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    private String code;
    private String subCode;

    Messages(String code) {
        this(code, null);
    }

    Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Codes must be unique: a duplicate would replace the earlier constant in the lookup.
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
        return this.getClass().getName();
    }
    
    /**
     * Returns null for a code no constant declares.
     */
    public static Messages fromCode(String code){
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }

}
