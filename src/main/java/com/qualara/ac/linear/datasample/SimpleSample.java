/*
 * Builds a data-parallel sampling plan that draws a fixed-size random sample of the records usable
 * for a linear model. The map stream runs the leFilterRecords component (FilterRecords) on the raw
 * records. Its output is connected to a field filter, to the sampler mapper and to the
 * application. The field filter keeps only the target, any chosen weight variables and the inputs.
 * The sampler runs with a ratio derived from the wanted sample size and the case count, and the
 * reduce stream applies the sampling reducer with the same settings. getMapStream builds
 * samplingSettings, so it must be called before getReduceStream.
 */
package com.qualara.ac.linear.datasample;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.linear.settings.LinearSettings;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * To generate Simple Sample Records.
 */
public class SimpleSample implements DataParallelPlan {

    /**
     * Fraction of cases to draw, set once in the constructor from the sample size and the case
     * count.
     */
    double samplingRatio;
    int simpleSampleSize;
    /**
     * Set to 12345 in the constructor, so every run passes the sampler the same seed.
     */
    int randomSeed;

    private static Logger log = org.apache.log4j.Logger.getLogger(SimpleSample.class);
    protected LinearSettings settings = null;
    protected VarList varList = null;
    /**
     * These three are filled in getMapStream; leSettings alone comes from the constructor.
     */
    protected Parameters filterFieldSettings = null;
    protected Parameters samplingSettings = null;
    protected Parameters leSettings = null;

    public SimpleSample(Parameters pars, LinearSettings settings,
            VarList varList, double caseCount) {

        this.leSettings = pars;
        this.settings = settings;
        this.varList = varList;
        simpleSampleSize = settings.getModelSettings().getSimpleSampleSize();
        // For example a sample size of 1000 over 50000 cases gives 0.02. The cast to double avoids
        // integer division, and a case count of 0 yields Infinity, or NaN when the size is also 0.
        samplingRatio = (double) simpleSampleSize  / (double) caseCount;
        randomSeed = 12345;
    }

    @Override
    public ExecutionStream getMapStream() {
        if (log.isDebugEnabled()) {
            log.debug("getMapStream");
        }

        // Output of component "0" fans out to components "1" and "2" and to the application
        // destination.
        Set<String> dataConnectionDests = new HashSet<String>();
        dataConnectionDests.add("1");
        dataConnectionDests.add("2");
        dataConnectionDests.add("application");

        // The field list comes from getUsedFields, so the field filter keeps only the variables
        // the model uses.
        filterFieldSettings = new Parameters(new Parameter("fieldList", new ListParamValue(getUsedFields())));
        // Built here and reused by getReduceStream, so the mapper and reducer share the same
        // ratio, seed and maximum.
        samplingSettings = new Parameters(Parameter
                .makeRealParam("samplingRatio", samplingRatio), Parameter
                .makeIntParam("randomSeed", randomSeed), Parameter
                .makeIntParam("maximumSample", simpleSampleSize), Parameter.makeBoolParam("discard", false));

        return new ExecutionStream("MAP", new Components(new StreamComponent() {
            {
                id = "0";
                componentId = "leFilterRecords";
                moduleId = "leFilterRecords";
                // Receives the original linear parameters, which FilterRecords parses to know the
                // target, inputs and weight variables.
                parameters = leSettings;
            }
        }

        , new StreamComponent() {
            {
                id = "1";
                componentId = "filterFields";
                moduleId = "filterFields";
                parameters = filterFieldSettings;
            }
        }

        , new StreamComponent() {
            {
                id = "2";
                componentId = "mapper";
                moduleId = "mrsampling";
                parameters = samplingSettings;
            }
        }

        ), new DataConnections().connect("0", dataConnectionDests), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        if (log.isDebugEnabled()) {
            log.debug("getReduceStream");
        }
        // Reads samplingSettings, which is assigned only in getMapStream; called earlier, the
        // reducer gets null parameters.
        return new ExecutionStream("REDUCE", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "reducer";
                        moduleId = "mrsampling";
                        parameters = samplingSettings;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    /**
     * Collects field names in a fixed order: target first, then the frequency weight and
     * regression weight when chosen, then every input. With target y, frequency weight w and
     * inputs a and b, the list is y, w, a, b.
     */
    private List<ParamValue> getUsedFields() {

        List<ParamValue> usedVarList = new ArrayList<ParamValue>();
        usedVarList.add(new StringParamValue(varList.getTarget().getName()));
        // if the frequency weight variable <> -1 (i.e., it is chosen), then
        // add it
        int freqVar = settings.getRegSettings().getFrequencyWeightVar();
        if (freqVar != -1) {
            usedVarList.add(new StringParamValue(varList.getVar(freqVar)
                    .getName()));
        }
        // if the regrWeightVar <> -1 (i.e., it is chosen), then add it
        int regVar = settings.getRegSettings().getRegrWeightVar();
        if (regVar != -1) {
            usedVarList.add(new StringParamValue(varList.getVar(regVar)
                    .getName()));
        }
        // The inputs are appended in the order varList returns them.
        List<Variable> inputList = varList.getInputs();
        for (Variable var : inputList) {
            usedVarList.add(new StringParamValue(var.getName()));
        }

        return usedVarList;
    }
}
