/*
 * Collects per-mapper totals during model-selection pre-sampling: the number of cases read and,
 * for a categorical target, a target distribution count. processRecordChannel streams records
 * through GLEFilterRecordIterator and adds each one to the totals. merge folds partial results
 * from other mappers into this one. Only the distribution and the case count are carried by
 * writeObject and readObject. The settings, variable list and indexes stay with the object that
 * read the records.
 */
package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.modelpreparation.TargetDistCount;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PreSampleMRResult implements ModelSelectMRResult {
    private static final long serialVersionUID = -4678793399047646929L;

    /**
     * Null unless the target is Flag, Nominal or Ordinal. It also stays null after readObject when
     * the writer had none.
     */
    private TargetDistCount targetDistCount = null;
    private int frqWgtInd = -1;
    private int targetInd;
    /**
     * Counts this result plus every result merged into it. It starts at 1 and is not serialized.
     */
    private int nMerged = 1;
    private GLESettings settings = null;
    private VarList varList = null;
    private double caseCount = 0;

    /**
     * constructor
     */
    public PreSampleMRResult() {
    }

    public PreSampleMRResult(GLESettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;
        frqWgtInd = settings.getFrequencyWeightVar();
        targetInd = settings.getDependent();

        // create target distribution only when dependent is FLAG, NOMINAL or
        // ORDINAL
        if (varList.getTarget().getMeasureLevel().equals(MeasureLevel.Flag)
                || varList.getTarget()
                        .getMeasureLevel().equals(MeasureLevel.Nominal)
                || varList.getTarget().getMeasureLevel().equals(MeasureLevel.Ordinal)) {
            targetDistCount = new TargetDistCount(settings, varList);
        }
    }

    /**
     * Format: a presence flag, then the distribution if present, then the case count as a double.
     * writeObject writes in the same order, and the two must stay matched.
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // read targetDistCount
        boolean hasTargetDistCount = dataInput.readBoolean();
        if (hasTargetDistCount) {
            targetDistCount = new TargetDistCount();
            targetDistCount.readObject(dataInput);
        }

        // read caseCount
        caseCount = dataInput.readDouble();
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // write targetDistCount
        if (targetDistCount == null)
            dataOutput.writeBoolean(false);
        else {
            dataOutput.writeBoolean(true);
            targetDistCount.writeObject(dataOutput);
        }

        // write caseCount
        dataOutput.writeDouble(caseCount);
    }

    @Override
    public void processRecordChannel(RecordChannel recordChannel) {
        FilterRecordIterator filterRecordIterator = new GLEFilterRecordIterator(
                recordChannel.getRecordIterator(), varList, settings);
        updateForIterator(filterRecordIterator);

    }

    private void updateForIterator(Traversable<double[]> iter) {
        double y, frq;
        while (iter.hasNext()) {

            double[] record = iter.next();

            // Reads the target and the frequency weight from the encoded record array at their
            // field indexes.
            y = record[targetInd];

            // Without a frequency weight field, each record has weight 1.
            frq = 1.0;
            // update frequency
            if (frqWgtInd >= 0) {
                frq = record[frqWgtInd];
            }

            // update for frequency and caseCount
            if (targetDistCount != null) {
                targetDistCount.update(y, frq);
            }
            // The case count rises by 1 per record whatever its frequency weight, so three records
            // weighted 2 give a case count of 3.
            caseCount++;
        }

    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    @Override
    public void merge(ModelSelectMRResult result) {
        // The argument must be a PreSampleMRResult. Its distribution is merged only when this
        // object has one.
        PreSampleMRResult obj = (PreSampleMRResult) result;
        if (targetDistCount != null) {
            targetDistCount.merge(obj.getTargetDistCount());
        }

        this.caseCount += obj.getCaseCount();
        nMerged++;

    }

    public TargetDistCount getTargetDistCount() {
        return targetDistCount;
    }

    public double getCaseCount() {
        return caseCount;
    }

}
