package com.qualara.utilities.graph;

import com.qualara.utilities.collections.Props;

/**
 * Directed graph whose vertices and edges carry properties.
 */
public interface PropertyGraph {

	/**
	 * @return the vertices that no edge leads to
	 */
	Iterable<Props> getAllRoots();

	/**
	 * @return the vertices that the edges of the vertex lead to
	 */
	Iterable<Props> getOutgoingVertices(Props vertex);

	int getNumberOfOutgoingVertices(Props vertex);

	/**
	 * Adds an edge, and its vertices where missing.
	 * 
	 * @return the graph to use from then on
	 */
	PropertyGraph connect(Props from, Props to, Props edge);
}
