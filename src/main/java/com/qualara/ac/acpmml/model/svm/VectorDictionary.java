/*
 * Pairs the vector fields with the support vector instances, kept in list order; each instance
 * keeps its identifier and its sparse values. The machines' support vectors refer to instances by
 * their position in this list.
 */
package com.qualara.ac.acpmml.model.svm;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML VectorDictionary: the vector fields and the support vector instances.
 */
public class VectorDictionary {

	/** A PMML VectorInstance. */
	public static class VectorInstance {
		private final String id;
		private final RealSparseArray realSparseArray;

		public VectorInstance(String id, RealSparseArray realSparseArray) {
			this.id = id;
			this.realSparseArray = realSparseArray;
		}

		public String getId() { return id; }
		public RealSparseArray getRealSparseArray() { return realSparseArray; }
	}

	private final VectorFields vectorFields;
	private final List<VectorInstance> vectorInstance = new ArrayList<VectorInstance>();

	public VectorDictionary(VectorFields vectorFields) {
		this.vectorFields = vectorFields;
	}

	public VectorFields getVectorFields() { return vectorFields; }
	/**
	 * Returns the list itself, which is the only way to add instances.
	 */
	public List<VectorInstance> getVectorInstance() { return vectorInstance; }
}
