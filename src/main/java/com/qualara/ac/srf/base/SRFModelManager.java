package com.qualara.ac.srf.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one forest build that the director shares between its jobs: the settings,
 * the fields, the current job, the trees accepted into the model and the information gathered for
 * the output.
 */
public class SRFModelManager {

	private SRFSettings settings;
	private VarList varList;
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	private SRFInfo sharedInfo;
	private List<RFTree> models = new ArrayList<RFTree>();

	public SRFModelManager(SRFSettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
	}

	public SRFSettings getSettings() {
		return settings;
	}

	public void setSettings(SRFSettings settings) {
		this.settings = settings;
	}

	public VarList getVarList() {
		return varList;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	public MapReduceJob getJobType() {
		return jobType;
	}

	public void setJobType(MapReduceJob jobType) {
		this.jobType = jobType;
	}

	public SRFInfo getSharedInfo() {
		return sharedInfo;
	}

	public void setSharedInfo(SRFInfo sharedInfo) {
		this.sharedInfo = sharedInfo;
	}

	/** @return the trees of the model, in the order they were accepted */
	public List<RFTree> getModels() {
		return models;
	}

	/** Takes a copy of the list, so later changes to the caller's list do not reach the model. */
	public void setModels(List<RFTree> models) {
		this.models = new ArrayList<RFTree>(models);
	}
}
