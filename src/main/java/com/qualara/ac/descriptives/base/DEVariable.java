package com.qualara.ac.descriptives.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A variable of the descriptives with an encoder of its own, so that the categories it finds do
 * not change the variable it was made from.
 */
public class DEVariable extends Variable {

	public DEVariable() {
	}

	public DEVariable(Variable var) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			var.writeObject(new DataOutputStream(bytes));
			readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}
}
