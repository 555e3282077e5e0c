/*
 * Parses and validates the analysis parameters against a variable list, producing target and input
 * index lists and numeric settings. Targets come from targetFieldList or, when it yields none,
 * from the variables flagged as targets. Inputs come from inputFieldList or, when it is empty,
 * from every variable. Targets are then removed from the inputs and list-type inputs are dropped,
 * while a list-type target is an error. The DataSummarySettings built with this object reads the
 * two lists, so its parsing has to follow this one.
 */
package com.qualara.ac.sdp.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the relevance (RA) and redundancy (RRA) analyses: the targets, the inputs and the
 * thresholds.
 */
public class SDPSettings {

    protected List<Integer> targetIndexList = new ArrayList<Integer>();
    protected List<Integer> inputIndexList = new ArrayList<Integer>();
    protected double sigLevel;
    protected double redundancyThreshold;
    protected int maxNumRelevantFields;
    protected int maxNumModelingFields;
    protected boolean limitTotalExplorationFields;
    protected int maxNumTotalExplorationFields;
    protected boolean runRRA;
    /**
     * Built with this object so that it can read the parsed lists later.
     */
    protected DataSummarySettings dataSummarySettings = new DataSummarySettings(this);

    /**
     * The targets are those of targetFieldList, else the target fields of the data; the inputs
     * those of inputFieldList, else all other fields.
     */
    public void parseAndValidateParams(Parameters params, VarList varList) {
        ParamParser parser = ParamParser.getParser(params);
        // Names resolve to indexes in list order, without duplicates; see indexes.
        targetIndexList = indexes(parser.getStringList("targetFieldList"), varList);
        if (targetIndexList.isEmpty()) {
            for (int i = 0; i < varList.size(); i++) {
                if (varList.getVar(i).isTarget()) {
                    targetIndexList.add(i);
                }
            }
        }
        // At least one target and no more than maxNumTarget are allowed; for example, 3 targets
        // with maxNumTarget 2 fail.
        if (targetIndexList.isEmpty() || targetIndexList.size() > parser.getInt("maxNumTarget")) {
            throw new ACException(ACMessages.SETTINGS_ERROR, "targetFieldList");
        }
        inputIndexList = indexes(parser.getStringList("inputFieldList"), varList);
        if (inputIndexList.isEmpty()) {
            for (int i = 0; i < varList.size(); i++) {
                // With no inputFieldList, every variable is added, targets included, and the next
                // step removes the targets.
                inputIndexList.add(i);
            }
        }
        // removeAll takes out every index that is also a target, so inputs and targets never
        // overlap.
        inputIndexList.removeAll(targetIndexList);
        for (Integer index : targetIndexList) {
            Variable var = varList.getVar(index);
            if (var.isList()) {
                throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT, var.getName());
            }
        }
        // The indexes are collected first and removed afterwards, because removing while iterating
        // would throw ConcurrentModificationException.
        List<Integer> lists = new ArrayList<Integer>();
        for (Integer index : inputIndexList) {
            if (varList.getVar(index).isList()) {
                lists.add(index);
            }
        }
        inputIndexList.removeAll(lists);

        sigLevel = parser.getDouble("sigLevel");
        redundancyThreshold = parser.getDouble("redundancyThreshold");
        maxNumRelevantFields = parser.getInt("maxNumRelevantFields");
        maxNumModelingFields = parser.getInt("maxNumModelingFields");
        limitTotalExplorationFields = parser.getBool("limitTotalExplorationFields");
        maxNumTotalExplorationFields = parser.getInt("maxNumTotalExplorationFields");
        runRRA = parser.getBool("isRunRRA");
    }

    /**
     * Null or empty names are skipped, and an unknown name throws METADATA_VAR_IS_MISSING. A
     * repeated name is kept once, at its first place, and a null list gives an empty result.
     */
    private static List<Integer> indexes(List<String> names, VarList varList) {
        List<Integer> result = new ArrayList<Integer>();
        if (names != null) {
            for (String name : names) {
                if (name == null || name.isEmpty()) {
                    continue;
                }
                int index = varList.indexOf(name);
                if (index < 0) {
                    throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
                }
                if (!result.contains(index)) {
                    result.add(index);
                }
            }
        }
        return result;
    }

    public DataSummarySettings getDataSummarySettings() {
        return dataSummarySettings;
    }

    public List<Integer> getTargetIndexList() {
        return targetIndexList;
    }

    public List<Integer> getInputIndexList() {
        return inputIndexList;
    }

    public double getSigLevel() {
        return sigLevel;
    }

    public double getRedundancyThreshold() {
        return redundancyThreshold;
    }

    public int getMaxNumRelevantFields() {
        return maxNumRelevantFields;
    }

    public int getMaxNumModelingFields() {
        return maxNumModelingFields;
    }

    /**
     * @return the largest number of exploration fields over all targets, or no limit
     */
    public int getMaxNumTotalExplorationFields() {
        // With the flag off, the stored maximum is ignored; for example, a stored 20 with the flag
        // off still returns Integer.MAX_VALUE.
        return limitTotalExplorationFields ? maxNumTotalExplorationFields : Integer.MAX_VALUE;
    }

    public boolean isRunRRA() {
        return runRRA;
    }
}
