/*
 * Lists the message ids of the components, each tied to a code string. fromCode finds a message
 * again by its code.
 */
package com.qualara.ac.tcm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the temporal causal modelling components.
 */
public enum Messages implements LocMsgId
{
    UNKNOWN_ERROR("AEQTC0001E"),
    INVALID_INPUT_CONTAINER("AEQTC0002E"),
    XML_PARSE_ERROR("AEQTC0003E"),
    XML_EXPORT_ERROR("AEQTC0004E"),
    RECORD_CHANNEL_ERROR("AEQTC0005E"),
    SETTINGS_ERROR("AEQTC0006E"),
    INVALID_TCM_XML("AEQTC0007E"),
    PMML_NOT_EXISTING("AEQTC0008E"),
    METADATA_VAR_IS_MISSING("AEQTC0009E"),
    INVALID_INPUT_DATA_FOR_SCORE("AEQTC0010E"),
    NO_ENOUGH_TIME_POINTS("AEQTC0011E"),
    INVALID_TIME_POINT_RANGE("AEQTC0012E"),
    NO_TARGET_SERIES("AEQTC0013E"),
    NO_VALID_MODEL("AEQTC0014W"),
    NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS("AEQTC0015W"),
    IGNORE_TIME_SERIES_OD("AEQTC0016W"),
    MISSING_TARGET_TIME_SERIES("AEQTC0308E");

    /**
     * A holder class keeps the lookup map, because an enum constructor cannot use the enum's own
     * static fields. The nested class's map is created on its first use, during construction of
     * the first constant.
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
        // Each constant registers itself as it is built, so a code shared by two constants would
        // map to the later one.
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
        return this.getClass().getName();
    }

    /**
     * Returns null for a code that no constant has.
     */
    public static Messages fromCode(String code)
    {
        return CodesCache.code2Enum.get(code);
    }
}
