/*
 * Turns the analytic parameters into a Settings object and rejects combinations CHAID cannot run.
 * It picks the target, frequency and case-weight fields, then takes every other input as a
 * predictor, which must be categorical. Categorical variables without a value list get an encoder
 * built from their field summary, in sorted value order. Optional tuning values overwrite defaults
 * only when a value is present. Finally the minimum case counts, the ordinal scores and the cost
 * matrix are checked against the target's category count.
 */
package com.qualara.ac.tree.chaid.parameter;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.tree.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the CHAID settings from the analytic parameters and checks them against the variables.
 */
public class ParametersParser {

    /**
     * Fills the settings from the parameters; absent parameters keep their defaults. The categories
     * of a categorical target or predictor without a value list are fixed from its field summary,
     * in value order, so every step of the run codes them alike.
     */
    public static void parse(Settings setting, Parameters parameters, VarList varList) {
        // A null parameter set becomes an empty one, so every has() check below fails and each
        // optional setting keeps its default.
        final Parameters params = parameters == null ? new Parameters() : parameters;
        ParamParser p = ParamParser.getParser(params);

        Variable target = varList.getTarget();
        if (target == null) {
            throw new ACException("no target", ACMessages.METADATA_ERROR);
        }
        // The target, frequency and weight indexes are set before the input loop because the loop
        // uses them to leave those fields out of the predictors.
        setting.setTargetIndex(varList.indexOfTarget());
        // A field name that is absent or empty gives -1, which matches no variable index in the
        // loop.
        setting.setFrequencyIndex(indexOf(varList, p.getString("frequencyField")));
        setting.setCaseWeightIndex(indexOf(varList, p.getString("caseWeightField")));
        fixCategories(target);

        List<Integer> inputs = new ArrayList<Integer>();
        for (int i : varList.indexesOfInputs()) {
            Variable var = varList.getVar(i);
            if (i == setting.getTargetIndex() || i == setting.getFrequencyIndex()
                    || i == setting.getCaseWeightIndex()) {
                continue;
            }
            // Only categorical predictors are accepted; one continuous input stops the whole
            // parse.
            if (var.isContinuous()) {
                throw new ACException(Messages.CONTINUOUS_PREDICTOR, var.getName());
            }
            fixCategories(var);
            inputs.add(i);
        }
        if (inputs.isEmpty()) {
            throw new ACException("no predictor", ACMessages.METADATA_ERROR);
        }
        setting.setInputIndexList(inputs);

        // Each setting is applied only when its parameter exists and carries a non-null value.
        if (has(params, "maxTreeDepth")) setting.setMaxTreeDepth(p.getInt("maxTreeDepth"));
        if (has(params, "nodeSizeAbsolute")) setting.setNodeSizeRequirementAbsolute(p.getBool("nodeSizeAbsolute"));
        if (has(params, "minParentCases")) setting.setMinParentCasesABS(p.getLong("minParentCases"));
        if (has(params, "minChildCases")) setting.setMinChildCasesABS(p.getLong("minChildCases"));
        if (has(params, "minParentCasesPercent")) setting.setMinParentCasesPCT(p.getDouble("minParentCasesPercent"));
        if (has(params, "minChildCasesPercent")) setting.setMinChildCasesPCT(p.getDouble("minChildCasesPercent"));
        if (has(params, "maxNodeNumber")) setting.setMaxNodeNumber(p.getInt("maxNodeNumber"));
        if (has(params, "alphaSplit")) setting.setAlphaSplit(p.getDouble("alphaSplit"));
        if (has(params, "alphaMerge")) setting.setAlphaMerge(p.getDouble("alphaMerge"));
        if (has(params, "splitMergedCategories")) setting.setSplitMergedCategories(p.getBool("splitMergedCategories"));
        if (has(params, "bonferroniAdjustment")) setting.setBonferroniAdjustment(p.getBool("bonferroniAdjustment"));
        // Any method name other than "LikelihoodRatio" selects the Pearson statistic.
        if (has(params, "chiSquareMethod")) setting.setPearsonChiSquare(!"LikelihoodRatio".equals(p.getString("chiSquareMethod")));
        if (has(params, "maxIterations")) setting.setMaxIterations(p.getInt("maxIterations"));
        if (has(params, "epsilon")) setting.setEpsilon(p.getDouble("epsilon"));
        if (has(params, "scores")) setting.setScores(p.getDoubleList("scores"));
        if (has(params, "costs")) setting.setCosts(p.getDoubleList("costs"));

        // The check runs with the root case count set to 1, and it is set back to 0 afterwards.
        // The child minimum must be positive and below the parent minimum: parent 100 with child
        // 50 passes, while child 100 or child 0 fails.
        setting.setRootCases(1);
        if (setting.getMinChildCases() >= setting.getMinParentCases() || setting.getMinChildCases() <= 0) {
            throw new ACException(Messages.INVALID_MIN_RECORDS);
        }
        setting.setRootCases(0);

        // The category count is read after fixCategories, so it reflects an encoder built from the
        // summary.
        int k = target.getEncoder().getNumOfCategories();
        List<Double> scores = setting.getScores();
        // Scores need an ordinal target, one score per category, and strictly rising values: for k
        // = 3, [1, 2, 2] fails at j = 2.
        if (scores != null) {
            boolean valid = target.isOrdinal() && scores.size() == k;
            for (int j = 1; valid && j < k; j++) {
                valid = scores.get(j) > scores.get(j - 1);
            }
            if (!valid) {
                throw new ACException(Messages.INVALID_SCORES);
            }
        }
        List<Double> costs = setting.getCosts();
        if (costs != null) {
            // Costs form a flattened k by k matrix, where i / k and i % k give the two positions.
            // Diagonal cells must be exactly 0 and all others non-negative: for k = 2, [0, 1, 2,
            // 0] passes and [1, 1, 2, 0] fails at i = 0.
            boolean valid = !target.isContinuous() && costs.size() == k * k;
            for (int i = 0; valid && i < costs.size(); i++) {
                double c = costs.get(i);
                valid = i / k == i % k ? c == 0 : c >= 0;
            }
            if (!valid) {
                throw new ACException(Messages.INVALID_COSTS);
            }
        }
    }

    private static boolean has(Parameters params, String name) {
        // True only when the parameter exists and its value is non-null.
        return params.getParameter(name) != null && params.getParameter(name).getValue() != null;
    }

    private static int indexOf(VarList varList, String name) {
        return name == null || name.isEmpty() ? -1 : varList.indexOf(name);
    }

    private static void fixCategories(final Variable var) {
        // Leaves continuous variables alone, as well as those that already have a value list or
        // have no summary.
        if (var.isContinuous() || var.getEncoder().hasValueList() || var.getSummary() == null) {
            return;
        }
        DiscreteStat stat = var.getSummary().getDiscreteStatisticsExt();
        if (stat == null || stat.getDistributionSummary() == null) {
            return;
        }
        List<DataVal> values = new ArrayList<DataVal>();
        for (Category c : stat.getDistributionSummary().getCategories()) {
            DataVal v = var.toDataVal(c.getValue());
            // Drops values that fail conversion, are null, or count as missing for the current
            // encoder.
            if (v != null && !v.isNull() && !var.getEncoder().isMissingValue(v)) {
                values.add(v);
            }
        }
        // The encoder gets the values in ascending DataVal order rather than in the summary's
        // order.
        Collections.sort(values, new Comparator<DataVal>() {
            @Override
            public int compare(DataVal a, DataVal b) {
                return a.compareTo(b);
            }
        });
        var.setEncoder(new CategoricalEncoder(values));
    }
}
