/*
 * Writes the filtering summary as StatXML into a new container and appends it to the output list.
 * A RulesFiltering element holds the model subtype and the rule counts before and after filtering.
 * It contains one Range element per measure.
 */
package com.qualara.ac.rulesfiltering.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.model.associationmodel.AssociationModel;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the summary of a filtering as a StatXML container.
 */
public class StatXMLExporter {

	/**
	 * The order must match the measure indices of MiniStatXMLStatistics.getRange: 0 support, 1
	 * confidence, 2 lift.
	 */
	private static final String[] MEASURES = { "support", "confidence", "lift" };

	public static void writeStatXML2Container(final MiniStatXMLStatistics statistics, ContainerService containerService,
			List<ReadableContainer> outputContainers, final AssociationModel model) {
		outputContainers.add(XMLHelper.writeStatXML2Container(containerService, w -> {
			try {
				w.writeStartElement("StatXML");
				w.writeStartElement("RulesFiltering");
				w.writeAttribute("modelType", model.getSubType());
				w.writeAttribute("rulesBefore", String.valueOf(statistics.getNRulesBefore()));
				w.writeAttribute("rulesAfter", String.valueOf(statistics.getNRulesAfter()));
				for (int m = 0; m < MEASURES.length; m++) {
					writeRange(w, MEASURES[m], statistics.getRange(m));
				}
				w.writeEndElement();
				w.writeEndElement();
			} catch (XMLStreamException e) {
				throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
			}
		}));
	}

	private static void writeRange(XMLStreamWriter w, String name, double[] range) throws XMLStreamException {
		w.writeStartElement("Range");
		w.writeAttribute("measure", name);
		// When no rule was kept, the range is still at its starting bounds, so min is written as
		// "Infinity" and max as "-Infinity".
		w.writeAttribute("min", String.valueOf(range[0]));
		w.writeAttribute("max", String.valueOf(range[1]));
		w.writeEndElement();
	}
}
