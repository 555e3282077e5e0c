/*
 * Enumerates reasons for filtering out a variable, each with a display text that toString returns.
 */
package com.qualara.ac.srf;

public enum VarFilteredReason {
    IDENTITY_VAR("Indentity variables"),
    CONSTANT_VAR("constant variables"),
    TOOM_MUCH_MISSING_VAR("too much missing value"),
    OVERWHELMING_MAJORITY_VAR("overwhelming majority"),
    TOO_MUCH_CATEGORIES_VAR("too much categories"),
    TOO_SMALL_COEFFICIENT_VAR("too small coefficent"),
    DATE_TIME_VAR("Date/Time variables");

    private String str;

    private VarFilteredReason(String str){
        this.str = str;
    }
    @Override
    public String toString(){
        return this.str;
    }
}
