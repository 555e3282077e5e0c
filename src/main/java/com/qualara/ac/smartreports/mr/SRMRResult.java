/*
 * Carries the accumulated one-way and two-way tests of a smart reports job from the map side to
 * the reduce side, where MultiKeyReducer reads it back. writeObject writes each list as a count
 * followed by, for each test, a kind byte and then that test's own serialized fields. readObject
 * reads the two lists back in the same order and uses each kind byte to choose which class to
 * build before that object reads its fields.
 */
package com.qualara.ac.smartreports.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmath.accumstats.AccumStats4InteractTests;
import com.qualara.ac.acmath.accumstats.InteractTwoFactorsForContTarget;
import com.qualara.ac.acmath.accumstats.TwowayLRTestForCategTarget;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The accumulated statistics of a smart reports job: one test between the target and each input,
 * and one test of the interaction of each pair of inputs, in the same order in every mapper.
 */
public class SRMRResult implements ACSerializable {

	private List<AccumStats4InteractTests> oneWay = new ArrayList<AccumStats4InteractTests>();
	private List<AccumStats4InteractTests> twoWay = new ArrayList<AccumStats4InteractTests>();

	public SRMRResult() {
	}

	/**
	 * Keeps the given lists themselves rather than copies, so later changes the caller makes to
	 * them show up here.
	 */
	public SRMRResult(List<AccumStats4InteractTests> oneWay, List<AccumStats4InteractTests> twoWay) {
		this.oneWay = oneWay;
		this.twoWay = twoWay;
	}

	public List<AccumStats4InteractTests> getAccumStatsForOneWay() {
		return oneWay;
	}

	public List<AccumStats4InteractTests> getAccumStatsForTwoWay() {
		return twoWay;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		write(oneWay, out);
		write(twoWay, out);
	}

	private static void write(List<AccumStats4InteractTests> list, DataOutput out) throws IOException {
		out.writeInt(list.size());
		for (AccumStats4InteractTests s : list) {
			// Kind 1 marks a continuous-target interaction test, kind 2 a categorical-target
			// likelihood-ratio test, and 0 any other test; read maps the same bytes back to these
			// classes.
			out.writeByte(s instanceof InteractTwoFactorsForContTarget ? 1 : s instanceof TwowayLRTestForCategTarget ? 2 : 0);
			s.writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		oneWay = read(in);
		twoWay = read(in);
		// Returns this instance, now refilled, so a caller can use the result of the read
		// directly.
		return this;
	}

	private static List<AccumStats4InteractTests> read(DataInput in) throws IOException {
		int n = in.readInt();
		List<AccumStats4InteractTests> list = new ArrayList<AccumStats4InteractTests>(n);
		for (int i = 0; i < n; i++) {
			byte kind = in.readByte();
			// A kind byte other than 1 or 2 builds the base class, so any unknown kind is read as
			// a plain test.
			AccumStats4InteractTests s = kind == 1 ? new InteractTwoFactorsForContTarget()
					: kind == 2 ? new TwowayLRTestForCategTarget() : new AccumStats4InteractTests();
			s.readObject(in);
			list.add(s);
		}
		return list;
	}
}
