/*
 * Describes an expected integer request parameter with an optional default and optional lower and
 * upper bounds. validate chooses the number to check: the user's IntParamValue, or the default
 * when the user passed no value. Any other value type is rejected. checkMinValue and then
 * checkMaxValue run on that number, and each throws a ParamValidationException at the first rule
 * it breaks.
 */
package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Represents an expected int param that's used to describe what a parameter in
 * an incoming request should be like.
 *
 */
public class ExpectIntParam extends IntParamValue implements ExpectParamValue {

    // fields
    protected Long minValue;
    /**
     * Null means no upper limit, and checkMaxValue then returns without checking.
     */
    protected Long maxValue;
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
    public ExpectIntParam() {
        // set to null
        super((Long) null);
    }

    public ExpectIntParam(Integer value) {
        super(value);
    }

    public ExpectIntParam(Long value) {
        super(value);
    }

    // accessors
    public Long getMinValue() {
        return minValue;
    }

    public Long getMaxValue() {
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
        Long thisVal = getValue();
        // The parameter is reported missing here only when both the user value and the default are
        // absent.
        if (thisVal == null && value == null) {
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
        }

        // A missing value falls back to the default held by getValue() below.
        if (value == null || value instanceof IntParamValue) {
            // The user's value wins when present; e.g. with no user value and a default of 10, the
            // number 10 is range-checked.
            Long v = value == null ? getValue() : ((IntParamValue) value).getValue();
            // A user IntParamValue that wraps null still counts as missing, because the default is
            // used only when the value itself is null.
            if (v == null) {
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, paramName));
            } else {
                // this is it, so let's do some ranged validation.
                checkMinValue(component, paramName, v);
                // The lower bound is checked first, so its message is the one reported if both
                // checks would fail.
                checkMaxValue(component, paramName, v);
            }
        } else {
            // A value of any other type is a type mismatch.
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0008E, component, paramName, value.getRawValue().toString(), "int")); //$NON-NLS-1$
        }
    }

    // overrides
    @Override
    public String toString() {
        return "ExpectIntParam [minValue=" + minValue + ", maxValue=" + maxValue + ", value=" + getValue() + "]";
    }

    // helpers
    private void checkMinValue(String component, String paramName, Long v) {
        if (minValue == null) {
            return;
        } else {
            // Inclusive case: with minValue 5, the value 4 fails with AEQAF0009E and 5 passes.
            if (greaterThanOrEquals && v < minValue) {
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0009E, component, paramName, v, minValue));
            } else if (!greaterThanOrEquals) {
                // Exclusive case: with minValue 5, the value 4 fails with AEQAF0009E and 5 fails
                // with AEQAF0011E, the key ExpectStringParam also uses for a value outside its
                // accepted set.
                if (v < minValue) {
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0009E, component, paramName, v, minValue));
                } else if (v.equals(minValue)) {
                    // equals compares the numeric values of the two Longs, not their references.
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0011E, component, paramName, v));
                }
            }
        }

    }

    private void checkMaxValue(String component, String paramName, Long v) {
        if (maxValue == null) {
            return;
        } else {
            // Inclusive case: with maxValue 9, the value 10 fails with AEQAF0010E and 9 passes.
            if (lessThanOrEquals && v > maxValue) {
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0010E, component, paramName, v, maxValue));
            } else if (!lessThanOrEquals) {
                // Exclusive case: with maxValue 9, the value 10 fails with AEQAF0010E and 9 fails
                // with AEQAF0011E.
                if (v > maxValue) {
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0010E, component, paramName, v, maxValue));
                } else if (v.equals(maxValue)) {
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0011E, component, paramName, v));
                }
            }
        }
    }

}
