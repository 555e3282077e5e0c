/*
 * Builds a list of expected parameter definitions one call at a time, then hands it out as a
 * Parameters object or as the raw list. Each add method wraps a typed expectation (bool, int,
 * real, string, or a list of these) in an ExpectParam keyed by name and appends it, so the list
 * follows call order. Range-limited variants subclass the expectation anonymously and set its
 * bound fields in an instance initializer. Names are not checked for duplicates, so adding the
 * same name twice appends two entries.
 */
package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

import java.util.ArrayList;
import java.util.List;

public class ExpectParamGenerator {

    /**
     * Holds every definition in call order; all add methods append to it and getParameterList
     * returns it as is.
     */
    private List<Parameter> expectParams = new ArrayList<Parameter>();

    public ExpectParamGenerator() {
    }

    /*SingleParamValue begin*/
    public void addBoolParam(String name, final Boolean defaultValue) {
        expectParams.add(new ExpectParam(name, new ExpectBoolParam(defaultValue)));
    }
    
    public void addIntParam(String name, final Integer defaultValue) {
        expectParams.add(new ExpectParam(name, new ExpectIntParam(defaultValue)));
    }

    public void addIntParam(String name, final Integer defaultValue, final Integer minRange, final Integer maxRange) {
        // The anonymous subclass's initializer block runs after the ExpectIntParam constructor, so
        // these bounds replace whatever the constructor set. A null minRange or maxRange throws
        // NullPointerException on longValue.
        expectParams.add(new ExpectParam(name, new ExpectIntParam(defaultValue) {
            {
                minValue = minRange.longValue();
                maxValue = maxRange.longValue();
            }
        }));
    }

    public void addIntParam(String name, final Integer defaultValue, final Integer minRange, final Integer maxRange, final boolean isLeftBorderClosed, final boolean isRightBorderClosed) {
        // Same as the bounded form, but it also stores the two border flags in greaterThanOrEquals
        // and lessThanOrEquals. Integer bounds are widened to long first.
        expectParams.add(new ExpectParam(name, new ExpectIntParam(defaultValue) {
            {
                minValue = minRange.longValue();
                maxValue = maxRange.longValue();
                greaterThanOrEquals = isLeftBorderClosed; 
                lessThanOrEquals = isRightBorderClosed;
            }
        }));
    }

    public void addLongParam(String name, final Long defaultValue) {
        // Long parameters reuse ExpectIntParam, so int and long parameters share one expectation
        // type and are read back through the same IntParamValue cast in ParamParser.
        expectParams.add(new ExpectParam(name, new ExpectIntParam(defaultValue)));
    }

    public void addLongParam(String name, final Long defaultValue, final Long minRange, final Long maxRange) {
        // These bounds go to minValue and maxValue directly, without the longValue conversion the
        // Integer overloads use.
        expectParams.add(new ExpectParam(name, new ExpectIntParam(defaultValue) {
            {
                minValue = minRange;
                maxValue = maxRange;
            }
        }));
    }

    public void addLongParam(String name, final Long defaultValue, final Long minRange, final Long maxRange, final boolean isLeftBorderClosed, final boolean isRightBorderClosed) {
        expectParams.add(new ExpectParam(name, new ExpectIntParam(defaultValue) {
            {
                minValue = minRange;
                maxValue = maxRange;
                greaterThanOrEquals = isLeftBorderClosed; 
                lessThanOrEquals = isRightBorderClosed;
            }
        }));
    }

    public void addRealParam(String name, final Double defaultValue) {
        expectParams.add(new ExpectParam(name, new ExpectRealParam(defaultValue)));
    }

    public void addRealParam(String name, boolean optional) {
        // Optional overloads take no default. The flag goes to ExpectParam's three-argument
        // constructor, while the other overloads use the two-argument one.
        expectParams.add(new ExpectParam(name, new ExpectRealParam(), optional));
    }

    public void addRealParam(String name, final Double defaultValue, final Double minRange, final Double maxRange) {
        // Real bounds use the same anonymous-initializer pattern as the integer overloads.
        expectParams.add(new ExpectParam(name, new ExpectRealParam(defaultValue) {
            {
                minValue = minRange;
                maxValue = maxRange;
            }
        }));
    }

    public void addRealParam(String name, final Double defaultValue, final Double minRange, final Double maxRange, final boolean isLeftBorderClosed, final boolean isRightBorderClosed) {
        expectParams.add(new ExpectParam(name, new ExpectRealParam(defaultValue) {
            {
                minValue = minRange;
                maxValue = maxRange;
                greaterThanOrEquals = isLeftBorderClosed; 
                lessThanOrEquals = isRightBorderClosed;
            }
        }));
    }
    
