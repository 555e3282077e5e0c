package com.qualara.ac.ebtspe.mr.mapper;

/**
 * How the map output of a job is laid out and sorted: whether a constant column is the primary
 * key, the primary and secondary sort keys (positions in the output layout), the variables put
 * out and the variables that must hold a value.
 */
public class SortConfig
{
	private boolean key1Const;
	private int[] sortKey1;
	private int[] sortKey2;
	private int[] outVarIndex;
	private int[] checkVarIndex;

	public SortConfig(boolean key1Const, int[] sortKey1, int[] sortKey2, int[] outVarIndex, int[] checkVarIndex)
	{
		this.key1Const = key1Const;
		this.sortKey1 = sortKey1;
		this.sortKey2 = sortKey2;
		this.outVarIndex = outVarIndex;
		this.checkVarIndex = checkVarIndex;
	}

	public boolean isKey1Const()
	{
		return key1Const;
	}

	public int[] getSortKey1()
	{
		return sortKey1;
	}

	public int[] getSortKey2()
	{
		return sortKey2;
	}

	public int[] getOutVarIndex()
	{
		return outVarIndex;
	}

	public int[] getCheckVarIndex()
	{
		return checkVarIndex;
	}
}
