/*
 * Computes the radial basis kernel exp(-gamma times squared distance) for two vectors, given
 * either densely or as sparse index and value lists.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.util.List;

public class SVMKFRadialBasis extends SVMKernelFunImpl {
    private double gamma;
    private double absoluteValue;

    public SVMKFRadialBasis(double gamma) {
        this.gamma = gamma;
    }

    @Override
    public double evaluate( List<Integer> vectIndex1, List<Double> vectValues1,
            List<Integer> vectIndex2, List<Double> vectValues2 ) {
        // Sparse vectors are compared without expanding them, through the merge-based squared
        // distance below.
        return java.lang.Math.exp(-1.0 * gamma * normsSquare(vectIndex1, vectValues1, vectIndex2, vectValues2));
    }

    @Override
    public double evaluate( List<Double> vectValues1, List<Double> vectValues2 ) {
        return java.lang.Math.exp(-1.0 * gamma * normsSquare(vectValues1, vectValues2));
    }

    /**
     * Both dense vectors must have equal length, or ACException is thrown; (1,2) and (3,1) give
     * 4+1=5, and with gamma 0.5 the kernel is exp(-2.5), about 0.082.
     */
    private double normsSquare(List<Double> vectValues1, List<Double> vectValues2) {
        double ret = 0;

        if(vectValues1.size() != vectValues2.size()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        for (int i = 0; i < vectValues1.size(); i++) {
            ret += ((vectValues1.get(i) - vectValues2.get(i)) *
                    (vectValues1.get(i) - vectValues2.get(i)));
        }
        return ret;
    }

    /**
     * Walks both index lists together and assumes each is ascending. An index present in only one
     * vector counts as that value squared, since the other side is zero. For indices {0,2} with
     * values {1,3}, and indices {2,5} with values {4,2}, the result is 1 + 1 + 4 = 6.
     */
    private double normsSquare(List<Integer> vectIndex1,
            List<Double> vectValues1, List<Integer> vectIndex2,
            List<Double> vectValues2) {
        if(vectIndex1.size() != vectValues1.size() ||
                vectIndex2.size() != vectValues2.size()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        double ret = 0;
        int size1 = vectIndex1.size();
        int size2 = vectIndex2.size();
        int index1 = 0;
        int index2 = 0;
        while (index1 < size1 && index2 < size2) {
            if (vectIndex1.get(index1).intValue() == vectIndex2.get(index2).intValue()) {
                ret += ((vectValues1.get(index1) - vectValues2.get(index2)) *
                        (vectValues1.get(index1) - vectValues2.get(index2)));
                index1++;
                index2++;
            } else if (vectIndex1.get(index1) < vectIndex2.get(index2)) {
                ret += (vectValues1.get(index1) * vectValues1.get(index1));
                index1++;
            } else {
                ret += (vectValues2.get(index2) * vectValues2.get(index2));
                index2++;
            }
        }
        // add the entries left over in either vector
        for(; index1< size1; index1++){
            ret += (vectValues1.get(index1) * vectValues1.get(index1));
        }

        for(; index2< size2; index2++){
            ret += (vectValues2.get(index2) * vectValues2.get(index2));
        }
        return ret;
    }
}
