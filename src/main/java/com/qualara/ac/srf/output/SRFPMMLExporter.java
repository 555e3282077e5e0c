/*
 * Writes the forest as PMML: a data dictionary, then a mining model with one tree segment per
 * model tree, and each tree's nodes written recursively with the predicate that leads from the
 * parent. Continuous cut points and category lists come from the DataInformation that write parses
 * at its start, so the helpers that read bins and categories work only during or after write.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the forest as a PMML MiningModel: one segment a tree, combined by majority vote for a
 * categorical target and by the average for a continuous one. The bins and categories the trees
 * were grown on become the values of the predicates; a missing value follows the child the median
 * or mode went to.
 */
public class SRFPMMLExporter implements FormatWriter<XMLStreamWriter> {

	private final OutputStat outputStats;
	private final VarList varList;
	private final SRFSettings settings;
	/**
	 * This is built and parsed in write, and the helpers read bins and categories from it.
	 */
	private DataInformation dataInfo;

	public SRFPMMLExporter(OutputStat outputStats, ApplicationInfo applicationInfo, VarList varList,
			SRFSettings settings) {
		this.outputStats = outputStats;
		this.varList = varList;
		this.settings = settings;
	}

	@Override
	public void write(XMLStreamWriter w) {
		// Parsing has to come before any bin or category lookup in this pass.
		dataInfo = new DataInformation(outputStats.getInfo().getDEStatsInfo(), varList, settings);
		dataInfo.parse();
		Variable target = varList.getVar(settings.getTargetFieldIndex());
		boolean cls = !target.isContinuous();
		String function = cls ? "classification" : "regression";
		try {
			w.writeStartElement("PMML");
			w.writeAttribute("version", "4.2");
			w.writeAttribute("xmlns", "http://www.dmg.org/PMML-4_2");
			w.writeStartElement("Header");
			w.writeAttribute("description", "random forest");
			w.writeEndElement();

			// The list is a copy with the target appended last, so the dictionary and every mining
			// schema list the inputs first and the target at the end.
			List<Integer> fields = new ArrayList<Integer>(settings.getInputFieldsIndexes());
			fields.add(settings.getTargetFieldIndex());
			w.writeStartElement("DataDictionary");
			w.writeAttribute("numberOfFields", String.valueOf(fields.size()));
			for (int index : fields) {
				Variable var = varList.getVar(index);
				w.writeStartElement("DataField");
				w.writeAttribute("name", var.getName());
				w.writeAttribute("optype", var.isContinuous() ? "continuous" : var.isOrdinal() ? "ordinal" : "categorical");
				w.writeAttribute("dataType", dataType(var));
				if (!var.isContinuous()) {
					// Only non-continuous fields list their categories, taken from the parsed
					// category information.
					for (DataVal v : categories(var)) {
						w.writeEmptyElement("Value");
						w.writeAttribute("value", text(v));
					}
				}
				w.writeEndElement();
			}
			w.writeEndElement();

			w.writeStartElement("MiningModel");
			w.writeAttribute("modelName", "random forest");
			w.writeAttribute("functionName", function);
			w.writeAttribute("algorithmName", "randomForest");
			writeMiningSchema(w, fields);
			w.writeStartElement("Segmentation");
			w.writeAttribute("multipleModelMethod", cls ? "majorityVote" : "average");
			for (RFTree tree : outputStats.getModels()) {
				w.writeStartElement("Segment");
				w.writeAttribute("id", String.valueOf(tree.id()));
				w.writeEmptyElement("True");
				w.writeStartElement("TreeModel");
				w.writeAttribute("modelName", "tree " + tree.id());
				w.writeAttribute("functionName", function);
				// When a value is missing, a node routes to the child named in its defaultChild
				// attribute; writeNode computes that from the median or mode.
				w.writeAttribute("missingValueStrategy", "defaultChild");
				w.writeAttribute("splitCharacteristic", "binarySplit");
				writeMiningSchema(w, fields);
				// The root has no parent rule, so it is written with a True predicate.
				writeNode(w, tree.getRoot(), null, true, cls, target);
				w.writeEndElement();
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndElement();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}

	private void writeMiningSchema(XMLStreamWriter w, List<Integer> fields) throws XMLStreamException {
		w.writeStartElement("MiningSchema");
		for (int index : fields) {
			w.writeEmptyElement("MiningField");
			w.writeAttribute("name", varList.getVar(index).getName());
			w.writeAttribute("usageType", index == settings.getTargetFieldIndex() ? "predicted" : "active");
		}
		w.writeEndElement();
	}

	/**
	 * Writes a node with the predicate that leads to it from its parent's split: the left child of a
	 * continuous split takes the values below the cut point of its bin, the left child of a
	 * categorical split its categories; the right child takes the rest.
	 */
	private void writeNode(XMLStreamWriter w, RFTreeNode node, SplitRule parentRule, boolean left, boolean cls,
			Variable target) throws XMLStreamException {
		w.writeStartElement("Node");
		w.writeAttribute("id", String.valueOf(node.getNodeID()));
		if (node.isLeaf()) {
			// For classification, the leaf score is used as an index into the target's categories:
			// for example, score 2.0 writes the third category.
			w.writeAttribute("score", cls ? text(categories(target).get((int) node.getScore()))
					: String.valueOf(node.getScore()));
		}
		w.writeAttribute("recordCount", String.valueOf(node.getCaseCount()));
		SplitRule rule = node.getSplitRule();
		if (!node.isLeaf() && rule != null) {
			// Only split nodes get a default child, chosen by where the median or mode of the
			// split field falls.
			w.writeAttribute("defaultChild", String.valueOf(missingGoesLeft(rule) ? node.getLeftChild().getNodeID()
					: node.getRightChild().getNodeID()));
		}
		if (parentRule == null) {
			w.writeEmptyElement("True");
		} else {
			Variable var = varList.getVar(parentRule.getVarIndex());
			if (parentRule.isContinuous()) {
				w.writeEmptyElement("SimplePredicate");
				w.writeAttribute("field", var.getName());
				w.writeAttribute("operator", left ? "lessThan" : "greaterOrEqual");
				// The cut point is the bin boundary at the split bin index; the left child takes
				// values below it and the right child takes values equal or greater.
				w.writeAttribute("value", String.valueOf(cuts(var)[parentRule.getSplitBin()]));
			} else {
				w.writeStartElement("SimpleSetPredicate");
				w.writeAttribute("field", var.getName());
				w.writeAttribute("booleanOperator", left ? "isIn" : "isNotIn");
				List<DataVal> cats = categories(var);
				StringBuilder array = new StringBuilder();
				// Both children list the left categories: the left child with isIn and the right
				// child with isNotIn. Each value is quoted, any embedded quote is
				// backslash-escaped, and values are separated by spaces.
				for (int code : parentRule.getLeftCategories()) {
					if (array.length() > 0) {
						array.append(' ');
					}
					array.append('"').append(text(cats.get(code)).replace("\"", "\\\"")).append('"');
				}
				w.writeStartElement("Array");
				w.writeAttribute("n", String.valueOf(parentRule.getLeftCategories().size()));
				w.writeAttribute("type", "string");
				w.writeCharacters(array.toString());
				w.writeEndElement();
				w.writeEndElement();
			}
		}
		// Leaf counts are keyed by target category index, which is mapped back to the category
		// text.
		if (cls && node.isLeaf() && node.getTargetCatCounts() != null) {
			List<DataVal> cats = categories(target);
			for (Map.Entry<Double, Long> e : node.getTargetCatCounts().entrySet()) {
				w.writeEmptyElement("ScoreDistribution");
				w.writeAttribute("value", text(cats.get(e.getKey().intValue())));
				w.writeAttribute("recordCount", String.valueOf(e.getValue()));
			}
		}
		// Children are written depth-first, left before right, nested inside the parent's Node
		// element.
		if (!node.isLeaf() && rule != null) {
			writeNode(w, node.getLeftChild(), rule, true, cls, target);
			writeNode(w, node.getRightChild(), rule, false, cls, target);
		}
		w.writeEndElement();
	}

	/** @return whether a missing value, replaced by the median or mode, goes to the left child */
	private boolean missingGoesLeft(SplitRule rule) {
		Variable var = varList.getVar(rule.getVarIndex());
		if (rule.isContinuous()) {
			Tuple2<Double, double[]> bins = dataInfo.getBinInfos().get(var.getName());
			double[] cuts = bins._2();
			// If the median is below the cut point, missing values go left; a null median sends
			// them right.
			return bins._1() != null && bins._1() < cuts[rule.getSplitBin()];
		}
		Tuple2<DataVal, List<DataVal>> cats = dataInfo.getCatInfos().get(var.getName());
		// A mode that is not in the category list gives index -1, which no left set contains, so
		// missing values go right.
		int mode = cats._2().indexOf(cats._1());
		return rule.getLeftCategories().contains(mode);
	}

	private double[] cuts(Variable var) {
		return dataInfo.getBinInfos().get(var.getName())._2();
	}

	private List<DataVal> categories(Variable var) {
		Tuple2<DataVal, List<DataVal>> cats = dataInfo.getCatInfos().get(var.getName());
		// A field with no category information yields an empty list.
		return cats == null ? new ArrayList<DataVal>() : cats._2();
	}

	private static String text(DataVal v) {
		// A null value, or one that holds null, is written as empty text.
		return v == null || v.isNull() ? "" : String.valueOf(v.getUnderlyingValue());
	}

	private static String dataType(Variable var) {
		// Continuous fields and real storage both map to double; otherwise integer storage maps to
		// integer and everything else to string.
		if (var.isContinuous() || var.getStorage() == VariableStorage.Real) {
			return "double";
		}
		return var.getStorage() == VariableStorage.Integer ? "integer" : "string";
	}
}
