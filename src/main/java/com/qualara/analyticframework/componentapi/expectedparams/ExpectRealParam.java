/*
 * Describes an expected real-number request parameter with an optional default and optional lower
 * and upper bounds, each inclusive by default. validate chooses the number to check: the user's
 * RealParamValue, the default when the user passed no value, or a user IntParamValue widened to
 * double. Any other type is rejected. checkMinValue and then checkMaxValue run on that number, and
 * each throws a ParamValidationException at the first bound it breaks; a null bound skips its
 * side.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Represents an expected real param that's used to describe what a parameter in
 * an incoming request should be like.
 *
 */
public class ExpectRealParam extends RealParamValue implements ExpectParamValue {

    // fields
    protected Double minValue;
    /**
     * Null means no upper limit, and checkMaxValue then returns without checking.
     */
    protected Double maxValue;
    /**
     * True by default, which makes the lower bound inclusive; when false, a value equal to
     * minValue is also rejected.
     */
    protected boolean greaterThanOrEquals = true;
    /**
     * True by default, which makes the upper bound inclusive; when false, a value equal to
     * maxValue is also rejected.
     */
    protected boolean lessThanOrEquals = true;

    // constructor(s)
    public ExpectRealParam() {
        // set to null
        super((Double) null);
    }

    public ExpectRealParam(Double value) {
        super(value);
    }

    public ExpectRealParam(Float value) {
        super(value);
    }

    // accessors
    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public boolean isGreaterThanOrEquals() {
        return greaterThanOrEquals;
    }

    public boolean islessThanOrEquals() {
        return lessThanOrEquals;
    }

    @Override
    public void validate(String component, String paramName, ParamValue value) throws ParamValidationException {
        // verify that value is either expected, or an available default
        // value.
        Double thisVal = getValue();
        // The parameter is reported missing here only when both the user value and the default are
        // absent.
        if (thisVal == null && value == null) {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
        }

        // because of implicit type coercions, check the specific type
        // first
        // if that fails, check the "base" type
        // A missing value falls back to the default held by getValue().
        if (value == null || value instanceof RealParamValue) {
            // With no user value the default is checked; e.g. a default of 0.5 against a minValue
            // of 1.0 fails with AEQAF0009E.
            Double v = value == null ? getValue() : ((RealParamValue) value).getValue();
            checkMinValue(component, paramName, v);
            checkMaxValue(component, paramName, v);
        } else if (value instanceof IntParamValue) {
            // Integers are accepted for real parameters; e.g. an IntParamValue of 3 becomes 3.0,
            // so with a maxValue of 2.5 it fails with AEQAF0010E.
            Double v = ((IntParamValue) value).getValue().doubleValue();
            checkMinValue(component, paramName, v);
            checkMaxValue(component, paramName, v);
        } else {
            // The message names "real" as the expected type, next to the raw value the user gave.
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, paramName, value.getRawValue().toString(), "real")); //$NON-NLS-1$ 
        }
    }

    // overrides

    @Override
    public String toString() {
        return "ExpectRealParam [minValue=" + minValue + ", maxValue=" + maxValue + ", value=" + getValue() + "]";
    }

    // helpers
    private void checkMinValue(String component, String paramName, Double v) {
        if (minValue == null) {
            return;
        } else {

            // Inclusive case: with minValue 1.5, the value 1.4 fails with AEQAF0009E and 1.5
            // passes.
            if (greaterThanOrEquals && v < minValue) {
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0009E, component, paramName, v, minValue));
            } else if (!greaterThanOrEquals) {
                // Exclusive case: the outer test admits only values below or equal to minValue.
                // The inner branches then split them into AEQAF0009E for below and AEQAF0011E for
                // equal; e.g. a minValue of 1.5 rejects 1.5 with AEQAF0011E.
                if (v < minValue || java.lang.Double.compare(v, minValue) == 0) {
                    if (v < minValue) {
                        throw new ParamValidationException(new LocMsg(Messages.AEQAF0009E, component, paramName, v, minValue));
                    } else if (java.lang.Double.compare(v, minValue) == 0) {
                        // Equality is exact, so with minValue 1.5 the value 1.5000001 is above the
                        // bound and passes.
                        throw new ParamValidationException(new LocMsg(Messages.AEQAF0011E, component, paramName, v));
                    }
                }

            }
        }
    }

    private void checkMaxValue(String component, String paramName, Double v) {
        if (maxValue == null) {
            return;
        } else {

            // Inclusive case: with maxValue 2.5, the value 2.6 fails with AEQAF0010E and 2.5
            // passes.
            if (lessThanOrEquals && v > maxValue) {
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0010E, component, paramName, v, maxValue));
            } else if (!lessThanOrEquals) {
                // Exclusive case: with maxValue 2.5, the value 2.6 fails with AEQAF0010E and 2.5
                // fails with AEQAF0011E.
                if (v > maxValue) {
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0010E, component, paramName, v, maxValue));
                } else if (java.lang.Double.compare(v, maxValue) == 0) {
                    // Double.compare returns 0 only for equal values, so only a value exactly at
                    // the bound reaches this message.
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0011E, component, paramName, v));
                }
            }
        }
    }

}
