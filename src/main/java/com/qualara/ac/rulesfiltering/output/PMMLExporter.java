/*
 * Writes an association model as PMML into a new container and appends that container to the
 * caller's output list. Before writing, it numbers each distinct item and itemset from 1 in the
 * order first seen across the rules. The data dictionary and mining schema follow, then the items,
 * itemsets and rules, which refer to one another by those numbers.
 */
package com.qualara.ac.rulesfiltering.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel.AssociationRule;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an association model, with the rules it holds, as a PMML container.
 */
public class PMMLExporter {

	public static void writePMML2Container(final AssociationModel model, ContainerService containerService,
			List<ReadableContainer> outputContainers, ApplicationInfo applicationInfo) {
		// Any XMLStreamException raised while writing is rethrown as an ACException with the PMML
		// export message.
		outputContainers.add(XMLHelper.writePMML2Container(containerService, w -> {
			try {
				write(w, model);
			} catch (XMLStreamException e) {
				throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
			}
		}));
	}

	private static void write(XMLStreamWriter w, AssociationModel model) throws XMLStreamException {
		List<AssociationRule> rules = model.getAssociationsRuleList();
		// LinkedHashMaps keep first-seen order, so ids are written in ascending order. Example:
		// rules {a}->{b} and {a}->{c} give itemsets {a}=1, {b}=2, {c}=3 and items a=1, b=2, c=3.
		Map<String, Integer> items = new LinkedHashMap<String, Integer>();
		Map<List<String>, Integer> itemsets = new LinkedHashMap<List<String>, Integer>();
		for (AssociationRule r : rules) {
			// Itemsets are matched by list equality, which depends on element order. Lists [a,b]
			// and [b,a] therefore get separate ids, while an identical list reused by another rule
			// keeps its first id.
			for (List<String> set : new List[] { r.getAntecedent(), r.getConsequent() }) {
				if (!itemsets.containsKey(set)) {
					itemsets.put(set, itemsets.size() + 1);
				}
				for (String item : set) {
					if (!items.containsKey(item)) {
						items.put(item, items.size() + 1);
					}
				}
			}
		}
		w.writeStartElement("PMML");
		w.writeDefaultNamespace("http://www.dmg.org/PMML-4_3");
		w.writeAttribute("version", "4.3");
		w.writeStartElement("Header");
		w.writeEndElement();
		w.writeStartElement("DataDictionary");
		// A model without a variable list writes zero fields, an empty DataDictionary and an empty
		// MiningSchema.
		int nFields = model.getVarList() == null ? 0 : model.getVarList().size();
		w.writeAttribute("numberOfFields", String.valueOf(nFields));
		for (int i = 0; i < nFields; i++) {
			Variable v = model.getVarList().getVar(i);
			w.writeStartElement("DataField");
			w.writeAttribute("name", v.getName());
			w.writeAttribute("optype", v.isContinuous() ? "continuous" : "categorical");
			// Every field is declared with data type string, whether its optype is continuous or
			// categorical.
			w.writeAttribute("dataType", "string");
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeStartElement("AssociationModel");
		w.writeAttribute("functionName", "associationRules");
		w.writeAttribute("numberOfItems", String.valueOf(items.size()));
		w.writeAttribute("numberOfItemsets", String.valueOf(itemsets.size()));
		w.writeAttribute("numberOfRules", String.valueOf(rules.size()));
		w.writeStartElement("MiningSchema");
		for (int i = 0; i < nFields; i++) {
			w.writeStartElement("MiningField");
			w.writeAttribute("name", model.getVarList().getVar(i).getName());
			w.writeEndElement();
		}
		w.writeEndElement();
		// Items are written before itemsets, because each ItemRef refers to an item id assigned
		// above.
		for (Map.Entry<String, Integer> e : items.entrySet()) {
			w.writeStartElement("Item");
			w.writeAttribute("id", String.valueOf(e.getValue()));
			w.writeAttribute("value", e.getKey());
			w.writeEndElement();
		}
		for (Map.Entry<List<String>, Integer> e : itemsets.entrySet()) {
			w.writeStartElement("Itemset");
			w.writeAttribute("id", String.valueOf(e.getValue()));
			w.writeAttribute("numberOfItems", String.valueOf(e.getKey().size()));
			for (String item : e.getKey()) {
				w.writeStartElement("ItemRef");
				w.writeAttribute("itemRef", String.valueOf(items.get(item)));
				w.writeEndElement();
			}
			w.writeEndElement();
		}
		for (AssociationRule r : rules) {
			w.writeStartElement("AssociationRule");
			w.writeAttribute("support", String.valueOf(r.getSupport()));
			w.writeAttribute("confidence", String.valueOf(r.getConfidence()));
			// The lift attribute is left out when the rule's lift is missing, while support and
			// confidence are always written.
			XMLHelper.writeAttributeIfNotMissing(w, "lift", r.getLift());
			// Ids are looked up with the same lists that were collected above, so every antecedent
			// and consequent has an id.
			w.writeAttribute("antecedent", String.valueOf(itemsets.get(r.getAntecedent())));
			w.writeAttribute("consequent", String.valueOf(itemsets.get(r.getConsequent())));
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndElement();
	}
}
