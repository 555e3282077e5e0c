/*
 * Reads typed values out of a Parameters set by name, casting each stored value to the value class
 * its getter expects. Callers obtain an instance through getParser and then call hasParam or the
 * getters in any order; the only state is the wrapped Parameters, which the parser only reads.
 * getBool, getInt, getLong and getDouble assume the parameter exists, while getString and the list
 * getters return null when the name is absent. A stored value whose class differs from the one a
 * getter expects throws ClassCastException.
 */
package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.TypedParamValue;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;

import java.util.ArrayList;
import java.util.List;

public class ParamParser {
    /**
     * Set once by the constructor and reachable directly from subclasses.
     */
    protected Parameters params = null;

    /**
     * Creates a new parser on every call; nothing is cached.
     */
    public static ParamParser getParser(Parameters params) {
        return new ParamParser(params);
    }

    /**
     * Protected, so creation goes through getParser or a subclass.
     */
    protected ParamParser(Parameters params){
        this.params = params;
    }

    public boolean hasParam(String name){
        // True only when getParameter finds the name. The scalar getters do not check this
        // themselves, so call it before them when a parameter may be absent.
        return this.params.getParameter(name) != null;
    }

    public Boolean getBool(String name){
        // For a missing name, param is null and the getValue call throws NullPointerException.
        Parameter param = params.getParameter(name);
        return ((BoolParamValue)param.getValue()).getValue();
    }

    public Integer getInt(String name){
        Parameter param = params.getParameter(name);
        Long lVal = ((IntParamValue)param.getValue()).getValue();
        // intValue keeps only the low 32 bits, so a stored 4294967297 comes back as 1. Use getLong
        // when values can exceed the int range.
        return lVal.intValue();
    }

    public Long getLong(String name){
        Parameter param = params.getParameter(name);
        Long lVal = ((IntParamValue)param.getValue()).getValue();
        return lVal;
    }

    public Double getDouble(String name){
        Parameter param = params.getParameter(name);
        // Integer-typed values are accepted and widened, so a stored 3 returns 3.0; any other
        // value is cast to RealParamValue.
        if (param.getValue() instanceof IntParamValue) {
            return ((IntParamValue)param.getValue()).getValue().doubleValue();
        }
        return ((RealParamValue)param.getValue()).getValue();
    }

    public String getString(String name) {
        String result = null;
        Parameter param = params.getParameter(name);
        // Returns null both for an absent parameter and for one that has no value.
        if (param != null && param.getValue() != null) {
            result = ((StringParamValue)param.getValue()).getValue();    
        }
        return result;
    }

    public List<String> getStringList(String name){
        List<String> valueList = null;
        Parameter param = params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<String>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            // A present parameter with no list value yields an empty list rather than null, which
            // keeps it distinct from an absent name.
            if (listParamVal != null) {
                for(ParamValue paramVal: listParamVal){
                    valueList.add(((StringParamValue)paramVal).getValue());
                }
            }
        }
        return valueList;
    }

    public List<Integer> getIntList(String name){
        List<Integer> valueList = null;
        Parameter param = this.params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<Integer>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            for(ParamValue paramVal: listParamVal){
                Long lVal = ((IntParamValue)paramVal).getValue();
                // Each element is narrowed with intValue, as in getInt.
                valueList.add(lVal.intValue());
            }
        }
        return valueList;            
    }

    public List<Double> getDoubleList(String name){
        List<Double> valueList = null;
        Parameter param = this.params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<Double>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            for(ParamValue paramVal: listParamVal){
                // The branch is chosen from the element's type object, not its class as in
                // getDouble. An int 2 and a real 2.5 give [2.0, 2.5].
                if (paramVal.getType() instanceof IntParamType) {
                    valueList.add(((IntParamValue)paramVal).getValue().doubleValue());
                }
                else {
                    valueList.add(((RealParamValue)paramVal).getValue());
                }
            }
        }
        return valueList;
    }

    public List<List<String>> getStringListList(String name){
        List<List<String>> valueList = null;
        Parameter param = this.params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<List<String>>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            if (listParamVal != null) {
                for(ParamValue paramVal: listParamVal){
                    List<String> valueListInner = new ArrayList<String>();
                    // Each outer element must itself be a list of strings; both the outer and
                    // inner orders are preserved.
                    ListParamValue listParamValInner = ((ListParamValue)paramVal);
                    for(ParamValue paramValInner: listParamValInner){
                        valueListInner.add(((StringParamValue)paramValInner).getValue());
                    }
                    valueList.add(valueListInner);
                }
            }
        }
        return valueList;
    }

    public List<List<Integer>> getIntListList(String name){
        List<List<Integer>> valueList = null;
        Parameter param = this.params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<List<Integer>>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            if (listParamVal != null) {
                for(ParamValue paramVal: listParamVal){
                    List<Integer> valueListInner = new ArrayList<Integer>();
                    ListParamValue listParamValInner = ((ListParamValue)paramVal);
                    for(ParamValue paramValInner: listParamValInner){
                        // Inner values are narrowed with intValue, so large longs lose their high
                        // bits as in getInt.
                        valueListInner.add(((IntParamValue)paramValInner).getValue().intValue());
                    }
                    valueList.add(valueListInner);
                }
            }
        }
        return valueList;
    }            

    public <T> List<List<T>> getListListValue(String name){
        List<List<T>> valueList = null;
        Parameter param = this.params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<List<T>>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            if (listParamVal != null) {
                for(ParamValue paramVal: listParamVal){
                    List<T> valueListInner = new ArrayList<T>();
                    ListParamValue listParamValInner = ((ListParamValue)paramVal);
                    for(ParamValue paramValInner: listParamValInner){
                        // The cast to T is unchecked, so a wrong T only appears as a
                        // ClassCastException where the caller uses an element.
                        valueListInner.add(((TypedParamValue<T>)paramValInner).getValue());
                    }
                    valueList.add(valueListInner);
                }
            }
        }
        return valueList;
    }            

    public List<Boolean> getBooleanList(String name){
        List<Boolean> valueList = null;
        Parameter param = params.getParameter(name);
        if(param != null){
            valueList = new ArrayList<Boolean>();
            ListParamValue listParamVal = ((ListParamValue)param.getValue());
            for(ParamValue paramVal: listParamVal){
                Boolean lVal = ((BoolParamValue)paramVal).getValue();
                // Each value is unboxed and boxed again; a null element value throws
                // NullPointerException here.
                valueList.add(lVal.booleanValue());
            }
        }
        return valueList;            
    }

}
