package com.qualara.ac.acpmml.model.tcm;

import com.qualara.ac.acpmml.common.Header;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers of the temporal causal model.
 */
public class TCMModelUtils {

	/**
	 * Reads the header of a model entry in PMML form: the Application element's name and version
	 * and the Header's description; an entry that is not such XML gives an empty header.
	 */
	public static Header createTCMModelHeader(InputStream inputStream) {
		String description = null;
		try {
			XMLStreamReader reader = XmlUtils.newInputFactory().createXMLStreamReader(inputStream);
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamConstants.START_ELEMENT) {
					if ("Header".equals(reader.getLocalName())) {
						description = reader.getAttributeValue(null, "description");
					} else if ("Application".equals(reader.getLocalName())) {
						return new Header(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "version"), description);
					}
				}
			}
		} catch (Exception e) {
			// not an XML entry
		}
		return new Header(null, null, description);
	}
}
