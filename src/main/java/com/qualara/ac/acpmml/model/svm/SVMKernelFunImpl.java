package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.util.List;

/**
 * Gives SVM kernels shared dot products over dense vectors and over sparse index and value lists;
 * both evaluate methods return 0 unless a subclass overrides them.
 */
public abstract class SVMKernelFunImpl implements SVMKernelFun {
    @Override
    public double vectorDotProduct(List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2) {
        double ret = 0;
        int size1 = vectIndex1.size();
        int size2 = vectIndex2.size();

        // Each index list must match its value list in length, or ACException is thrown.
        if(size1 != vectValues1.size() ||
                size2 != vectValues2.size()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        // The merge loop reads the first element of both lists unconditionally, so an empty vector
        // must return 0 before it.
        if(size1 == 0 || size2 == 0) {
            return ret;
        }
        // Merges two ascending index lists, and only indices present in both contribute. For
        // indices {1,3} with values {2,5}, and indices {3,4} with values {10,1}, the result is
        // 5×10 = 50. The loop ends as soon as either list runs out.
        for (int index1 = 0, index2 = 0; ;) {
            if (vectIndex1.get(index1).intValue() == vectIndex2.get(index2).intValue()) {
                ret += vectValues1.get(index1) * vectValues2.get(index2);
                if (++index1 >= size1 || ++index2 >= size2) {
                    break;
                }
            } else if (vectIndex1.get(index1) < vectIndex2.get(index2)) {
                if (++index1 >= size1) {
                    break;
                }
            } else {
                if (++index2 >= size2) {
                    break;
                }
            }

        }
        return ret;
    }

    @Override
    public double vectorDotProduct(List<Double> vectValues1,
            List<Double> vectValues2) {
        double ret = 0;
        // Dense vectors of different lengths throw ACException instead of being truncated.
        if(vectValues1.size() != vectValues2.size()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        for (int i = 0; i < vectValues1.size(); i++) {
            ret += (vectValues1.get(i) * vectValues2.get(i));
        }
        return ret;
    }

    @Override
    public double evaluate( List<Integer> vectIndex1, List<Double> vectValues1, List<Integer> vectIndex2, List<Double> vectValues2 ) {
        return 0.0;
    }

    @Override
    public double evaluate( List<Double> vectValues1,
            List<Double> vectValues2 ) {
        return 0.0;
    }

}
