package com.qualara.ac.cluster.twostep.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/** Message IDs and codes of TwoStep. Codes ending in E are errors, in W warnings. */
public enum Messages implements LocMsgId {
    CE_STATXML_IS_MISSING("AEQCE0001W");

    private String code;
    private String subCode;

    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<>();
    }

    Messages(String msgCode) {
        this(msgCode, null);
    }

    Messages(String msgCode, String subCode) {
        code = msgCode;
        this.subCode = subCode;
        CodesCache.code2Enum.put(msgCode, this);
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

    /** Converts code to respective message. */
    public static Messages fromCode(String code) {
        return CodesCache.code2Enum.get(code);
    }
}
