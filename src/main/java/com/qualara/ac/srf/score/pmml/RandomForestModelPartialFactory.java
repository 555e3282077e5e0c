/*
 * Buffers a PMML stream into bytes so that it can be used twice: once as a DOM to find the Segment
 * elements under MiningModel/Segmentation, and once through ModelFactory to build the whole forest
 * as a MiningModel. For a scoring instruction, each selected segment's model is copied, with the
 * root's Header and DataDictionary, into a standalone PMML document. Each such document is built
 * into a ScoreModel of its own, and RandomForestModelPartial wraps these trees together with the
 * forest.
 */
package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;
import com.qualara.utilities.io.IOUtils;
import com.qualara.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a random forest PMML document: the forest as a whole, and each tree of a range of segments
 * as a model of its own.
 */
public class RandomForestModelPartialFactory {

	/** Fills the info with the number of segments and the forest model. */
	public static void parseModelInfo(InputStream pmml, ScoreSettings setting, SRFModelInfo info) {
		// The stream is read fully once, and the same byte array then feeds both the DOM parse and
		// the forest build.
		byte[] bytes = IOUtils.toRawBytes(pmml, false);
		// Counting the segments throws XML_PARSE_ERROR when no MiningModel with a Segmentation
		// sits directly under the root.
		info.setnSegment(segments(parse(bytes)).size());
		info.setPartialModel(forest(bytes, setting));
	}

	/** @return the forest with the trees of the instruction's segments */
	public static RandomForestModelPartial createModel(InputStream pmml, ScoreSettings setting,
			SRFScoreInstruction instruction) {
		byte[] bytes = IOUtils.toRawBytes(pmml, false);
		Document doc = parse(bytes);
		List<Element> segments = segments(doc);
		List<ScoreModel> trees = new ArrayList<ScoreModel>();
		// The end is clamped to the segment count. For example, 100 segments with start 96 and
		// count 10 give end 100 and trees 96 to 99. A start at or past the end builds no trees.
		int end = Math.min(segments.size(), instruction.getStartIndex() + instruction.getCount());
		for (int i = instruction.getStartIndex(); i < end; i++) {
			// Each tree is built with null score settings; only the forest gets the caller's
			// settings.
			trees.add(ModelFactory.createModel(new ByteArrayInputStream(treeDocument(doc, segments.get(i))), null));
		}
		return new RandomForestModelPartial(forest(bytes, setting), trees);
	}

	private static MiningModel forest(byte[] bytes, ScoreSettings setting) {
		// Anything other than a MiningModel at the top of the document is reported as a parse
		// error.
		ScoreModel model = ModelFactory.createModel(new ByteArrayInputStream(bytes), setting);
		if (!(model instanceof MiningModel)) {
			throw new ACException(ACMessages.XML_PARSE_ERROR);
		}
		return (MiningModel) model;
	}

	private static Document parse(byte[] bytes) {
		try {
			DocumentBuilderFactory factory = XmlUtils.newDocumentBuilderFactory();
			// Namespace awareness gives elements a local name without any prefix, which name()
			// compares against.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			throw new ACException(e, ACMessages.XML_PARSE_ERROR);
		}
	}

	private static String name(Node n) {
		// getNodeName is the fallback when getLocalName is null; it would keep any prefix.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static Element child(Element parent, String name) {
		// Only direct children are searched, and the first element with the name wins.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(name(n))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** @return the Segment elements of the document's MiningModel, in order */
	private static List<Element> segments(Document doc) {
		List<Element> list = new ArrayList<Element>();
		// Only a MiningModel directly under the root is found; a nested one is not.
		Element mining = child(doc.getDocumentElement(), "MiningModel");
		Element segmentation = mining == null ? null : child(mining, "Segmentation");
		if (segmentation == null) {
			throw new ACException(ACMessages.XML_PARSE_ERROR);
		}
		// Segments are kept in document order, so an instruction's start index and count refer to
		// positions in this list.
		for (Node n = segmentation.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Segment".equals(name(n))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** @return a PMML document of the header, the data dictionary and the segment's model */
	private static byte[] treeDocument(Document doc, Element segment) {
		try {
			// The new empty document receives imported copies of nodes, so the source document
			// stays unchanged.
			Document tree = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.getDocumentElement();
			// A shallow import copies the root element with its attributes but none of its
			// children, so only the chosen children get added.
			Element pmml = (Element) tree.importNode(root, false);
			tree.appendChild(pmml);
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Header and DataDictionary are copied deep, so each tree document carries the
				// field definitions its model refers to.
				if (n instanceof Element && ("Header".equals(name(n)) || "DataDictionary".equals(name(n)))) {
					pmml.appendChild(tree.importNode(n, true));
				}
			}
			for (Node n = segment.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Every child element of the segment whose name ends in Model is copied; the
				// segment's other children, such as its predicate, are left out.
				if (n instanceof Element && name(n).endsWith("Model")) {
					pmml.appendChild(tree.importNode(n, true));
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A default transformer writes the DOM out as bytes for ModelFactory to read.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(tree), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new ACException(e, ACMessages.XML_PARSE_ERROR);
		}
	}
}
