package com.qualara.ac.ebtspe.algorithm;

import java.io.Serializable;

/**
 * Hands out the node IDs of the pattern forest, 0, 1, 2, ...
 */
public class NodeIDGenerator implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int next = 0;

	public int nextID()
	{
		return next++;
	}
}
