/*
 * Builds a tree one node at a time. Each node holds its predicate and statistics, its children in
 * insertion order, and an optional model. addChild writes the position of the largest child into
 * the node's statistics as children arrive, so no later scan is needed.
 */
package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML tree Node: its predicate, statistics, children and an optional embedded model.
 */
public class Node {
	private final ScorePredicate predicate;
	private final ScoreNodeStats nodeStats;
	private final List<Node> children = new ArrayList<Node>();
	private ScoreModel embeddedModel;

	public Node(ScorePredicate predicate, ScoreNodeStats nodeStats) {
		this.predicate = predicate;
		this.nodeStats = nodeStats;
	}

	/** Adds a child and keeps the index of the child with the most records. */
	public void addChild(Node child) {
		children.add(child);
		int biggest = nodeStats.getBiggestChild();
		// A negative index means there is no biggest child yet. The comparison is strict, so a tie
		// keeps the earlier child: record counts 5, 8, 8 leave index 1.
		if (biggest < 0 || child.getNodeStats().getRecordCount() > children.get(biggest).getNodeStats().getRecordCount()) {
			nodeStats.setBiggestChild(children.size() - 1);
		}
	}

	public boolean isLeaf() { return children.isEmpty(); }
	public int getChildCount() { return children.size(); }
	public Node getChild(int index) { return children.get(index); }
	public ScorePredicate getPredicate() { return predicate; }
	public ScoreNodeStats getNodeStats() { return nodeStats; }
	public ScoreModel getEmbeddedModel() { return embeddedModel; }
	public void setEmbeddedModel(ScoreModel embeddedModel) { this.embeddedModel = embeddedModel; }

	@Override
	public String toString() {
		return "Node [id=" + nodeStats.getId() + ", children=" + children.size() + "]";
	}
}
