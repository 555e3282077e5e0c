/*
 * Builds a TwoStepSettings from the parameters and the variable list: it checks that each named
 * input field exists, takes as inputs every variable flagged as input that is continuous or
 * categorical, copies the optional cluster and feature settings over the defaults, and derives the
 * total number of model parameters.
 */
package com.qualara.ac.cluster.twostep.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the settings of TwoStep from its parameters and the variable list.
 */
public class SettingParser {

    private final VarList varList;
    private final Parameters parameters;

    public SettingParser(VarList varList, Parameters parameters) {
        this(varList, parameters, null);
    }

    /**
     * The message service is not stored.
     */
    public SettingParser(VarList varList, Parameters parameters, ACMessageService msgService) {
        this.varList = varList;
        this.parameters = parameters;
    }

    /**
     * @throws ACException METADATA_VAR_IS_MISSING if a field of inputFieldList is not in the data
     */
    public TwoStepSettings parse() {
        ParamParser parser = ParamParser.getParser(parameters);
        TwoStepSettings settings = new TwoStepSettings();
        // A null list skips the check; otherwise the first name missing from the variable list
        // throws.
        List<String> names = parser.getStringList("inputFieldList");
        if (names != null) {
            for (String name : names) {
                if (varList.indexOf(name) == -1) {
                    throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
                }
            }
        }
        List<Integer> inputs = new ArrayList<Integer>();
        int perCluster = 0;
        for (int i = 0; i < varList.size(); i++) {
            Variable var = varList.getVar(i);
            // Inputs are kept in variable-list order.
            if (var.isInput() && (var.isContinuous() || var.isCategorical())) {
                inputs.add(i);
                // A continuous field counts 2 parameters and a categorical one its categories less
                // one, at least 1: one continuous field and a field of 4 categories give 5.
                perCluster += var.isContinuous() ? 2 : Math.max(var.getEncoder().getNumOfCategories() - 1, 1);
            }
        }
        settings.setInputIndexes(inputs);
        // Each setting changes only when its parameter is present; otherwise the default of
        // TwoStepSettings holds.
        if (parser.hasParam("numClusters")) {
            settings.setNumClusters(parser.getInt("numClusters"));
        }
        if (parser.hasParam("maxNumClusters")) {
            settings.setMaxNumClusters(parser.getInt("maxNumClusters"));
        }
        if (parser.hasParam("maxSubClusters")) {
            settings.setMaxSubClusters(parser.getInt("maxSubClusters"));
        }
        if (parser.hasParam("featureFiltering")) {
            settings.setFeatureFiltering(parser.getBool("featureFiltering"));
        }
        if (parser.hasParam("adaptiveFeatureSelection")) {
            settings.setAdaptiveFeatureSelection(parser.getBool("adaptiveFeatureSelection"));
        }
        // A positive numClusters sets k, otherwise maxNumClusters does: k = 5 and 5 parameters per
        // cluster give 25.
        int k = settings.getNumClusters() > 0 ? settings.getNumClusters() : settings.getMaxNumClusters();
        settings.setParameterNum(k * perCluster);
        return settings;
    }
}
