/*
 * Writes the ids of the selected models to a container as the JSON entry SelectedModels.json, with
 * any .xml ending removed from each id.
 */
package com.qualara.ac.tcm.summary.output;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the selected models, best first, as the entry SelectedModels.json:
 * <pre>{ "selectedModels": ["0-1", "0-3"] }</pre>
 */
public class SelectedModelExporter {

	public static final String ENTRY = "SelectedModels.json";

	private List<String> selectedModelList;

	public SelectedModelExporter(List<String> selectedModelList) {
		this.selectedModelList = selectedModelList;
	}

	public void exportJson(WritableContainer container) {
		List<String> ids = new ArrayList<String>();
		for (String name : selectedModelList) {
			// Example: 0-1.xml becomes 0-1; a name without the ending is kept as it is.
			ids.add(name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name);
		}
		JSONObject json = new JSONObject();
		json.put("selectedModels", ids);
		// The entry is created with JSON as its MIME type, and its stream is closed in the finally
		// block even when the write fails.
		OutputStream os = container.createEntry(new ContainerEntry(ENTRY, Utility.createMetaData(MimeType.APPLICATION_JSON)));
		try {
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An I/O failure during the write is rethrown as an ACException carrying the export
			// error message.
			throw new ACException(e, Messages.XML_EXPORT_ERROR);
		} finally {
			IOUtils.close(os);
		}
	}
}
