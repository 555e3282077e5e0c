package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.output.OutputStats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What an Expert Modeler task parallel mapper hands to its reducer: the variables of the data,
 * the candidate models of its targets with their statistics and scores, the scores of the series
 * passed through, and the messages and status codes of its targets. Mappers that built other
 * candidates of the same target are merged by joining the candidates.
 */
public class MapperResult implements ACSerializable {

	private VarList varList;
	private StatsManager mapModels = new StatsManager();
	private Map<FieldID, double[]> scoreResults = new HashMap<FieldID, double[]>();
	private ACLocMessages messages;
	private ACCodes codes;

	public VarList getVarList() {
		return varList;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	/**
	 * Adds candidates of a target to those it has.
	 */
	public void addStats(FieldID fid, OutputStats[] stats) {
		OutputStats[] old = mapModels.getStats(fid);
		if (old == null) {
			mapModels.addStats(fid, stats);
			return;
		}
		OutputStats[] joined = new OutputStats[old.length + stats.length];
		System.arraycopy(old, 0, joined, 0, old.length);
		System.arraycopy(stats, 0, joined, old.length, stats.length);
		mapModels.addStats(fid, joined);
	}

	public StatsManager getMapModels() {
		return mapModels;
	}

	public Map<FieldID, double[]> getScoreResults() {
		return scoreResults;
	}

	public ACLocMessages getMessages() {
		return messages;
	}

	public void setMessages(ACLocMessages messages) {
		this.messages = messages;
	}

	public ACCodes getCodes() {
		return codes;
	}

	public void setCodes(ACCodes codes) {
		this.codes = codes;
	}

	/**
	 * Adds the result of another mapper.
	 */
	public void merge(MapperResult other) {
		if (varList == null) {
			varList = other.varList;
		}
		for (Map.Entry<FieldID, OutputStats[]> entry : other.mapModels.entrySet()) {
			addStats(entry.getKey(), entry.getValue());
		}
		scoreResults.putAll(other.scoreResults);
		if (other.messages != null) {
			if (messages == null) {
				messages = new ACLocMessages();
			}
			messages.merge(other.messages);
		}
		if (other.codes != null) {
			if (codes == null) {
				codes = new ACCodes();
			}
			codes.merge(other.codes);
		}
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeBoolean(varList != null);
		if (varList != null) {
			varList.writeObject(out);
		}
		mapModels.writeObject(out);
		out.writeInt(scoreResults.size());
		for (Map.Entry<FieldID, double[]> entry : scoreResults.entrySet()) {
			ACSerializationUtils.writeString(entry.getKey().toString(), out);
			ACSerializationUtils.writeDoubleArray(entry.getValue(), out);
		}
		out.writeBoolean(messages != null);
		if (messages != null) {
			messages.writeObject(out);
		}
		out.writeBoolean(codes != null);
		if (codes != null) {
			codes.writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		if (in.readBoolean()) {
			varList = new VarList();
			varList.readObject(in);
		}
		mapModels = new StatsManager();
		mapModels.readObject(in);
		scoreResults = new HashMap<FieldID, double[]>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			scoreResults.put(new FieldID(ACSerializationUtils.readString(in)), ACSerializationUtils.readDoubleArray(in));
		}
		if (in.readBoolean()) {
			messages = new ACLocMessages();
			messages.readObject(in);
		}
		if (in.readBoolean()) {
			codes = new ACCodes();
			codes.readObject(in);
		}
		return this;
	}
}
