package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an expected string param that's used to describe what a parameter
 * in an incoming request should be like.
 *
 */
public class ExpectStringParam extends StringParamValue implements ExpectParamValue {

    // fields
    protected Set<String> values = new HashSet<String>();

    // constructor(s)
    public ExpectStringParam() {
        // set to null
        super(null);
    }

    public ExpectStringParam(String value, Collection<String> values) {
        super(value);
        // Duplicate accepted values collapse in the set, and a null collection throws a
        // NullPointerException.
        this.values.addAll(values);
    }

    public ExpectStringParam(String value, String... values) {
        super(value);
        for (int i = 0; i < values.length; i++)
            this.values.add(values[i]);
    }

    // accessors
    Collection<String> getAcceptedValues() {
        return values;
    }

    @Override
    public void validate(String component, String paramName, ParamValue value) throws ParamValidationException {
        // verify that value is either expected, or an available default
        // value.
        String thisVal = getValue();
        if (thisVal == null && value == null) {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
        }

        // this is a case where we validate against an enumeration
        // if there is an enumeration, then we must validate.
        // A missing value falls back to the default held by getValue().
        if (value == null || value instanceof StringParamValue) {
            String v = value == null ? getValue() : ((StringParamValue) value).getValue();
            // An empty set means any string is accepted; the null check never fires because the
            // field is initialized.
            if (this.values != null && !values.isEmpty()) {
                // Matching is exact and case-sensitive; a null user string fails whenever a set is
                // defined.
                if (!values.contains(v)) {
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0011E, component, paramName, v));
                }
                // Known value.
            }
        } else {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, paramName, value.getRawValue().toString(), "string")); //$NON-NLS-1$
        }
    }

    // overrides

    @Override
    public String toString() {
        return "ExpectStringParam [values=" + values + ", value=" + getValue() + "]";
    }

}
