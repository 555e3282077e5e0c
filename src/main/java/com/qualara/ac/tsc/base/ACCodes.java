package com.qualara.ac.tsc.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Status codes that map and reduce tasks hand to their director, each with the targets it is
 * about: code 0 for the targets modelled or scored, 1 for those that failed. The targets travel as
 * their string form.
 */
public class ACCodes implements ACSerializable {

	private final Set<ACCode> codes = new LinkedHashSet<ACCode>();

	/**
	 * One status code with its parameters.
	 */
	public static class ACCode {
		private final int code;
		private final Object[] params;

		public ACCode(int code, Object[] params) {
			this.code = code;
			this.params = params;
		}

		public int getCode() {
			return code;
		}

		public Object[] getParams() {
			return params;
		}

		@Override
		public int hashCode() {
			return 31 * code + Arrays.hashCode(params);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ACCode)) {
				return false;
			}
			ACCode other = (ACCode) obj;
			return code == other.code && Arrays.equals(params, other.params);
		}
	}

	/**
	 * Adds a code; its parameters are kept as strings.
	 */
	public void add(int code, Object[] params) {
		String[] strings = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			strings[i] = String.valueOf(params[i]);
		}
		codes.add(new ACCode(code, strings));
	}

	public void merge(ACCodes other) {
		if (other != null) {
			codes.addAll(other.codes);
		}
	}

	public Set<ACCode> getAll() {
		return codes;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		codes.clear();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			int code = dataInput.readInt();
			Object[] params = new Object[dataInput.readInt()];
			for (int j = 0; j < params.length; j++) {
				params[j] = ACSerializationUtils.readString(dataInput);
			}
			codes.add(new ACCode(code, params));
		}
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(codes.size());
		for (ACCode code : codes) {
			dataOutput.writeInt(code.getCode());
			dataOutput.writeInt(code.getParams().length);
			for (Object param : code.getParams()) {
				ACSerializationUtils.writeString((String) param, dataOutput);
			}
		}
	}
}
