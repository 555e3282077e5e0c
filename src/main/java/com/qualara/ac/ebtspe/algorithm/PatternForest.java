package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The patterns found so far, as a forest: a root is a first event, and a path from a root to a
 * node is a pattern of consecutive events, each later event with the time interval category of
 * its time after the first event. Levels are counted one mining round at a time: the nodes one
 * level below the counted depth are pending, and a round's results keep those whose vertical
 * support (share of entities that hold the pattern) reaches the minimum.
 */
public class PatternForest implements ACSerializable
{
	/** A node of the forest with its parent, depth and number of entities that hold it. */
	public static class Node
	{
		private Pattern pattern;
		private int parentID;
		private int depth;
		private int support;
		private int count;
		private List<Node> children = new ArrayList<Node>();

		Node(Pattern pattern, int parentID, int depth)
		{
			this.pattern = pattern;
			this.parentID = parentID;
			this.depth = depth;
		}

		public Pattern getPattern()
		{
			return pattern;
		}

		public int getParentID()
		{
			return parentID;
		}

		public int getDepth()
		{
			return depth;
		}

		/** @return the number of entities that hold the pattern of this node */
		public int getSupport()
		{
			return support;
		}

		/** @return the number of times the pattern occurs over all entities */
		public int getCount()
		{
			return count;
		}

		public List<Node> getChildren()
		{
			return children;
		}
	}

	private Map<Integer, Node> nodes = new LinkedHashMap<Integer, Node>();
	private int numberOfEntity = 0;
	private double minVerticalSupport = 0.0d;
	private int countedDepth = 0;
	private boolean growable = true;

	public PatternForest()
	{
	}

	public PatternForest(List<Pattern> onePatterns, int numberOfEntity, double minVerticalSupport)
	{
		this.numberOfEntity = numberOfEntity;
		this.minVerticalSupport = minVerticalSupport;
		for (Pattern p : onePatterns)
		{
			add(p, -1, 1);
		}
	}

	private void add(Pattern p, int parentID, int depth)
	{
		Node n = new Node(p, parentID, depth);
		nodes.put(p.getNodeID(), n);
		if (parentID >= 0)
		{
			nodes.get(parentID).children.add(n);
		}
	}

	/**
	 * Sets the supports of the pending nodes from the round's matches and prunes those below the
	 * minimum vertical support.
	 */
	public void updatePatternMiningResult(Map<Integer, List<PatternMatchInfo>> patternMatchResult)
	{
		countedDepth++;
		for (Node n : new ArrayList<Node>(nodes.values()))
		{
			if (n.depth != countedDepth)
			{
				continue;
			}
			List<PatternMatchInfo> infos = patternMatchResult == null ? null
					: patternMatchResult.get(n.pattern.getNodeID());
			Set<Integer> entities = new HashSet<Integer>();
			int count = 0;
			if (infos != null)
			{
				for (PatternMatchInfo info : infos)
				{
					entities.add(info.getEntityID());
					count += info.getCount();
				}
			}
			n.support = entities.size();
			n.count = count;
			if (n.support == 0 || (double) n.support / numberOfEntity < minVerticalSupport)
			{
				remove(n);
			}
		}
	}

	private void remove(Node n)
	{
		nodes.remove(n.pattern.getNodeID());
		if (n.parentID >= 0)
		{
			nodes.get(n.parentID).children.remove(n);
		}
	}

	/** @return the depth counted so far */
	public int getMaxTreeDepth()
	{
		return countedDepth;
	}

	/** @return for each tree, its nodes at the counted depth */
	public List<Collection<Pattern>> getAllActiveLeafNode()
	{
		Map<Integer, Collection<Pattern>> byRoot = new LinkedHashMap<Integer, Collection<Pattern>>();
		for (Node n : nodes.values())
		{
			if (n.depth == countedDepth)
			{
				int root = getRoot(n).pattern.getNodeID();
				Collection<Pattern> c = byRoot.get(root);
				if (c == null)
				{
					byRoot.put(root, c = new ArrayList<Pattern>());
				}
				c.add(n.pattern);
			}
		}
		return new ArrayList<Collection<Pattern>>(byRoot.values());
	}

	public Node getRoot(Node n)
	{
		while (n.parentID >= 0)
		{
			n = nodes.get(n.parentID);
		}
		return n;
	}

	/**
	 * Adds below each node at the counted depth one child for each model pattern. A child's time
	 * interval can not be below its parent's, since the events are in time order.
	 */
	public void growOneLevel(NodeIDGenerator nodeIDGen, List<Pattern> modelPatterns)
	{
		growable = false;
		for (Node n : new ArrayList<Node>(nodes.values()))
		{
			if (n.depth != countedDepth)
			{
				continue;
			}
			for (Pattern m : modelPatterns)
			{
				if (m.getTimeInterval() >= n.pattern.getTimeInterval())
				{
					add(new Pattern(nodeIDGen.nextID(), m.getEventType(), m.getEventValue(),
							m.getTimeInterval()), n.pattern.getNodeID(), n.depth + 1);
					growable = true;
				}
			}
		}
	}

	public boolean isGrowable()
	{
		return growable;
	}

	/** Drops the pending nodes; the forest grows no more. */
	public void stopTreeGrowth()
	{
		growable = false;
		for (Node n : new ArrayList<Node>(nodes.values()))
		{
			if (n.depth > countedDepth && nodes.containsKey(n.pattern.getNodeID()))
			{
				remove(n);
			}
		}
	}

	public int getNumberOfNodesInFinalizedTree()
	{
		return nodes.size();
	}

	public Collection<Node> getNodes()
	{
		return nodes.values();
	}

	public Node getNode(int nodeID)
	{
		return nodes.get(nodeID);
	}

	/** @return the nodes of the pattern that ends at the node, first event first */
	public List<Node> getPath(Node n)
	{
		List<Node> path = new ArrayList<Node>();
		while (n != null)
		{
			path.add(0, n);
			n = n.parentID >= 0 ? nodes.get(n.parentID) : null;
		}
		return path;
	}

	public int getNumberOfEntity()
	{
		return numberOfEntity;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		out.writeInt(numberOfEntity);
		out.writeDouble(minVerticalSupport);
		out.writeInt(countedDepth);
		out.writeBoolean(growable);
		out.writeInt(nodes.size());
		for (Node n : nodes.values())
		{
			out.writeInt(n.pattern.getNodeID());
			out.writeInt(n.pattern.getEventType());
			out.writeInt(n.pattern.getEventValue());
			out.writeInt(n.pattern.getTimeInterval());
			out.writeInt(n.parentID);
			out.writeInt(n.depth);
			out.writeInt(n.support);
			out.writeInt(n.count);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		numberOfEntity = in.readInt();
		minVerticalSupport = in.readDouble();
		countedDepth = in.readInt();
		growable = in.readBoolean();
		nodes.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			Pattern p = new Pattern(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			int parent = in.readInt();
			add(p, parent, in.readInt());
			Node n = nodes.get(p.getNodeID());
			n.support = in.readInt();
			n.count = in.readInt();
		}
		return this;
	}
}
