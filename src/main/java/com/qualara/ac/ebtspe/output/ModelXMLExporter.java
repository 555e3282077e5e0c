/*
 * Writes one PatternModel XML element from an OutputStats. Field names, transformation, longest
 * pattern, entity count and time range go in as attributes. These are followed by the category
 * lists, the time interval cut points, the per-event-type value cut points for a continuous value,
 * and each pattern as a sequence of Event elements. Category codes are the positions in the lists
 * that OutputStats returns. Each pattern's ID and statistics come from the last node of its path.
 * Stream errors are rethrown as ACException.
 */
package com.qualara.ac.ebtspe.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.utilities.format.FormatWriter;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the pattern model that the scoring reads: the fields, the categories of the event type
 * (and of a categorical event value), the time interval transformation and rule, the event value
 * rules, and each pattern with its support and confidence.
 */
public class ModelXMLExporter implements FormatWriter<XMLStreamWriter>
{
	private OutputStats stats;

	public ModelXMLExporter(OutputStats stats)
	{
		this.stats = stats;
	}

	@Override
	public void write(XMLStreamWriter w)
	{
		Setting setting = stats.getSetting();
		try
		{
			List<List<PatternForest.Node>> patterns = stats.getPatterns();
			// Longest path among the patterns, or 0 when getPatterns returns an empty list; it
			// becomes the maxPatternLength attribute.
			int maxLength = 0;
			for (List<PatternForest.Node> p : patterns)
			{
				maxLength = Math.max(maxLength, p.size());
			}
			w.writeStartElement("PatternModel");
			w.writeAttribute("entityIDField", stats.getFieldName(setting.getEntityIDVarIdx()));
			w.writeAttribute("eventTimeField", stats.getFieldName(setting.getEventTimeVarIdx()));
			w.writeAttribute("eventTypeField", stats.getFieldName(setting.getEventTypeVarIdx()));
			// Both value attributes are omitted when there is no event value field, so a reader
			// can test for eventValueField to learn whether events carry values.
			if (setting.hasEventValueField())
			{
				w.writeAttribute("eventValueField", stats.getFieldName(setting.getEventValueVarIdx()));
				w.writeAttribute("eventValueCategorical", String.valueOf(setting.isEventValueCatVar()));
			}
			w.writeAttribute("transformation", stats.getTransMethod().name());
			w.writeAttribute("maxPatternLength", String.valueOf(maxLength));
			w.writeAttribute("numberOfEntities", String.valueOf(stats.getPatternForest().getNumberOfEntity()));
			w.writeAttribute("minTime", String.valueOf(stats.getMinTime()));
			w.writeAttribute("maxTime", String.valueOf(stats.getMaxTime()));

			// Each category's code is its index in the list, e.g. categories [A, B] are written as
			// code 0 for A and code 1 for B.
			writeCategories(w, "EventTypes", stats.getCategories(setting.getEventTypeVarIdx()));
			if (setting.hasEventValueField() && setting.isEventValueCatVar())
			{
				writeCategories(w, "EventValues", stats.getCategories(setting.getEventValueVarIdx()));
			}
			w.writeStartElement("TimeIntervalRule");
			w.writeAttribute("cutPoints", cutPoints(stats.getTimeDiscreteRule()));
			w.writeEndElement();
			// Value cut points are written only for a continuous event value with rules present; a
			// categorical value is described by the EventValues list instead.
			if (stats.getValueDiscreteRules() != null && !setting.isEventValueCatVar())
			{
				w.writeStartElement("EventValueRules");
				for (Map.Entry<Integer, DiscreteRule> e : stats.getValueDiscreteRules().entrySet())
				{
					w.writeStartElement("Rule");
					w.writeAttribute("eventType", String.valueOf(e.getKey()));
					w.writeAttribute("cutPoints", cutPoints(e.getValue()));
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			w.writeStartElement("Patterns");
			for (List<PatternForest.Node> p : patterns)
			{
				// The last node of the path stands for the whole pattern: its node ID, support,
				// confidence and count are written as the pattern's.
				PatternForest.Node last = p.get(p.size() - 1);
				w.writeStartElement("Pattern");
				w.writeAttribute("id", String.valueOf(last.getPattern().getNodeID()));
				w.writeAttribute("support", String.valueOf(stats.getSupport(last)));
				w.writeAttribute("confidence", String.valueOf(stats.getConfidence(last)));
				w.writeAttribute("count", String.valueOf(last.getCount()));
				// Events are written in path order, first event first, each with its event type
				// code, value category and time interval category.
				for (PatternForest.Node n : p)
				{
					w.writeStartElement("Event");
					w.writeAttribute("eventType", String.valueOf(n.getPattern().getEventType()));
					w.writeAttribute("eventValue", String.valueOf(n.getPattern().getEventValue()));
					w.writeAttribute("timeInterval", String.valueOf(n.getPattern().getTimeInterval()));
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			// The first call closes Patterns and the second closes PatternModel.
			w.writeEndElement();
			w.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}

	private static void writeCategories(XMLStreamWriter w, String name, List<String> values)
			throws XMLStreamException
	{
		w.writeStartElement(name);
		for (int i = 0; i < values.size(); i++)
		{
			w.writeStartElement("Category");
			w.writeAttribute("code", String.valueOf(i));
			w.writeAttribute("value", values.get(i));
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	private static String cutPoints(DiscreteRule rule)
	{
		StringBuilder sb = new StringBuilder();
		for (double c : rule.getCutPoints())
		{
			// Joins the cut points with single spaces and no leading or trailing space, e.g. {1.5,
			// 3.0} gives "1.5 3.0", so a reader can split on spaces and parse each part as a
			// double.
			sb.append(sb.length() > 0 ? " " : "").append(c);
		}
		return sb.toString();
	}
}
