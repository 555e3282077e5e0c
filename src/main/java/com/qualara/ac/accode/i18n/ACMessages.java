/*
 * Lists the message ids of the components, each with a code; getBundleName gives the enum's class
 * name, and fromCode finds a constant by its code through a map that each constant's constructor
 * fills.
 */
package com.qualara.ac.accode.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids shared by the analytic components; the texts are in ACMessages.properties.
 */
public enum ACMessages implements LocMsgId {
    UNKNOWN_ERROR("AEQAC0001E"),
    INTERNAL_ERROR("AEQAC0002E"),
    SERIALIZATION_ERROR("AEQAC0003E"),
    SETTINGS_ERROR("AEQAC0004E"),
    SETTINGS_INVALID_VALUES_FORMAT("AEQAC0005E"),
    METADATA_ERROR("AEQAC0006E"),
    METADATA_TARGET_CONSTANT("AEQAC0007E"),
    METADATA_VAR_IS_MISSING("AEQAC0008E"),
    RECORD_CHANNEL_ERROR("AEQAC0009E"),
    RECORD_MULTIPLE_CHANNELS_ERROR("AEQAC0010E"),
    RECORD_NO_RECORD("AEQAC0011E"),
    RECORD_UNSUPPORTED_CTRL_CHARS("AEQAC0012E"),
    XML_PARSE_ERROR("AEQAC0013E"),
    XML_EXPORT_ERROR("AEQAC0014E"),
    PMML_NOT_EXISTING("AEQAC0015E"),
    PMML_PARSE_ERROR("AEQAC0016E"),
    PMML_EXPORT_ERROR("AEQAC0017E"),
    STATXML_NOT_EXISTING("AEQAC0018E"),
    STATXML_EXPORT_ERROR("AEQAC0019E"),
    JSON_NOT_EXISTING("AEQAC0020E"),
    JSON_PARSE_ERROR("AEQAC0021E"),
    MATH_COMPUTATION_ERROR("AEQAC0022E"),
    ALG_REACH_PARAMETERS_THRESHOLD("AEQAC0023W");

    /**
     * The map sits in a nested holder class because an enum constructor may not touch the enum's
     * own static fields; the holder is set up on first use, before the first constant is stored.
     */
    private static final class CodesCache {
        static HashMap<String, ACMessages> code2Enum = new HashMap<String, ACMessages>();
    }

    private String code;
    private String subCode;

    private ACMessages(String code) {
        // Every constant here uses this constructor, so getSubCode returns null for all of them.
        this(code, null);
    }

    private ACMessages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // A second constant with the same code would replace the first one in the map.
        CodesCache.code2Enum.put(code, this);
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getSubCode() {
        return this.subCode;
    }

    @Override
    public String getBundleName() {
        return this.getClass().getName();
    }

    /**
     * Returns the constant with this code, or null when no constant has it.
     */
    public static ACMessages fromCode(String code) {
        return CodesCache.code2Enum.get(code);
    }
}
