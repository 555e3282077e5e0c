/*
 * Stores the graph as a map from each vertex to its outgoing vertices and edge properties, plus a
 * set of every vertex some edge reaches; roots are map keys missing from that set.
 */
package com.qualara.utilities.graph.impl;

import com.qualara.utilities.collections.Props;
import com.qualara.utilities.graph.PropertyGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory property graph; vertices and their outgoing vertices keep the order they were
 * connected in. Connecting the same two vertices again replaces the edge's properties.
 */
public class PropertyGraphImpl implements PropertyGraph {
	private final Map<Props, Map<Props, Props>> outgoing = new LinkedHashMap<Props, Map<Props, Props>>();
	private final Set<Props> targets = new HashSet<Props>();

	@Override
	public Iterable<Props> getAllRoots() {
		List<Props> roots = new ArrayList<Props>();
		for (Props v : outgoing.keySet()) {
			// A vertex with a self-loop is in targets, so it is never a root.
			if (!targets.contains(v)) {
				roots.add(v);
			}
		}
		return roots;
	}

	@Override
	public Iterable<Props> getOutgoingVertices(Props vertex) {
		Map<Props, Props> out = outgoing.get(vertex);
		// A copy, so later connects do not change what the caller iterates.
		return (out == null) ? Collections.<Props>emptyList() : new ArrayList<Props>(out.keySet());
	}

	@Override
	public int getNumberOfOutgoingVertices(Props vertex) {
		Map<Props, Props> out = outgoing.get(vertex);
		return (out == null) ? 0 : out.size();
	}

	@Override
	public PropertyGraph connect(Props from, Props to, Props edge) {
		vertex(from).put(to, edge);
		// Gives the target its own key, so it is listed even with no outgoing edges.
		vertex(to);
		targets.add(to);
		return this;
	}

	private Map<Props, Props> vertex(Props v) {
		Map<Props, Props> out = outgoing.get(v);
		if (out == null) {
			out = new LinkedHashMap<Props, Props>();
			outgoing.put(v, out);
		}
		return out;
	}
}
