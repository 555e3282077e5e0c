package com.qualara.ac.ebtspe.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Represents error codes and sub-codes, associated with localized messages.
 */
public enum Messages  implements LocMsgId
{
    /** Too few valid records to build the model, or a reducer gave no result. */
    NO_ENOUGH_VALID_RECORD("AEQEB0001E"),
    /** A value of the failure type list is given twice. */
    DUPLICATE_FAILURE_TYPE_VALUE("AEQEB0002W"),
    /** A value of the failure type list is not an event type of the data. */
    INVALID_FAILURE_TYPE_VALUE("AEQEB0003W"),
    /** No value of the failure type list is an event type of the data. */
    INVALID_FAILURE_TYPE_LIST("AEQEB0004E"),
    /** A field that a parameter or the pattern model names is not in the input. */
    INVALID_FIELD("AEQEB0005E"),
    /** A parameter has a value that can not be used. */
    INVALID_PARAMETER("AEQEB0006E"),
    /** The input container holds no pattern model that can be read. */
    INVALID_PATTERN_MODEL("AEQEB0007E");

    private String code;
    private String subCode;

    /**
     * Used to retrieve a Messages enum value from its code.
     */
    private static final class CodesCache
    {
        /**
         * Enum constructors cannot touch the enum's own static fields, so the map lives in a
         * nested holder class, which is initialized on first use from a constructor.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    /**
     * Equivalent to {@code Messages(String code, null)}.
     *
     * @param code the code value.
     * @see #Messages(String, String)
     */
    Messages(String code)
    {
        // Every constant declared here uses this form, so getSubCode() returns null for all of
        // them.
        this(code, null);
    }

    /**
     * Constructor.
     *
     * @param code the code value.
     * @param subCode the sub-code value.
     */
    Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Each constant registers itself as it is built; if two constants shared a code, the later
        // one would replace the earlier in the lookup.
        CodesCache.code2Enum.put(code, this);
    }

    public String getCode() {
        return this.code;
    }

    public String getSubCode()
    {
        return this.subCode;
    }

    /**
     * <p>Gets the name of the generated resource bundle to locate messages in.</p>
     * <p>Currently, implementation returns the name of the enumerated type itself.</p>
     */
    public String getBundleName() {
        return getClass().getName();
    }

    /**
     * Searches for an enumerated message with a given code.
     *
     * @param code a code value to use to retrieve an appropriate enumerated value.
     * @return a message enumerated value.
     * @see #getCode()
     */
    public static Messages fromCode(String code)
    {
        // Returns null when no constant has the given code.
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
