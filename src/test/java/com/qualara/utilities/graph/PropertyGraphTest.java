/*
 * Builds a small graph by chaining connect calls, then checks the roots, a vertex's outgoing
 * neighbours in insertion order, and the outgoing count of a sink. The test relies on separately
 * built Props with the same name denoting the same vertex.
 */
package com.qualara.utilities.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.utilities.collections.Props;
import com.qualara.utilities.graph.impl.PropertyGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class PropertyGraphTest {

	private static Props v(String name) {
		return new Props.Builder().set("name", name).build();
	}

	private static List<Props> list(Iterable<Props> it) {
		List<Props> l = new ArrayList<Props>();
		it.forEach(l::add);
		return l;
	}

	@Test
	public void rootsAreTheVerticesNoEdgeLeadsTo() {
		PropertyGraph g = new PropertyGraphImpl();
		g = g.connect(v("a"), v("b"), Props.empty());
		g = g.connect(v("a"), v("c"), Props.empty());
		g = g.connect(v("b"), v("d"), Props.empty());
		g = g.connect(v("x"), v("d"), Props.empty());
		// b, c and d are all edge targets, which leaves a and x, expected in the order they were
		// first added.
		assertEquals(Arrays.asList(v("a"), v("x")), list(g.getAllRoots()));
		assertEquals(Arrays.asList(v("b"), v("c")), list(g.getOutgoingVertices(v("a"))));
		assertEquals(0, g.getNumberOfOutgoingVertices(v("d")));
	}
}
