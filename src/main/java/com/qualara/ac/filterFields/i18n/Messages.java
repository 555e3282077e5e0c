package com.qualara.ac.filterFields.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Each message has a code and the subcode "400"; the codes are used for lookup by fromCode.
 */
public enum Messages implements LocMsgId {
	/*
	 * Exception when multiple channels supply to filter fields
	 */
	NOT_MULTIPLE_CHANNELS_SUPPORTED("AEQFC3240E", "400"),
	
	/*
	 * Exception when no input data supplied
	 */
	MISSING_INPUT_DATA("AEQFC3241E", "400"),
	
	/*
	 * Exception when field name is invalid
	 */
	INVALID_FIELD_NAME("AEQFC3242E", "400");
	
	public static final String COPYRIGHT = 
        "IBM Confidential " +
        "OCO Source Materials " +
        "IBM SPSS Products: Analytic Server " +
        "(C) Copyright IBM Corp. 2012 " +
        "The source code for this program is not published or otherwise " +
        "divested of its trade secrets, irrespective of what has been " +
        "deposited with the U.S. Copyright Office."; 
	
    Messages(String code){
        this(code, null);
    }
    
    Messages(String code, String subCode){
        this.code = code;
        this.subCode = subCode;
        //save code
        CodesCache.code2Enum.put(code, this);
    }

    private String code;
    private String subCode;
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
        return getClass().getName();
    }
    
    /**
     * Hold a map between the codes to the member. Will allow a fast access
     */
    private static final class CodesCache{
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
    
    /**
     * Returns null for a code no constant declares.
     */
    public static Messages fromCode(String code){
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
