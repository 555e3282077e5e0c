/*
 * Describes the vector fields of a support vector dictionary: their count, their field references
 * and a list of 1-based positions built from the count.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acpmml.transformations.FieldRef;

import java.util.ArrayList;
import java.util.List;

public class VectorFields {
    
    private int numberOfFields;
    private List<FieldRef> fieldRef;
    // 1-based indices of the vector fields
    private List<Integer> indices = new ArrayList<Integer>();

    public int getNumberOfFields() {
        return numberOfFields;
    }

    /**
     * Appends 1 to n to indices, so a count of 3 gives [1, 2, 3].
     */
    public void setNumberOfFields(int numberOfFields) {
        this.numberOfFields = numberOfFields;

        for (int i = 0; i < numberOfFields; i++) {
			indices.add(i + 1);
		}
    }

    public List<FieldRef> getFieldRef() {
        return fieldRef;
    }

    public void setFieldRef(List<FieldRef> fieldRef) {
        this.fieldRef = fieldRef;
    }
    
    public List<Integer> getIndices() {
		return indices;
	}
}
