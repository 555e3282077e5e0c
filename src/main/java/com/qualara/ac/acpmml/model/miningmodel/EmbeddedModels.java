/*
 * Holds the base models of a mining model, in insertion order, together with the method that
 * combines their outputs; callers add models, then read them by index, through the list or by
 * iteration.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.model.BaseModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The models embedded in a mining model and how they are combined.
 */
public class EmbeddedModels implements Iterable<BaseModel> {
	private final List<BaseModel> embeddedModels = new ArrayList<BaseModel>();
	private final MultipleModelMethod multipleModelMethod;

	public EmbeddedModels(MultipleModelMethod multipleModelMethod) {
		this.multipleModelMethod = multipleModelMethod;
	}

	public void add(BaseModel model) {
		embeddedModels.add(model);
	}

	public BaseModel get(int index) {
		return embeddedModels.get(index);
	}

	public int size() {
		return embeddedModels.size();
	}

	/**
	 * Returns the internal list itself, so any change made through it changes this container.
	 */
	public List<BaseModel> getEmbeddedModels() {
		return embeddedModels;
	}

	public MultipleModelMethod getMultipleModelMethod() {
		return multipleModelMethod;
	}

	@Override
	public Iterator<BaseModel> iterator() {
		return embeddedModels.iterator();
	}
}
