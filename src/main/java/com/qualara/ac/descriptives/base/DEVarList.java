package com.qualara.ac.descriptives.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;

import java.io.DataInput;
import java.io.IOException;

/**
 * The variables of a descriptives run, copies of those of the data.
 */
public class DEVarList extends VarList {

	public DEVarList() {
	}

	public DEVarList(VarList varList) {
		if (varList != null) {
			for (Variable var : varList) {
				addVar(new DEVariable(var));
			}
		}
	}

	public DEVariable getDEVar(int index) {
		return (DEVariable) getVar(index);
	}

	/**
	 * Reads the variables as {@link DEVariable}s into this list, which is empty when read.
	 */
	@Override
	public Object readObject(DataInput in) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			DEVariable var = new DEVariable();
			var.readObject(in);
			addVar(var);
		}
		return this;
	}
}
