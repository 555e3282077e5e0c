/*
 * Writes the merged field groups as a JSON document into a new container and appends that
 * container, in readable form, to the caller's list. Each group of variable indices from
 * MergedFieldsResult becomes the matching variable names from the input VarList. Scalar groups
 * come first and categorical groups second, all inside one subFieldsForEachListField object. Any
 * error while writing closes the stream and container and is rethrown as an ACException, and in
 * that case nothing is added to the list.
 */
package com.qualara.ac.sdc.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Generate the final output
 */
public class SDCOutput {

	/**
	 * With one group of each kind the entry reads
	 * {"subFieldsForEachListField":{"conListField":["a","b"],"catListField":["c"]}}.
	 */
	public static void export(ContainerService containerService, VarList inputVarList,
			MergedFieldsResult mergedFields, List<ReadableContainer> containers) {
		// create json container. 
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));		
		// The same mime-type metadata is used for the container and for its single entry,
		// SDCOutput.json.
		WritableContainer jsonContainer = containerService.buildContainer("JSON", meta);
		jsonContainer.open();

		// output data entry
		OutputStream os = jsonContainer.createEntry(new ContainerEntry("SDCOutput.json", meta));
		
		try {
			// Names are written as UTF-8 text through a writer over the entry stream.
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);
			
			jsonWriter.openObject();
			jsonWriter.field("subFieldsForEachListField");
			jsonWriter.openObject();
			
			List<List<Integer>> scaIndexList = mergedFields.getScaIndexList();
			List<List<Integer>> catIndexList = mergedFields.getCatIndexList();
			
			// No key is written for a kind that has no groups, so the inner object is empty when
			// both lists are empty.
			if (scaIndexList.size() > 0) {
				for (int i = 0; i < scaIndexList.size(); i++) {
					List <Integer> scaList = scaIndexList.get(i);
					List <String> scaNameList = new ArrayList <String> (scaList.size());
					
					for (Integer index : scaList) {
						// Indices are resolved to names through the input VarList.
						String name = inputVarList.getVar(index).getName();
						scaNameList.add(name);
					}
					
					// Keys get a group suffix only when there are several groups: two scalar
					// groups give conListField_0 and conListField_1, while a single group gives
					// plain conListField.
					if (scaIndexList.size() > 1)
						jsonWriter.field("conListField_" + i);
					else
						jsonWriter.field("conListField");
					jsonWriter.openArray();
					for (String s : scaNameList) {
						jsonWriter.value(s);
					}
					jsonWriter.closeArray();
				}
			}
			
			if (catIndexList.size() > 0) {
				for (int i = 0; i < catIndexList.size(); i++) {
					List <Integer> nomList = catIndexList.get(i);
					List <String> nomNameList = new ArrayList <String> (nomList.size());
					
					for (Integer index : nomList) {
						String name = inputVarList.getVar(index).getName();
						nomNameList.add(name);
					}
					
					// Categorical keys follow the same rule, as catListField or catListField_i.
					if (catIndexList.size() > 1)
						jsonWriter.field("catListField_" + i);
					else 
						jsonWriter.field("catListField");
					jsonWriter.openArray();
					for (String s : nomNameList) {
						jsonWriter.value(s);
					}
					jsonWriter.closeArray();
				}
			}
			
			jsonWriter.closeObject(); // end subFieldsForEachListField
			
			jsonWriter.closeObject();
			writer.flush();
			// Closing the writer also closes the entry stream beneath it, before the container
			// itself is closed.
			writer.close();

			jsonContainer.close();
		} catch (Exception e) {
			// Both the stream and the container are closed on failure, and the error is wrapped as
			// an internal error.
			IOUtils.close(os, jsonContainer);
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}

		// This line is reached only after a successful write, so the list never receives a partly
		// written container.
		containers.add(jsonContainer.asReadableContainer());
	}
}
