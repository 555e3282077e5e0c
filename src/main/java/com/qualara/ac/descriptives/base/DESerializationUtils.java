/*
 * Binary helpers for descriptives objects: generic objects are handed to ACSerializationUtils, and
 * bin lists are written as a size followed by each bin, with -1 standing for null. readScaBinList
 * must read exactly what writeScaBinList wrote, in the same order.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.univariate.ScaBin;
import com.qualara.ac.descriptives.statistics.univariate.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaBinListFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writing and reading of the descriptives' objects, each with a flag for null.
 */
public class DESerializationUtils {

	public static <T extends ACSerializable> void writeObject(Class<T> clazz, T obj, DataOutput dataOutput)
			throws IOException {
		ACSerializationUtils.writeObject(clazz, obj, dataOutput);
	}

	public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) throws IOException {
		return ACSerializationUtils.readObject(clazz, dataInput);
	}

	public static void writeScaBinList(ScaBinList binList, DataOutput dataOutput) throws IOException {
		// An empty list writes 0 and reads back as an empty list, not as null.
		dataOutput.writeInt(binList == null ? -1 : binList.size());
		if (binList != null) {
			for (ScaBin bin : binList) {
				bin.writeObject(dataOutput);
			}
		}
	}

	/**
	 * @return the bins into a list of the factory, or null when null was written
	 */
	public static ScaBinList readScaBinList(DataInput dataInput, ScaBinListFactory factory) throws IOException {
		int n = dataInput.readInt();
		// Any negative count is read as null, matching the -1 that the writer uses.
		if (n < 0) {
			return null;
		}
		// The factory decides which list type the bins are added to.
		ScaBinList binList = factory.create();
		for (int i = 0; i < n; i++) {
			ScaBin bin = new ScaBin();
			bin.readObject(dataInput);
			binList.add(bin);
		}
		return binList;
	}
}
