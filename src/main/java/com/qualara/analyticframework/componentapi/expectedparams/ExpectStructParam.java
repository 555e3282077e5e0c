package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Represents an expected struct param that's used to describe what a parameter
 * in an incoming request should be like.
 *
 */
public class ExpectStructParam extends StructParamValue implements ExpectParamValue {
    public ExpectStructParam(Parameter... elems) {
        super(elems);
    }

    public ExpectStructParam(Iterable<Parameter> elems) {
        super(elems);
    }

    @Override
    public void validate(String component, String paramName, ParamValue value) throws ParamValidationException {
        // struct parameters leave "holes", especially if mutually exclusive
        // pieces of info are all nested within the struct, as well as ordering
        // of arguments. For this purpose, make a call to find a named element
        // within a struct
        if (!hasValue() && value == null) {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
        }

        if (value instanceof StructParamValue) {
            StructParamValue spv = (StructParamValue) value;

            for (Parameter item : this) {
                // Members are looked up by name, so their order does not matter. A missing member
                // gives null, which ExpectParam treats as absent and resolves through optional or
                // the default.
                Parameter localParam = spv.get(item.getName());
                // Members that are not ExpectParam are skipped, and user members that were not
                // expected are never inspected.
                if (item instanceof ExpectParam) {
                    ((ExpectParam) item).validate(component, item.getName(), localParam);
                }
            }
        } else {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, paramName, value.getRawValue().toString(), "struct")); //$NON-NLS-1$
        }
    }

}
