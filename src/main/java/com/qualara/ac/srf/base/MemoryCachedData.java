package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.analyticframework.api.Traversable;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoded records of a mapper kept in memory, so that each level of the trees is grown from a
 * scan of memory rather than of the input. Records are kept at the positions of the variable list,
 * so the fields, settings and trees need no change of coordinates.
 */
public class MemoryCachedData {

	private final List<double[]> records = new ArrayList<double[]>();

	/**
	 * @param inputs the positions of the inputs, target, frequency and regression weight fields;
	 *        the whole record is kept, so all positions stay valid
	 */
	public MemoryCachedData(List<Integer> inputs, int target, int freq, int reg) {
	}

	/**
	 * Keeps a copy of the record; its frequency weight is its own field.
	 *
	 * @param isOOB whether the record is held out; held out records are not kept
	 */
	public void updateRecord(double[] record, double freqVal, boolean isOOB) {
		if (isOOB) {
			return;
		}
		records.add(record.clone());
	}

	/** @return the number of records kept */
	public int size() {
		return records.size();
	}

	/** @return a new traversal of the kept records in the order they were added */
	public Traversable<double[]> iterater() {
		return new Traversable<double[]>() {
			int pos = 0;

			@Override
			public boolean hasNext() {
				return pos < records.size();
			}

			@Override
			public double[] next() {
				return records.get(pos++);
			}
		};
	}

	/**
	 * @return the fields and settings in the coordinates of the kept records, which are those of
	 *         the variable list
	 */
	public static Tuple2<VarList, SRFSettings> getCoordianteVarListASetting(VarList varList, SRFSettings settings) {
		return new Tuple2<VarList, SRFSettings>(varList, settings);
	}

	/**
	 * Maps the field positions of a grown tree back from the coordinates of the kept records; these
	 * are the positions of the variable list, so the tree stays as it is.
	 */
	public static void adjustNodeToCorrect(RFTreeNode root, VarList varList, SRFSettings settings) {
	}
}
