package com.qualara.ac.tsc.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.utilities.i18n.LocMsg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messages that map and reduce tasks collect for single series (a model that could not be built,
 * a series that could not be scored) and hand to their director, which sends them as warnings.
 * Each message keeps its code and bundle, and its parameters as strings followed by the series.
 */
public class ACLocMessages implements ACSerializable {

	private final List<LocMsg> messages = new ArrayList<LocMsg>();

	/**
	 * Adds a message about one series.
	 * @param msg the message
	 * @param series the series it is about (its dimension and metric values)
	 */
	public void add(LocMsg msg, Object series) {
		Object[] params = msg.getParams() == null ? new Object[0] : msg.getParams();
		String[] strings = new String[params.length + 1];
		for (int i = 0; i < params.length; i++) {
			strings[i] = String.valueOf(params[i]);
		}
		strings[params.length] = series instanceof Object[] ? Arrays.toString((Object[]) series) : String.valueOf(series);
		messages.add(new LocMsg(msg.getCode(), msg.getBundleName(), (Object[]) strings));
	}

	public void merge(ACLocMessages other) {
		if (other != null) {
			messages.addAll(other.messages);
		}
	}

	public List<LocMsg> getMessages() {
		return messages;
	}

	/**
	 * Sends every message as a warning.
	 */
	public void sendWarningMessages(ACMessageService messageService) {
		if (messageService == null) {
			return;
		}
		for (LocMsg msg : messages) {
			messageService.sendWarningMessage(msg, msg.getParams());
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		messages.clear();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			String code = ACSerializationUtils.readString(dataInput);
			String bundle = ACSerializationUtils.readString(dataInput);
			Object[] params = new Object[dataInput.readInt()];
			for (int j = 0; j < params.length; j++) {
				params[j] = ACSerializationUtils.readString(dataInput);
			}
			messages.add(new LocMsg(code, bundle, params));
		}
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(messages.size());
		for (LocMsg msg : messages) {
			ACSerializationUtils.writeString(msg.getCode(), dataOutput);
			ACSerializationUtils.writeString(msg.getBundleName(), dataOutput);
			Object[] params = msg.getParams();
			dataOutput.writeInt(params.length);
			for (Object param : params) {
				ACSerializationUtils.writeString(String.valueOf(param), dataOutput);
			}
		}
	}
}
