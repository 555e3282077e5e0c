/*
 * Holds the outcome of one statistical test as five doubles and moves them to and from a binary
 * stream through ACSerializable. The no-argument constructor leaves every field at zero so that
 * readObject can fill an empty instance in place. writeObject and readObject must keep the same
 * field order.
 */
package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of a test of a predictor's categories: p value, statistic, degrees of freedom (the
 * second ones for an F test, else missing) and effect size.
 */
public class PValue implements ACSerializable {

    private static final long serialVersionUID = 1L;

    private double pValue;
    private double testStatistic;
    private double degreesOfFreedom;
    private double degreesOfFreedom2;
    private double effectSize;

    /**
     * Every field stays 0.0 until readObject overwrites all five from the stream.
     */
    public PValue() {
    }

    public PValue(double pValue, double testStatistic, double degreesOfFreedom, double degreesOfFreedom2,
            double effectSize) {
        this.pValue = pValue;
        this.testStatistic = testStatistic;
        this.degreesOfFreedom = degreesOfFreedom;
        this.degreesOfFreedom2 = degreesOfFreedom2;
        this.effectSize = effectSize;
    }

    public double getPValue() {
        return pValue;
    }

    public double getTestStatistic() {
        return testStatistic;
    }

    public double getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    public double getDegreesOfFreedom2() {
        return degreesOfFreedom2;
    }

    public double getEffectSize() {
        return effectSize;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Writes five doubles, 40 bytes in all, in the order p value, statistic, first and second
        // degrees of freedom, then effect size. readObject reads back in this order, so reordering
        // only one side swaps the fields.
        dataOutput.writeDouble(pValue);
        dataOutput.writeDouble(testStatistic);
        dataOutput.writeDouble(degreesOfFreedom);
        dataOutput.writeDouble(degreesOfFreedom2);
        dataOutput.writeDouble(effectSize);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        pValue = dataInput.readDouble();
        testStatistic = dataInput.readDouble();
        degreesOfFreedom = dataInput.readDouble();
        degreesOfFreedom2 = dataInput.readDouble();
        effectSize = dataInput.readDouble();
        // Returns this same instance, now filled, rather than a new object.
        return this;
    }
}
