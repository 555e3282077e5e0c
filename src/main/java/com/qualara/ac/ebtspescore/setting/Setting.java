package com.qualara.ac.ebtspescore.setting;

/**
 * The settings of a scoring: the positions of the model's fields in the input, the number of
 * patterns put out for each entity and the measure that ranks them.
 */
public class Setting
{
	private int idInd = -1;
	private int timeInd = -1;
	private int etInd = -1;
	private int evInd = -1;
	private int topn = 3;
	private CompareMethod method = CompareMethod.CONFIDENCE;

	public int getIdInd()
	{
		return idInd;
	}

	public int getTimeInd()
	{
		return timeInd;
	}

	public int getEtInd()
	{
		return etInd;
	}

	public int getEvInd()
	{
		return evInd;
	}

	public boolean hasEVField()
	{
		return evInd >= 0;
	}

	public int getTopn()
	{
		return topn;
	}

	public CompareMethod getMethod()
	{
		return method;
	}

	/** @return the positions of the fields that a record must hold values in */
	public int[] getAllFieldInds()
	{
		return hasEVField() ? new int[] { idInd, timeInd, etInd, evInd } : new int[] { idInd, timeInd, etInd };
	}

	void setFields(int idInd, int timeInd, int etInd, int evInd)
	{
		this.idInd = idInd;
		this.timeInd = timeInd;
		this.etInd = etInd;
		this.evInd = evInd;
	}

	void setOutput(int topn, CompareMethod method)
	{
		this.topn = topn;
		this.method = method;
	}
}
