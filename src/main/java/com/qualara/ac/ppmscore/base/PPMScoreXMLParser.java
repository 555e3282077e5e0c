package com.qualara.ac.ppmscore.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the PPM model (entry ppm.xml) of the input containers: the fields the regression uses, and
 * from the PPM extension the time field and the location fields.
 */
public class PPMScoreXMLParser {

	private static final Logger log = Logger.getLogger(PPMScoreXMLParser.class);
	public static final String PPM_XML = "ppm.xml";

	private ContainerChannel containers = null;
	private String timeField = null;
	private List<String> locations = new ArrayList<String>();
	private List<String> predictors = new ArrayList<String>();

	public PPMScoreXMLParser() {
	}

	public PPMScoreXMLParser(ContainerChannel containers) {
		this.containers = containers;
	}

	/** @return the ppm.xml entry of the container, or null */
	public InputStream findPPMXML(ReadableContainer container) {
		if (!container.getEntriesSet().contains(PPM_XML)) {
			return null;
		}
		ContainerReadEntry entry = container.getEntry(PPM_XML);
		return entry == null ? null : entry.getData();
	}

	/**
	 * Reads the first ppm.xml of the containers.
	 *
	 * @return whether there is one, and the data holds the fields of its regression, time and
	 *         locations
	 */
	public boolean enableScore(VarList varList) {
		if (containers == null || !read()) {
			return false;
		}
		List<String> needed = new ArrayList<String>(predictors);
		needed.add(timeField);
		needed.addAll(locations);
		for (String name : needed) {
			if (varList.indexOf(name) < 0) {
				log.debug("field " + name + " of the model is not in the data");
				return false;
			}
		}
		return true;
	}

	private boolean read() {
		ContainerIterator it = containers.getContainerIterator();
		while (it != null && it.hasNext()) {
			ReadableContainer container = it.next();
			container.open();
			try {
				InputStream xml = findPPMXML(container);
				if (xml != null) {
					parse(xml);
					return true;
				}
			} finally {
				IOUtils.close(container);
			}
		}
		return false;
	}

	private void parse(InputStream xml) {
		Element root;
		try {
			DocumentBuilderFactory factory = XmlUtils.newDocumentBuilderFactory();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(xml);
			root = doc.getDocumentElement();
		} catch (Exception e) {
			throw new ACException(e, ACMessages.XML_PARSE_ERROR);
		}
		predictors.clear();
		locations.clear();
		for (Element field : elements(root, "MiningField")) {
			String usage = field.getAttribute("usageType");
			if (usage.isEmpty() || "active".equals(usage)) {
				predictors.add(field.getAttribute("name"));
			}
		}
		List<Element> time = elements(root, "TimeField");
		if (time.isEmpty()) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
		timeField = time.get(0).getAttribute("name");
		for (Element locationFields : elements(root, "LocationFields")) {
			for (Element field : elements(locationFields, "Field")) {
				locations.add(field.getAttribute("name"));
			}
		}
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** @return the name of the model's time field, null before a model is read */
	public String getTimeField() {
		return timeField;
	}

	/** @return the names of the model's location fields */
	public List<String> getLocations() {
		return locations;
	}
}
