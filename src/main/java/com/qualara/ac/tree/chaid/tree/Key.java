package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * a key used by the merge node, most of the values of the Key is the index, for example, nodeID, predictorID
 * 
 */
public class Key implements ACSerializable
{
	private static final long serialVersionUID  = -623102428195348410L;

	private int nodeID = -1;

	private int predictorIndex = -1;

	/**
	 * the default constructor used to deserialize the key
	 */
	public Key()
	{
	}

	/**
	 * construct a key
	 * 
	 * @param nodeID
	 * @param predictorIndex
	 *            index of the predictor in inputIndexList
	 * 
	 */
	public Key(int nodeID, int predictorIndex)
	{
		this.nodeID = nodeID;
		this.predictorIndex = predictorIndex;
	}

	/**
	 * get node id
	 * 
	 * @return
	 */
	public int getNodeID()
	{
		return nodeID;
	}

	/**
	 * get the predictor index of the key
	 * 
	 * @return
	 */
	public int getPredictorIndex()
	{
		return predictorIndex;
	}

	/**
	 * print out the key name, it is used in computing local best split variable. DO NOT span accross 2 lines.
	 * 
	 */
	public String toShortString()
	{
		// A single underscore joins the two values, e.g. node 12 with predictor 3 gives "12_3".
		// This output must stay on one line.
		return Integer.toString(nodeID) + "_" + Integer.toString(predictorIndex);
	}

	public String toString()
	{
		return "Key [nodeID=" + nodeID + ", predictorIndex=" + predictorIndex + "]";
	}

	
	public void writeObject(DataOutput dataOutput) throws IOException
	{
		// Both values are written as ints, and readObject must read them back in this same order.
		dataOutput.writeInt(nodeID);
		dataOutput.writeInt(predictorIndex);
	}

	
	public Object readObject(DataInput dataInput) throws IOException
	{
		this.nodeID = dataInput.readInt();
		this.predictorIndex = dataInput.readInt();
		return this;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Combines the same two fields that equals compares, so equal keys always hash alike, e.g.
		// (2,5) gives (31*1+2)*31+5 = 1028.
		result = prime * result + nodeID;
		result = prime * result + predictorIndex;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// Comparing exact classes keeps a subclass from ever equaling a Key.
		if (getClass() != obj.getClass()) return false;
		Key other = (Key) obj;
		if (nodeID != other.nodeID) return false;
		if (predictorIndex != other.predictorIndex) return false;
		return true;
	}

}
