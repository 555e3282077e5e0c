package com.qualara.ac.sdp.settings;

/**
 * The map-reduce jobs of the SDP engine. The bivariate and descriptive jobs all compute the
 * statistics of the field pairs (DataDescriptiveRedResult) and differ in the reducer component that
 * runs them; FIELD_FILTER gives the records with the selected fields only.
 */
public enum SDPJobType {
    UNKNOWN, DATA_DESCRIPTIVE, MULTIKEY_DATA_DESCRIPTIVE, MULTIKEY_BIVARIATE_COMPUTATION, FIELD_FILTER;

    public static String[] allStringValues() {
        String[] result = new String[values().length];
        for (SDPJobType t : values()) {
            result[t.ordinal()] = t.toString();
        }
        return result;
    }
}
