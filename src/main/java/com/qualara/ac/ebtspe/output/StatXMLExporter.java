/*
 * Writes a short StatXML summary of a model build. The entity count, time range and transformation
 * come from OutputStats, while the pattern count and longest pattern length are counted here over
 * getPatterns. Stream errors are rethrown as ACException.
 */
package com.qualara.ac.ebtspe.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.format.FormatWriter;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the summary of a model build as StatXML: the number of entities, the time range, the
 * number of patterns and the longest pattern.
 */
public class StatXMLExporter implements FormatWriter<XMLStreamWriter>
{
	private OutputStats stats;

	public StatXMLExporter(DataModel dataModel, Parameters parameters, OutputStats stats)
	{
		this.stats = stats;
	}

	@Override
	public void write(XMLStreamWriter w)
	{
		try
		{
			// n counts the patterns and maxLength keeps the largest path size; both stay 0 when
			// there are no patterns.
			int n = 0, maxLength = 0;
			for (List<?> p : stats.getPatterns())
			{
				n++;
				maxLength = Math.max(maxLength, p.size());
			}
			w.writeStartElement("StatXML");
			w.writeStartElement("EventPatterns");
			w.writeAttribute("numberOfEntities", String.valueOf(stats.getPatternForest().getNumberOfEntity()));
			w.writeAttribute("minTime", String.valueOf(stats.getMinTime()));
			w.writeAttribute("maxTime", String.valueOf(stats.getMaxTime()));
			w.writeAttribute("numberOfPatterns", String.valueOf(n));
			w.writeAttribute("maxPatternLength", String.valueOf(maxLength));
			w.writeAttribute("transformation", stats.getTransMethod().name());
			w.writeEndElement();
			// Closes EventPatterns, then StatXML.
			w.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}
}
