package com.qualara.ac.upds.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
    FailToParseSettings("AEQAC2001E");

    public static final String COPYRIGHT = "Contoso Confidential " + //$NON-NLS-1$
            "OCO Source Materials " + //$NON-NLS-1$
            "Contoso Products: Analytic Engine " + //$NON-NLS-1$
            "(C) Copyright Contoso Ltd. 2012 " + //$NON-NLS-1$
            "The source code for this program is not published or otherwise " + //$NON-NLS-1$
            "divested of its trade secrets, " + //$NON-NLS-1$
            "irrespective of what has been deposited with the U.S. " + //$NON-NLS-1$
            "Copyright Office."; //$NON-NLS-1$

    /**
     * Provide a convenient way to find an enum from its code.
     */
    private static final class CodesCache {
        /**
         * Held in a nested class so the map is initialised before the enum constants' constructors
         * put into it; a field on the enum itself would still be null at that point.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    /**
     * Construct a Messages enum.
     *
     * @param code
     *     The code of the message
     */
    private Messages(final String code) {
        this(code, null);
    }

    /**
     * Construct a Messages enum.
     *
     * @param code
     *     The code of the message.
     * @param subCode
     *     The sub-code of the message.
     */
    private Messages(final String code, final String subCode) {
        this.code = code;
        this.subCode = subCode;
        // A later constant with the same code would replace the earlier one in the lookup.
        CodesCache.code2Enum.put(this.code, this);
    }

    /**
     * Returns the code of the message.
     *
     * @return the code of the message
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * Returns the sub-code of the message.
     * May return null if there is no sub-code.
     *
     * @return the sub-code of the message
     */
    @Override
    public String getSubCode() {
        return subCode;
    }

    /**
     * Returns the bundle name which can be used to look for the message text.
     *
     * @return the enum type's name
     */
    @Override
    public String getBundleName() {
        // The bundle is looked up by this enum's fully qualified class name.
        return getClass().getName();
    }

    /**
     * Find an enum from its code.
     *
     * @param code
     *          the code of the message
     * @return the enum that corresponds to the code, or null if not found.
     */
    public static Messages fromCode(final String code) {
        // Returns null for an unknown or null code.
        final Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }

    private String code;
    private String subCode;
}
