/*
 * Decides two classes from one support vector machine: a value below its threshold selects the
 * target category, otherwise the alternate category.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.List;

public class BinaryClassifier extends Voter {

    @Override
    public double predict( List<VectorMachine> machines, Double value ) {
        VectorMachine vectorMachine = machines.get(0);
        if (value < vectorMachine.getThreshold()) {
            return vectorMachine.getTargetCategory();
        }
        else {
            return vectorMachine.getAlternateTargetCategory();
        }
    }

    @Override
    public double predict( List<VectorMachine> machines, List<Double> values ) {
        // Only the first machine and the first value are ever read.
        return predict(machines, values.get(0));
    }
}
