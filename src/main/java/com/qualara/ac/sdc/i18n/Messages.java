/*
 * Lists the localized message identifiers for this component, each carrying a code and an optional
 * sub-code. Each constant registers itself in a code-to-constant map while it is constructed, and
 * fromCode uses that map for reverse lookup. The bundle name is the enum's own class name.
 */
package com.qualara.ac.sdc.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
    // Null input field
    NULL_INPUT_FIELD("AEQDE2001E"),

    // There are duplicate field names in the data set.
    DUPLICATE_FIELD_NAME("AEQDE2002W"),

    // Flag field is not valid
    INVALID_FLAG_FIELD("AEQDE2004E"),

    // A field value is not available
    FIELD_VALUE_NOT_AVAILABLE("AEQDE2005E"),
    /**
     * The semicolon ends the constant list before the fields and constructors.
     */
    ;

    public final static String COPYRIGHT =
            "Example Corp Confidential" +
                    " OCO Source Materials" +
                    " Example Corp Products: Analytic Engine" +
                    " (C) Copyright Example Corp. 2014" +
                    " The source code for this program is not published or otherwise" +
                    " divested of its trade secrets," +
                    " irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * An enum constructor may not refer to the enum's own static fields. A nested holder class is
     * initialized on first use, so the map already exists when the first constant's constructor
     * registers itself.
     */
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
	
	/* Fields *****************************************************************************/

    private String code;

    /**
     * Null for every constant shown, since each uses the one-argument constructor.
     */
    private String subCode;


	/* Constructor ************************************************************************/

    Messages(String code) {
        this(code, null);
    }

    Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // If two constants share a code, the later one replaces the earlier one in the map.
        CodesCache.code2Enum.put(code, this);
    }

    /* LocMsgId implementation *********************************************************************/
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

    public static Messages fromCode(String code) {
        // Returns null when no constant has the given code.
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
