package com.qualara.ac.pmmlmerger.util;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.pmmlmerger.i18n.Messages;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges two PMML documents into one: the data fields of both, the derived fields and functions of
 * both transformation dictionaries, and the models of both, the first document's first. A field
 * that both define differently, a transformation that uses a field neither defines, and a model
 * whose mining schema names a field neither defines are refused.
 */
public class PMMLMergerWorker {

	private static final Logger log = Logger.getLogger(PMMLMergerWorker.class);

	/** Child elements of PMML that are not models. */
	private static final Set<String> NOT_MODELS = new HashSet<String>(Arrays.asList("Header",
			"MiningBuildTask", "DataDictionary", "TransformationDictionary", "Extension"));

	/**
	 * Reads both documents and checks that they can be merged.
	 * 
	 * @return true when they can
	 */
	public boolean createPMMLReaders(InputStream first, InputStream second) {
		merge(parse(first), parse(second));
		return true;
	}

	/**
	 * Writes the merge of both documents to the output.
	 * 
	 * @return true when it was written
	 */
	public boolean mergePMML(InputStream first, InputStream second, OutputStream out) {
		Document merged = merge(parse(first), parse(second));
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(merged), new StreamResult(out));
		} catch (Exception e) {
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
		return true;
	}

	private static Document parse(InputStream in) {
		try {
			DocumentBuilderFactory f = XmlUtils.newDocumentBuilderFactory();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(in);
			if (!"PMML".equals(name(doc.getDocumentElement()))) {
				throw new ACException(ACMessages.PMML_PARSE_ERROR);
			}
			return doc;
		} catch (ACException e) {
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * @return the first document with the fields, transformations and models of the second
	 */
	private static Document merge(Document doc, Document other) {
		Element root = doc.getDocumentElement();
		String ns = root.getNamespaceURI();
		Element dd = child(root, "DataDictionary");
		if (dd == null) {
			dd = (Element) root.insertBefore(doc.createElementNS(ns, "DataDictionary"), firstAfterHeader(root));
		}
		Map<String, Element> fields = new HashMap<String, Element>();
		for (Element f : children(dd, "DataField")) {
			fields.put(f.getAttribute("name"), f);
		}
		Element otherRoot = other.getDocumentElement();
		Element otherDD = child(otherRoot, "DataDictionary");
		if (otherDD != null) {
			for (Element f : children(otherDD, "DataField")) {
				if (addOrCheck(fields, f)) {
					dd.appendChild(importInto(doc, f, ns));
				}
			}
			dd.setAttribute("numberOfFields", String.valueOf(children(dd, "DataField").length));
		}

		Element td = child(root, "TransformationDictionary");
		Element otherTD = child(otherRoot, "TransformationDictionary");
		if (otherTD != null) {
			if (td == null) {
				td = (Element) root.insertBefore(doc.createElementNS(ns, "TransformationDictionary"), dd.getNextSibling());
			}
			for (Element f : children(td, "DerivedField")) {
				addOrCheck(fields, f);
			}
			for (Element f : children(otherTD)) {
				if (!"DerivedField".equals(name(f)) || addOrCheck(fields, f)) {
					td.appendChild(importInto(doc, f, ns));
				}
			}
		} else if (td != null) {
			for (Element f : children(td, "DerivedField")) {
				addOrCheck(fields, f);
			}
		}
		if (td != null) {
			checkRefs(td, fields, Messages.PM_INVALID_TRANSFORM_ERR);
		}

		for (Element m : children(otherRoot)) {
			if (!NOT_MODELS.contains(name(m))) {
				root.appendChild(importInto(doc, m, ns));
			}
		}
		for (Element m : children(root)) {
			if (!NOT_MODELS.contains(name(m))) {
				Element schema = child(m, "MiningSchema");
				for (Element mf : schema == null ? new Element[0] : children(schema, "MiningField")) {
					if (!fields.containsKey(mf.getAttribute("name"))) {
						throw new ACException(Messages.PM_INVALID_MODELBUILD_ERR, mf.getAttribute("name"));
					}
				}
			}
		}
		log.debug("merged PMML with " + fields.size() + " fields");
		return doc;
	}

	/**
	 * @return true when the field is new; false when an equal one is known
	 * @throws ACException when a field of that name is known with another definition
	 */
	private static boolean addOrCheck(Map<String, Element> fields, Element f) {
		String name = f.getAttribute("name");
		Element known = fields.get(name);
		if (known == null) {
			fields.put(name, f);
			return true;
		}
		if (known == f) {
			return false;
		}
		if (!name(known).equals(name(f)) || !known.getAttribute("dataType").equals(f.getAttribute("dataType"))
				|| !known.getAttribute("optype").equals(f.getAttribute("optype"))) {
			throw new ACException(Messages.PM_VAR_CONFLICT_ERR, name);
		}
		return false;
	}

	/**
	 * Checks that every field reference below the element names a known field or a parameter of
	 * the function it is in.
	 */
	private static void checkRefs(Element e, Map<String, Element> fields, Messages error) {
		NodeList refs = e.getElementsByTagNameNS("*", "FieldRef");
		for (int i = 0; i < refs.getLength(); i++) {
			Element ref = (Element) refs.item(i);
			String field = ref.getAttribute("field");
			if (!fields.containsKey(field) && !isFunctionParameter(ref, field)) {
				throw new ACException(error, field);
			}
		}
	}

	private static boolean isFunctionParameter(Element ref, String field) {
		for (Node n = ref.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			if ("DefineFunction".equals(name((Element) n))) {
				for (Element p : children((Element) n, "ParameterField")) {
					if (field.equals(p.getAttribute("name"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return a copy of the element for the document, in the document's PMML namespace
	 */
	private static Node importInto(Document doc, Element e, String ns) {
		return rename(doc, doc.importNode(e, true), ns);
	}

	private static Node rename(Document doc, Node n, String ns) {
		if (n instanceof Element) {
			n = doc.renameNode(n, ns, name((Element) n));
			NodeList kids = n.getChildNodes();
			for (int i = 0; i < kids.getLength(); i++) {
				rename(doc, kids.item(i), ns);
			}
		}
		return n;
	}

	private static Node firstAfterHeader(Element root) {
		Element header = child(root, "Header");
		return header == null ? root.getFirstChild() : header.getNextSibling();
	}

	private static String name(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}

	private static Element child(Element parent, String name) {
		Element[] c = children(parent, name);
		return c.length == 0 ? null : c[0];
	}

	private static Element[] children(Element parent) {
		return children(parent, null);
	}

	private static Element[] children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(name((Element) n)))) {
				list.add((Element) n);
			}
		}
		return list.toArray(new Element[0]);
	}
}