    public void addStringParam(String name, final String defaultValue) {
        expectParams.add(new ExpectParam(name, new ExpectStringParam(defaultValue)));
    }

    public void addStringParam(String name, boolean optional) {
        expectParams.add(new ExpectParam(name, new ExpectStringParam(), optional));
    }

    public void addStringParam(String name, final String defaultValue, final String... valueBounds) {
        // A call with only a name and a default resolves to the two-argument overload above,
        // because Java tries non-varargs methods first. A call that lists at least one bound, or
        // passes an explicit array, reaches this one.
        expectParams.add(new ExpectParam(name, new ExpectStringParam(defaultValue, valueBounds)));
    }

    /*SingleParamValue end*/
    
    /*ListParamValue begin*/
    public void addIntListParam(String name, final Integer minRange, final Integer maxRange, final Integer... defaultValues) {
        // An empty defaults list is refused because the first default is the one that carries the
        // range expectation.
        if (defaultValues.length <= 0) {
            throw new IllegalArgumentException();
        }
        ParamValue[] paramValues = new ParamValue[defaultValues.length];
        for (int i = 0; i < defaultValues.length; i++) {
            // Only index 0 gets the bounded ExpectIntParam; later defaults become plain
            // IntParamValue entries. For example, minRange 1, maxRange 10 and defaults 3, 5 give
            // [ExpectIntParam(3) bounded 1..10, IntParamValue(5)]. A null default element throws
            // NullPointerException on longValue.
            if (i == 0) {
                paramValues[i] = new ExpectIntParam(Long.valueOf(defaultValues[i].longValue())) {
                    {
                        minValue = minRange.longValue();
                        maxValue = maxRange.longValue();
                    }
                };
            }
            else {
                paramValues[i] = new IntParamValue(Long.valueOf(defaultValues[i].longValue()));
            }
        }
        expectParams.add(new ExpectParam(name, new ExpectListParam(paramValues)));
    }

    public void addRealListParam(String name, final Double minRange, final Double maxRange, final Double... defaultValues) {
        if (defaultValues.length <= 0) {
            throw new IllegalArgumentException();
        }
        ParamValue[] paramValues = new ParamValue[defaultValues.length];
        for (int i = 0; i < defaultValues.length; i++) {
            // Same layout as addIntListParam: defaults 0.5 and 0.8 with bounds 0 and 1 give a
            // bounded ExpectRealParam(0.5) followed by RealParamValue(0.8).
            if (i == 0) {
                paramValues[i] = new ExpectRealParam(defaultValues[i]) {
                    {
                        minValue = minRange;
                        maxValue = maxRange;
                    }
                };
            }
            else {
                paramValues[i] = new RealParamValue(defaultValues[i]);
            }
        }
        expectParams.add(new ExpectParam(name, new ExpectListParam(paramValues)));
    }

    public void addRealListParam(String name, boolean optional) {
        // With no defaults, the list expectation is built from RealParamType alone.
        expectParams.add(new ExpectParam(name, new ExpectListParam(new RealParamType()), optional));
    }

    public void addStringListParam(String name, final String... strBounds) {
        // The list expectation holds a single ExpectStringParam that carries the allowed strings
        // as its bounds.
        expectParams.add(new ExpectParam(name, new ExpectListParam(new ParamValue[] {new ExpectStringParam("", strBounds)})));
    }

    public void addStringListParam(String name, boolean optional) {
        expectParams.add(new ExpectParam(name, new ExpectListParam(new ParamValue[] {new ExpectStringParam()}), optional));
    }

    public void addBooleanListParam(String name, final boolean defaultValue) {
        // One ExpectBoolParam element with the given default describes the whole list.
        expectParams.add(new ExpectParam(name, new ExpectListParam(
                new ParamValue[] {
                    new ExpectBoolParam(defaultValue)
                })));
    }
    /*ListParamValue end*/
 

    public void addExpectParam(String name, ExpectParamValue paramValue) {
        expectParams.add(new ExpectParam(name, paramValue));
    }

    public void addExpectParam(ExpectParam param) {
        // addExpectParam and addParam append the given object itself, next to the generated
        // entries.
        expectParams.add(param);
    }

    public void addParam(Parameter param) {
        expectParams.add(param);
    }
    
    public void addExpectParamList(List<Parameter> paramList) {
        // Entries are appended in the given list's order; a null list makes addAll throw
        // NullPointerException.
        expectParams.addAll(paramList);
    }
    
    public Parameters getParameters() {
        // Builds a new Parameters from the accumulated list on every call.
        return new Parameters(expectParams);
    }

    public List<Parameter> getParameterList() {
        // Returns the internal list itself, so changes made through it also alter what later
        // getParameters calls receive.
        return expectParams;
    }
}
