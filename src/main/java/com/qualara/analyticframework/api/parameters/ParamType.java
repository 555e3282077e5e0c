package com.qualara.analyticframework.api.parameters;

/**
 * The type of a parameter value, known by its name ("int", "real", "string", "boolean", "list",
 * "struct").
 */
public class ParamType {

	private final String name;

	public ParamType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ParamType && obj.getClass() == getClass()
				&& (name == null ? ((ParamType) obj).name == null : name.equals(((ParamType) obj).name));
	}

	@Override
	public String toString() {
		return name;
	}
}
