package com.qualara.ac.ebtspescore.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the score director hands to the reducers: the input's variable list, with the model's
 * categories in its encoders.
 */
public class RedSharedData implements ACSerializable
{
	private VarList varList = null;

	public RedSharedData()
	{
	}

	public RedSharedData(VarList varList)
	{
		this.varList = varList;
	}

	public VarList getVarList()
	{
		return varList;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		ACSerializationUtils.writeObject(VarList.class, varList, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		varList = ACSerializationUtils.readObject(VarList.class, in);
		return this;
	}
}
