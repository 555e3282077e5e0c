/*
 * Turns the pair statistics of a DataDescriptiveRedResult into relevance and redundancy results
 * for each target, kept in one SDPResults. The caller sets the statistics with setDdResult before
 * calling runRA or runRRA, because every association lookup reads them. runRA ranks the inputs of
 * each target through relevant. runRRA reruns that ranking, then splits each target's ranked
 * inputs into modeling fields and fields that are redundant with the target or with an earlier
 * modeling field. Both methods rebuild selectedFields, which getSelectedFields returns, starting
 * from the targets.
 */
package com.qualara.ac.sdp.analysis;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.analysis.ra.RAResults;
import com.qualara.ac.sdp.analysis.rra.Insights;
import com.qualara.ac.sdp.analysis.rra.RRAResults;
import com.qualara.ac.sdp.analysis.rra.RedundantInsights;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.output.SDPResults;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The analyses of the SDP engine over the pair statistics. Relevance (RA): an input is relevant to
 * a target when their association is significant (p-value below sigLevel); the relevant inputs are
 * ranked by p-value, then by strength. Redundancy (RRA): a field is redundant with another when the
 * strength of their association reaches redundancyThreshold; the modeling fields of a target are
 * its relevant inputs, most relevant first, each not redundant with the target or a modeling field
 * before it.
 */
public class Analysis {

    private final SDPSettings sdpSettings;
    private final VarList varList;
    /**
     * Indexes of the analysed fields; a field's position in this list is the position the pair
     * statistics use.
     */
    private final List<Integer> fields;
    private DataDescriptiveRedResult ddResult;
    private SDPResults sdpResults = new SDPResults();
    /**
     * Filled by the last runRA or runRRA call: the targets first, then each further name once, in
     * the order found.
     */
    private final List<String> selectedFields = new ArrayList<String>();

    public Analysis(SDPSettings sdpSettings, DataSummarySettings dsSettings, VarList varList) {
        this.sdpSettings = sdpSettings;
        this.varList = varList;
        this.fields = dsSettings.getFieldIndexList();
    }

    public void setDdResult(DataDescriptiveRedResult ddResult) {
        this.ddResult = ddResult;
    }

    /**
     * Ranks the relevant inputs of each target; the selected fields are the targets and the
     * relevant inputs.
     */
    public void runRA() {
        RAResults ra = new RAResults();
        // Targets go in first, in target order, so a target that is also relevant to another
        // target is not added again by addSelected.
        selectedFields.clear();
        for (Integer target : sdpSettings.getTargetIndexList()) {
            selectedFields.add(name(target));
        }
        for (Integer target : sdpSettings.getTargetIndexList()) {
            List<String> relevant = names(relevant(target));
            ra.addTarget(name(target), relevant);
            addSelected(relevant);
        }
        sdpResults.setRaResults(ra);
    }

