package com.qualara.ac.stpscore.base;

/**
 * The module id, the mapper and reducer component ids, and the stream component id that a plan
 * of the STP score engine names.
 */
public class IdGroup {

	private final String moduleId;
	private final String mapperId;
	private final String reducerId;
	private final String streamId;

	public IdGroup(String moduleId, String mapperId, String reducerId, String streamId) {
		this.moduleId = moduleId;
		this.mapperId = mapperId;
		this.reducerId = reducerId;
		this.streamId = streamId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getMapperId() {
		return mapperId;
	}

	public String getReducerId() {
		return reducerId;
	}

	public String getStreamId() {
		return streamId;
	}
}
