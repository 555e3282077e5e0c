package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules, as item names, whose event locations are collected, and the locations collected so
 * far: for each rule those of the transactions holding the whole rule, its antecedent, its
 * consequent, and the antecedent without the consequent. The director hands it to the mappers
 * empty; mappers and the reducer fill and merge it.
 */
public class GeoInfoMapperState implements ACSerializable {

	private List<List<String>> antecedents = new ArrayList<List<String>>();
	private List<List<String>> consequents = new ArrayList<List<String>>();
	private final List<List<RuleGeoInfo>> infos = new ArrayList<List<RuleGeoInfo>>();

	public GeoInfoMapperState() {
	}

	public GeoInfoMapperState(List<List<String>> antecedents, List<List<String>> consequents) {
		this.antecedents = antecedents;
		this.consequents = consequents;
		reset();
	}

	private void reset() {
		infos.clear();
		for (int k = 0; k < 4; k++) {
			List<RuleGeoInfo> list = new ArrayList<RuleGeoInfo>();
			for (int i = 0; i < antecedents.size(); i++) {
				list.add(new RuleGeoInfo());
			}
			infos.add(list);
		}
	}

	public int getNRules() {
		return antecedents.size();
	}

	public List<String> getAntecedent(int rule) {
		return antecedents.get(rule);
	}

	public List<String> getConsequent(int rule) {
		return consequents.get(rule);
	}

	/** @return the locations of the transactions holding the whole rule, one a rule */
	public List<RuleGeoInfo> getRuleGeoInfo() {
		return infos.get(0);
	}

	public List<RuleGeoInfo> getAntGeoInfo() {
		return infos.get(1);
	}

	public List<RuleGeoInfo> getConsGeoInfo() {
		return infos.get(2);
	}

	public List<RuleGeoInfo> getDiffGeoInfo() {
		return infos.get(3);
	}

	public void merge(GeoInfoMapperState other) {
		for (int k = 0; k < 4; k++) {
			for (int i = 0; i < getNRules(); i++) {
				infos.get(k).get(i).merge(other.infos.get(k).get(i));
			}
		}
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(antecedents.size());
		for (int i = 0; i < antecedents.size(); i++) {
			writeList(antecedents.get(i), out);
			writeList(consequents.get(i), out);
		}
		for (List<RuleGeoInfo> list : infos) {
			for (RuleGeoInfo info : list) {
				info.writeObject(out);
			}
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		antecedents = new ArrayList<List<String>>();
		consequents = new ArrayList<List<String>>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			antecedents.add(readList(in));
			consequents.add(readList(in));
		}
		reset();
		for (List<RuleGeoInfo> list : infos) {
			for (RuleGeoInfo info : list) {
				info.readObject(in);
			}
		}
		return this;
	}

	private static void writeList(List<String> list, DataOutput out) throws IOException {
		out.writeInt(list.size());
		for (String s : list) {
			out.writeUTF(s);
		}
	}

	private static List<String> readList(DataInput in) throws IOException {
		List<String> list = new ArrayList<String>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			list.add(in.readUTF());
		}
		return list;
	}
}
