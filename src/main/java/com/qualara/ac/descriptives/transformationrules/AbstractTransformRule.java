package com.qualara.ac.descriptives.transformationrules;

/**
 * The field a rule reads and the field it gives.
 */
public abstract class AbstractTransformRule implements TransformRule {

	protected String originalName = null;
	protected String newName = null;

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}
}
