/*
 * Runs one-against-one voting: each machine votes for one category through its threshold, and the
 * category with the most votes wins, while vote shares are kept as probabilities.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.List;

public class MultiAgainstOneVoter extends Voter {

    /**
     * Reused on every predict call and zeroed at its start, so a single instance must not be
     * shared across concurrent calls.
     */
    double[] votes = null;

    public MultiAgainstOneVoter(Variable target) {
        // Category codes returned by the machines must lie between 0 and this count minus 1, or
        // the vote index is out of range.
        int categories = target.getEncoder().getNumOfCategories();
        probablities = new double[categories];
        votes = new double[categories];
    }

    @Override
    public double predict( List<VectorMachine> machines, List<Double> values ) {
        int targetCategory = -1;
        for (int i = 0; i < votes.length; i++) {
            votes[i] = 0;
        }
        for (int i = 0; i < values.size(); i++) {
            VectorMachine vectorMachine = machines.get(i);
            double value = values.get(i);
            int category = classify(vectorMachine, value);
            votes[category] += 1;
        }

        // we may only get the maxVote, but it is not good to get the probability
        double maxProb = 0;
        // Each share is votes divided by the machine count; 3 machines with votes {2, 1, 0} give
        // {0.667, 0.333, 0} and return 0. Ties keep the lower index, and all-zero votes return -1.
        for (int i = 0; i < probablities.length; i++) {
            double prob = votes[i] / machines.size();
            if (maxProb < prob) {
                targetCategory = i;
                maxProb = prob;
            }
            probablities[i] = prob;
        }
        
        return targetCategory;
    }

    public static int classify( VectorMachine machine, Double value ) {
        if (value < machine.getThreshold()) {
            return machine.getTargetCategory();
        }
        else {
            return machine.getAlternateTargetCategory();
        }
    }

}
