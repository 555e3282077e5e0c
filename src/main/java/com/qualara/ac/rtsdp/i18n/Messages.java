/*
 * Maps message codes to enum constants that implement LocMsgId. Each constant registers itself in
 * a static lookup table as it is constructed, so fromCode can find it by its code string.
 */
package com.qualara.ac.rtsdp.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId
{
    INVALID_INPUT_CONTAINER("AEQTD9001E");
    
    public final static String COPYRIGHT = "Exemplar Confidential " +
                                           "OCO Source Materials " +
                                           "Exemplar Analytics Products: Analytic Engine " +
                                           "(C) Copyright Exemplar Ltd. 2013 " +
                                           "The source code for this program is not published or otherwise " +
                                           "divested of its trade secrets, " +
                                           "irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * A holder class is needed because an enum's own static fields are initialized only after its
     * constants, so the constructors could not use them yet.
     */
    private static final class CodesCache
    {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    private String code;
    private String subCode;

    private Messages(String code)
    {
        this(code, null);
    }
    
    private Messages(String code, String subCode)
    {
        this.code = code;
        this.subCode = subCode;
        // If two constants share a code, the later constant replaces the earlier one in the map.
        CodesCache.code2Enum.put(code, this);
    }

    @Override
    public String getCode()
    {
        return this.code;
    }

    @Override
    public String getSubCode()
    {
       return this.subCode;
    }

    @Override
    public String getBundleName()
    {
        // The enum's fully qualified class name serves as the bundle name.
        return this.getClass().getName();
    }

    /**
     * Returns null when no constant registered this code.
     */
    public static Messages fromCode(String code)
    {
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
