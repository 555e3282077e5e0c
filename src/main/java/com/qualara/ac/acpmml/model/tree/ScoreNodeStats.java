package com.qualara.ac.acpmml.model.tree;

/**
 * What a tree node knows of its training records: its id, record count, default child and the
 * index of its child with the most records.
 */
public class ScoreNodeStats {
	private final String id;
	private final double recordCount;
	private final String defaultChild;
	private int biggestChild = -1;

	public ScoreNodeStats(String id, double recordCount, String defaultChild) {
		this.id = id;
		this.recordCount = recordCount;
		this.defaultChild = defaultChild;
	}

	public String getId() { return id; }
	public double getRecordCount() { return recordCount; }
	public String getDefaultChild() { return defaultChild; }
	public int getBiggestChild() { return biggestChild; }
	public void setBiggestChild(int biggestChild) { this.biggestChild = biggestChild; }
}
