/*
 * Lists this module's message identifiers, each tied to a code string, and offers a reverse lookup
 * from a code back to its constant. Each constructor call registers its code in a shared map, so
 * fromCode can find any constant once the enum class has loaded.
 */
package com.qualara.ac.paramdistfit.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/** Message IDs and codes. */
public enum Messages implements LocMsgId {
    /**
     * Each constant here passes only a code, so its subCode is null; codes must stay distinct,
     * because a repeated code would replace the earlier constant in the reverse-lookup map.
     */
    WEIBULL_INITIAL_VALUE_ERR("AEQWE0001E"),
    LOG_NORMAL_INITIAL_VALUE_ERR("AEQWE0002E"),
    INVALID_FIELD_SETTING_MRR("AEQWE0003E"),
    EXP_INITIAL_VALUE_ERR("AEQWE0004E"),
    LOG_LOGISTIC_INITIAL_VALUE_ERR("AEQWE0005E"),
    PMML_TIME_NAME("AEQWE0006E"),
    PMML_SURVIVAL_NAME("AEQWE0007E"),
    PMML_HAZARD_NAME("AEQWE0008E"),
    PMML_SURVIVAL_TIME("AEQWE0009E"),
    PMML_HAZARD_TIME("AEQWE0010E"),
    PMML_HAZARD_SURVIVAL("AEQWE0011E"),
    PMML_CUM_HAZARD_NAME("AEQWE0012E"),
    PMML_CUM_HAZARD_TIME("AEQWE0013E"),
    PMML_CUM_HAZARD_SURVIVAL("AEQWE0014E"),
    PMML_CUM_HAZARD_HAZARD("AEQWE0015E"),

    //Error 1xxx
    TOO_MANY_OBS_TIME("AEQWE1001E"),
    ERROR_FAILURE_ZERO_PDF("AEQWE1002E"),
    ERROR_FAILURE_ONE_PDF("AEQWE1003E"),

    /**
     * These codes can share digits with the ones above, as AEQWE0001W does with AEQWE0001E,
     * because the last letter alone keeps the map keys distinct.
     */
    SETTING_PARAM_REGRESSIONPLOT("AEQWE0001W"),
    SETTING_PARAM_MRRPLOT("AEQWE0002W"),
    SETTING_PARAM_GROUP_COMPARE("AEQWE0003W"),
    SETTING_MRR_GROUP_COMPARE("AEQWE0004W"),
    SETTING_MRR_GOODNESS("AEQWE0005W"),
    AUTO_INIT_VALUES("AEQWE0006W"),
    AUTO_NO_GOODNESS("AEQWE0007W"),

    //Warning 1xxx
    MLE_NOT_CONVERGE_GROUP("AEQWE1003W"),
    MLE_NOT_CONVERGE("AEQWE1004W"),
    MLE_NOT_VALID_USE_MRR_GROUP("AEQWE1005W"),
    MLE_FAILED_MRR_FAILED_GROUP("AEQWE1006W"),
    GROUP_COMPARE_INVALID("AEQWE1007W"),
    FAILURE_POINTS_MRR_TO_MLE("AEQWE1008W"),
    ALL_GROUPS_ESTIMATION_FAILED("AEQWE1009W"),
    ALG_NOCOMPAREGROUP_INDIST("AEQWE1010W"),
    ALG_GROUPCOMPARE_OVERLIMIT_INDIST("AEQWE1011W"),
    ALG_MLE_HESSIAN_REDUNDANT_GROUP("AEQWE1012W"),
    ALG_MLE_HESSIAN_REDUNDANT("AEQWE1013W"),
    ALG_MLE_HESSIAN_NON_PD_GROUP("AEQWE1014W"),
    ALG_MLE_HESSIAN_NON_PD("AEQWE1015W"),
    WARNING_FAILURE_ZERO_PDF("AEQWE1016W"),
    WARNING_FAILURE_ONE_PDF("AEQWE1017W"),
    MLE_FAILED_MRR_FAILED("AEQWE1018W"),
    MLE_NOT_VALID_USE_MRR("AEQWE1019W"),
    MLE_FAILED_BIGDATA("AEQWE1020W"),
    MLE_FAILED_BIGDATA_GROUP("AEQWE1021W"),
    FAILURE_POINTS_MRR_TO_MLE_GROUP("AEQWE1022W"),
    NO_DIST_SELECT("AEQWE1023W"),
    NO_DIST_SELECT_GROUP("AEQWE1024W");

    public static final String COPYRIGHT = "Confidential Source Materials (C) Copyright Example Vendor";
    private String code; //MSGCODE
    private String subCode;

    /**
     * Enum constructors may not touch the enum's own non-constant static fields, so the map lives
     * in a nested holder class that is initialized on first use, before the first constructor
     * writes to it.
     */
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<>();
    }

    /** Constructs a message with {@code msgCode} and {@code null} subCode. */
    Messages(String msgCode) {
        this(msgCode, null);
    }

    /** Constructs a message with {@code msgCode} and {@code subCode}. */
    Messages(String msgCode, String subCode) {
        code = msgCode;
        this.subCode = subCode;
        // Registers the constant under its code at construction, so the map is filled while the
        // enum class loads and is only read afterwards.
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
        // The enum's fully qualified class name is used as the bundle name.
        return this.getClass().getName();
    }

    /** Converts code to respective message. */
    public static Messages fromCode(String code) {
        // Returns null for any code not in the list, including a null code.
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