    /**
     * Runs the relevance analysis, then the redundancy analysis of each target; the selected fields
     * are the targets and the modeling fields.
     */
    public void runRRA() {
        runRA();
        // Drops the relevant inputs that runRA added and keeps only the targets in their order, so
        // the selection ends as the targets plus the modeling fields.
        selectedFields.retainAll(names(sdpSettings.getTargetIndexList()));
        RRAResults rra = new RRAResults();
        double threshold = sdpSettings.getRedundancyThreshold();
        double sig = sdpSettings.getSigLevel();
        for (Integer target : sdpSettings.getTargetIndexList()) {
            Insights insights = new Insights(name(target));
            List<Integer> relevant = relevant(target);
            insights.getRelRank().addAll(names(relevant));
            for (Integer other : sdpSettings.getTargetIndexList()) {
                // A target is never compared with itself; the null skips that case.
                double[] a = other.equals(target) ? null : association(target, other);
                // Another target is redundant only when the pair is both significant and at least
                // as strong as the threshold, e.g. p 0.01 and strength 0.9 with sigLevel 0.05 and
                // threshold 0.8.
                if (a != null && a[0] < sig && a[1] >= threshold) {
                    insights.getRedundantTargets().add(name(other));
                }
            }
            List<Integer> modeling = new ArrayList<Integer>();
            for (Integer field : relevant) {
                rra.getSelectedPairs().add(new Tuple2<String, String>(name(target), name(field)));
                // Fields this strongly tied to the target itself are listed as redundant with it
                // and never become modeling fields.
                if (association(target, field)[1] >= threshold) {
                    insights.getRedundantFields().add(name(field));
                    continue;
                }
                boolean redundant = false;
                // Only modeling fields chosen earlier, and so more relevant, are checked, and the
                // search stops at the first one the field is redundant with; only that one records
                // it.
                for (int k = 0; k < modeling.size() && !redundant; k++) {
                    if (association(modeling.get(k), field)[1] >= threshold) {
                        redundant = true;
                        insights.getRedundantInsights().get(k).getHighCorFields().add(name(field));
                        rra.getRedundantPairs().add(new Tuple2<String, String>(name(modeling.get(k)), name(field)));
                    }
                }
                // Entry k of redundantInsights always belongs to modeling field k, which the
                // lookups by k above and below rely on. A field that is not redundant but arrives
                // once the modeling list is full is dropped and ends up only in diffRank.
                if (!redundant && modeling.size() < sdpSettings.getMaxNumModelingFields()) {
                    modeling.add(field);
                    insights.getRedundantInsights().add(new RedundantInsights(name(field)));
                }
            }
            // A relevant field that is neither a modeling field nor redundant with modeling field
            // k counts as strongly related to k when their association is significant. Such a
            // field can be listed under several modeling fields, and fields redundant with the
            // target can appear here too.
            for (int k = 0; k < modeling.size(); k++) {
                RedundantInsights red = insights.getRedundantInsights().get(k);
                for (Integer field : relevant) {
                    String fieldName = name(field);
                    if (!modeling.contains(field) && !red.getHighCorFields().contains(fieldName)
                            && association(modeling.get(k), field)[0] < sig) {
                        red.getStrongRelFields().add(fieldName);
                        rra.getRegularPairs().add(new Tuple2<String, String>(red.getModelingField(), fieldName));
                    }
                }
            }
            insights.getModelingFields().addAll(names(modeling));
            for (String field : insights.getRelRank()) {
                if (!insights.getModelingFields().contains(field)) {
                    insights.getDiffRank().add(field);
                }
            }
            // The exploration fields are shared by all targets: each target adds its unseen
            // relevant fields in rank order until the cap is reached, so earlier targets can use
            // up the room.
            for (String field : insights.getRelRank()) {
                if (!rra.getTotalExpFields().contains(field)
                        && rra.getTotalExpFields().size() < sdpSettings.getMaxNumTotalExplorationFields()) {
                    rra.getTotalExpFields().add(field);
                }
            }
            addSelected(insights.getModelingFields());
            rra.getInsightsForEachTarget().add(insights);
        }
        sdpResults.setRraResults(rra);
    }

    /**
     * @return the inputs relevant to the target, most relevant first
     */
    private List<Integer> relevant(Integer target) {
        final List<Integer> relevant = new ArrayList<Integer>();
        final List<double[]> stats = new ArrayList<double[]>();
        for (Integer input : sdpSettings.getInputIndexList()) {
            double[] a = association(target, input);
            if (a[0] < sdpSettings.getSigLevel()) {
                relevant.add(input);
                stats.add(a);
            }
        }
        // Sorting positions rather than the inputs themselves keeps each input paired with its
        // statistics in stats.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < relevant.size(); i++) {
            order.add(i);
        }
        // Sorts by ascending p-value, with ties broken by descending strength. With A (p 0.01,
        // strength 0.3), B (p 0.001, 0.2) and C (p 0.01, 0.5) the order is B, C, A, and a cap of 2
        // keeps B and C.
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                int c = Double.compare(stats.get(i1)[0], stats.get(i2)[0]);
                return c != 0 ? c : Double.compare(stats.get(i2)[1], stats.get(i1)[1]);
            }
        });
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < order.size() && i < sdpSettings.getMaxNumRelevantFields(); i++) {
            result.add(relevant.get(order.get(i)));
        }
        return result;
    }

    /**
     * Maps variable indexes to positions in the analysed field list before querying the
     * statistics; the result holds the p-value at 0 and the strength at 1.
     */
    private double[] association(Integer field1, Integer field2) {
        return ddResult.association(fields.indexOf(field1), fields.indexOf(field2));
    }

    /**
     * Appends only names not yet selected, keeping the order in which they were first seen.
     */
    private void addSelected(List<String> names) {
        for (String name : names) {
            if (!selectedFields.contains(name)) {
                selectedFields.add(name);
            }
        }
    }

    private String name(Integer index) {
        return varList.getVar(index).getName();
    }

    private List<String> names(List<Integer> indexes) {
        List<String> result = new ArrayList<String>();
        for (Integer index : indexes) {
            result.add(name(index));
        }
        return result;
    }

    public SDPResults getSdpResults() {
        return sdpResults;
    }

    /**
     * @return the targets and the fields the last analysis selected for them
     */
    public List<String> getSelectedFields() {
        return selectedFields;
    }
}
