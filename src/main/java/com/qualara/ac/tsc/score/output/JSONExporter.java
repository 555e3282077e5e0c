package com.qualara.ac.tsc.score.output;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the time of the last valid point of the scored targets, from which the forecasts start,
 * as JSON: {"lastValidTime": time}.
 */
public class JSONExporter {

	/** The entry written. */
	public static final String ENTRY = "ScoreOutput.json";

	private final double time;

	public JSONExporter(double time) {
		this.time = time;
	}

	public void exportJson(WritableContainer container) {
		try (OutputStream os = ContainerUtils.createContainerEntry(container, ENTRY, ContainerUtils.createMetaData(MimeType.APPLICATION_JSON))) {
			os.write(("{\"lastValidTime\":" + time + "}").getBytes("UTF-8"));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
		}
	}
}
