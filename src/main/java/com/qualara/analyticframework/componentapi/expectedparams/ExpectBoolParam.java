package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Represents an expected Bool param that's used to describe what a parameter in
 * an incoming request should be like.
 *
 */
public class ExpectBoolParam extends BoolParamValue implements ExpectParamValue {

    /**
     * The default is null, so validate requires that a user value is supplied.
     */
    public ExpectBoolParam() {
        // set to null
        super((Boolean) null);
    }

    public ExpectBoolParam(Boolean value) {
        super(value);
    }

    /**
     * Validates that the value parameter is an instance of BoolParamValue.
     */
    @Override
    public void validate(String component, String paramName, ParamValue value) throws ParamValidationException {
        // verify that value is either expected, or an available default
        // value.
        Boolean thisVal = getValue();
        // Fails only when there is neither a default nor a user value.
        if (thisVal == null && value == null) {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
        }

        // A null value with a non-null default falls back to the default.
        if (value == null) {
            return;
        }
        if (!(value instanceof BoolParamValue)) {
            // parameter type mismatch!
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, paramName, value.getRawValue().toString(), "boolean")); //$NON-NLS-1$
        }
    }

    @Override
    public String toString() {
        return "ExpectBoolParam [getValue()=" + getValue() + "]";
    }

}
