package com.qualara.ac.binning.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
    /** 403
     *      Field: {0}	
     *      Unknown binning method: {1}.  Current valid methods are ''{2}'' and ''{3}''.
    */
    UNKNOWN_BINNING_METHOD("AEQFC3730E", "403"),
    
    /** 400
     *      No field name was found in the binning request.
    */
    MISSING_FIELD_NAME("AEQFC3731E", "400"),
    
    /** 400
     *      Field: {0}	
     *      Either bin definition or binning method must be provided.
    */
    MISSING_BIN_DEF_OR_BIN_METHOD("AEQFC3732E", "400"),
    
    /** 400
     *      Output field name: {0}	
     *      Output field is requested multiple times.
    */
    DUPLICATE_OUTPUTFIELDS_REQUESTED("AEQFC3733E", "400"),
    
    /** 400
     *      At least one bin request is required for the field bin configuration generation.
    */
    BIN_REQUESTS_REQUIRED("AEQFC3734E", "400"),
    
    /** 400
     *      Field: {0}
     *      Maximum value must be greater than minimum value.
    */
    MAX_MUST_BE_GREATER_THAN_MIN("AEQFC3735E", "400"),

    /** 400
     *      Invalid input data.  Binning method can only be applied to MD record based data.
    */
    INVALID_INPUT_DATA("AEQFC3736E", "400"),
    
    /** 400
     *      Invalid configuration.  binFieldConfig container does not exist.  This container contains the input field specifications required for the binning operation.
    */
    MISSING_INPUT_CONTAINER("AEQFC3737E", "400"),
    
    /** 500
     *      Failure while writing to the output container: {0}
    */
    OUTPUT_CONTAINER_FAILURE("AEQFC3738E", "500"),
    
    /** 400
     *      Field: {0}	
     *      Function error: {1}
    */
    FUNCTION_ERROR("AEQFC3739E", "400"),
    
    /** 500
     *      Error while reading and interpreting the statistics XML: {0}
    */
    STAT_XML_READ_ERROR("AEQFC3740E", "500"),
    
    /** 400
     *      Field: {0} 	
     *      Error while creating the summary statistics container: {1}
    */
    SUMMARY_STATS_ERROR("AEQFC3741E", "400"),
    
    /** 400
     *      Field: {0}	
     *      Invalid quantile size specification. Quantiles must be a number greater than one.
    */
    INVALID_TILE_SIZE("AEQFC3742E", "400"),
    
    /** 400
     *      The parameters that return custom field stats data are: {0} 
     *      These parameters are missing field names.
    */
    SUMMARY_STAT_MISSING_FIELD("AEQFC3743E", "400"),
    
    /** 400
     *      Missing parameter: {0}
    */
    MISSING_PARAMETER("AEQFC3744E", "400"),
    
    /** 400
     *      Field: {0}	
     *      Missing hexagon bin definition.
    */
    MISSING_HEX_BIN_SPEC("AEQFC3745E", "400"),
    
    /** 400
     *      Field: {0}	
     *      Incomplete hexagon bin definition.
    */
    INCOMPLETE_HEX_BIN_SPEC("AEQFC3746E", "400"),
    
    /** 400
     *      Field: {0} 
     *      Expected field not found in input data.
    */
    MISSING_INPUT_FIELD("AEQFC3747E", "400"),
    
    /** 400
     *      Field: {0} 
     *      Field name provided multiple times.  Field names must be unique.
    */
    DUPLICATE_FIELD_NAME("AEQFC3748E", "400"),
    
    /** 400
     *      Field: {0} 
     *      Invalid storage type: {1}.  Valid storage types are "string", "integer", "double".
    */
    INVALID_STORAGE_TYPE("AEQFC3749E", "400"),

    /** 400
     *      Invalid bin definition.  The lower bound must be less than the upper bound:  {0}, {1}.
    */
    INVALID_BIN_SPEC("AEQFC3750W", "400"),
    
    /** 400
     *      Field: {0}
     *      Data Collection bins require UTF-8 encoding for the metadata.
    */
    INVALID_ENCODING("AEQFC3751E", "400");
    ;
    
    public static final String COPYRIGHT = "Acme Confidential OCO Source Materials Acme Products: Analytic Server (C) Copyright Acme Corp. 2012 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office."; //$NON-NLS-1$
    
    private String code;
    private String subCode;
    
    private final static class CodesCache {
        /**
         * The map lives in a nested holder class because enum constructors cannot touch the enum's
         * own static fields. The holder is initialized on first use, which happens during constant
         * construction.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
    
    /**
     * Single-argument form leaves the sub-code null.
     */
    Messages( String code) {
        this(code, null);
    }
    
    Messages( String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Every constant registers itself by code when it is created, so fromCode can find any
        // constant once the enum class is loaded.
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
        // The resource bundle is named after this enum's fully qualified class name, so the
        // localized texts must be stored under that name.
        return getClass().getName();
    }

    /**
     * Returns the corresponding message instance given its code.
     * @param  code    message code
     * @return         message instance
     */
    public static Messages fromCode(String code) {
        // Returns null for a code that no constant uses.
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
