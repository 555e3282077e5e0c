package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.types.ListParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Represents an expected list param that's used to describe what a parameter in
 * an incoming request should be like.
 *
 */
public class ExpectListParam extends ListParamValue implements ExpectParamValue {

    public ExpectListParam(ParamValue... value) {
        super(value);
    }

    public ExpectListParam(Iterable<ParamValue> value) {
        super(value);
    }

    /**
     * A typed list with no elements, so validate has no expected items to check user items
     * against.
     */
    public ExpectListParam(ParamType type) {
        super();
        // we know the type, but we don't have elements.
        // set the type, but don't add elements
        listType = new ListParamType(type);
    }

    /**
     * Create a list item value that can be known to be a navigated list
     * 
     * @param childIsList
     * @param value
     */
    public ExpectListParam(boolean childIsList, ParamValue... value) {
        super(childIsList, value);
    }

    @Override
    public void validate(String component, String paramName, ParamValue value) throws ParamValidationException {
        // A null value also fails this check and then throws a NullPointerException on
        // getRawValue().
        if (value instanceof ListParamValue) {
            // every user item is validated against each expected element
            for (ParamValue localItem : this) {
                if (localItem instanceof ExpectParamValue) {
                    for (ParamValue item : ((ListParamValue) value)) {
                        ((ExpectParamValue) localItem).validate(component, paramName, item);
                    }
                }
            }
        } else {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, paramName, value.getRawValue().toString(), "list")); //$NON-NLS-1$
        }
    }

}
