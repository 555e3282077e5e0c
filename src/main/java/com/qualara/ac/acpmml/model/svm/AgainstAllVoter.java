/*
 * Picks the target category of the machine with the smallest decision value, matching machines and
 * values by position; on a tie, the earliest machine wins.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.Collections;
import java.util.List;

public class AgainstAllVoter extends Voter {

    public AgainstAllVoter(Variable target) {
    }

    @Override
    public double predict( List<VectorMachine> machines, List<Double> values ) {
        // An empty values list makes Collections.min throw NoSuchElementException.
        Double min = Collections.min(values);
        int i = 0;
        for (Double value : values) {
            if (min == value) {
                break;
            }
            i++;
        }
        return machines.get(i).getTargetCategory();
    }
}
