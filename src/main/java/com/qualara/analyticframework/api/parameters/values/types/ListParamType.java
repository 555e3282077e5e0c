/*
 * List type that carries its element type, null when unknown, as for an empty list.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

/**
 * Type of a list, with the type of its elements (null when unknown).
 */
public class ListParamType extends ParamType {

	private final ParamType elementType;

	public ListParamType(ParamType elementType) {
		super("list");
		this.elementType = elementType;
	}

	public ParamType getElementType() {
		return elementType;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only when the element types also match, null matching null; hashCode folds in the
		// element type the same way.
		return super.equals(obj) && (elementType == null ? ((ListParamType) obj).elementType == null
				: elementType.equals(((ListParamType) obj).elementType));
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (elementType == null ? 0 : elementType.hashCode());
	}
}
