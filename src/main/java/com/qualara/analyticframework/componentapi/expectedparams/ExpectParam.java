package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.ParamValidator;
import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.types.ParameterType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

public class ExpectParam extends Parameter implements ParamValidator<Parameter> {

    // fields

    protected boolean optional = false;

    // constructors

    public ExpectParam() {
    }

    public ExpectParam(String name, ExpectParamValue value) {
        super(name, value);
    }

    public ExpectParam(String name, ExpectParamValue value, boolean optional) {
        super(name, value);
        this.optional = optional;
    }

    // accessors
    public boolean isOptional() {
        return optional;
    }

    // overrides
    @Override
    public String toString() {
        return "ExpectParam [optional=" + optional + ", name=" + name + ", value=" + value + "]";
    }

    /**
     * Validate if the user has a parameter passed in with the same name.
     * Otherwise, check if the parameter is optional. If so, return. Otherwise
     * throw an exception.
     */
    @Override
    public void validate(String component, String paramName, Parameter userParam) throws ParamValidationException {
        // verify that the user parameter was either expected, or an available
        // default value.
        ParamValue thisVal = getValue();
        // Missing input is an error only when the parameter is neither optional nor has a default.
        if ((userParam == null || userParam.getValue() == null) && !optional && !hasValue()) {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
        }

        ParamValue userValue = userParam != null ? userParam.getValue() : null;
        if (userValue == null) {
            // Optional parameters with no user value skip type validation completely, even when a
            // default exists.
            if (optional) {
                return;
            }

            // fall back to this
            if (thisVal != null) {
                // Validating the default against itself makes the type-specific validate see a
                // non-null value.
                userValue = thisVal;
            }
        }

        // we're here, so things are OK.
        // now we need to get the value holder in the parameter
        // and validate *its* input.
        if (thisVal instanceof ExpectParamValue) {
            ExpectParamValue v = (ExpectParamValue) thisVal;
            v.validate(component, paramName, userValue);
        }
    }

    @Override
    public ParameterType getType() {
        // Throws a NullPointerException when built with the no-arg constructor and no value was
        // set.
        return new ParameterType(value.getType(), optional);
    }

}
