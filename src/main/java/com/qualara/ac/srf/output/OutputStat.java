/*
 * Holds what the forest exporters read: the build information and model trees, both fixed at
 * construction, plus the field summaries and valid record counts, which are set afterwards.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.acxml.CatUniStats;
import com.qualara.ac.acxml.ContUniStats;
import com.qualara.ac.srf.base.SRFInfo;
import com.qualara.ac.srf.tree.RFTree;

import java.util.List;

/**
 * What the exporters of a finished forest write: the build's information, the trees of the model
 * and the summaries of the fields over the valid cases.
 */
public class OutputStat {

	private final SRFInfo info;
	private final List<RFTree> models;
	/**
	 * These stay null until set, and SRFStatXMLExporter skips a summary that is null.
	 */
	private CatUniStats catUniStats;
	private ContUniStats contUniStats;
	/**
	 * These are zero until set, and the exporters write whatever value they hold.
	 */
	private long weightedValidRecords;
	private long unweightedValidRecords;

	public OutputStat(SRFInfo info, List<RFTree> models) {
		this.info = info;
		this.models = models;
	}

	public SRFInfo getInfo() {
		return info;
	}

	public List<RFTree> getModels() {
		return models;
	}

	public CatUniStats getCatUniStats() {
		return catUniStats;
	}

	public void setCatUniStats(CatUniStats catUniStats) {
		this.catUniStats = catUniStats;
	}

	public ContUniStats getContUniStats() {
		return contUniStats;
	}

	public void setContUniStats(ContUniStats contUniStats) {
		this.contUniStats = contUniStats;
	}

	public long getWeightedValidRecords() {
		return weightedValidRecords;
	}

	public void setWeightedValidRecords(long weightedValidRecords) {
		this.weightedValidRecords = weightedValidRecords;
	}

	public long getUnweightedValidRecords() {
		return unweightedValidRecords;
	}

	public void setUnweightedValidRecords(long unweightedValidRecords) {
		this.unweightedValidRecords = unweightedValidRecords;
	}
}
