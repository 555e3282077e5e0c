/*
 * Reads the PatternModel XML from a container, resolves its field names in the input's variable
 * list, and, when asked, installs the model's categories as those variables' encoders. All of the
 * work happens in the constructor. It reads the document, finds and checks the fields, then reads
 * the value flags, transformation, longest pattern length, event type categories, time cut points
 * and per-type value cut points, and, unless fieldsOnly is set, the patterns. The getters then
 * return those results, and getSortedPatterns orders a copy of the patterns.
 */
package com.qualara.ac.ebtspescore.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.ac.ebtspescore.setting.CompareMethod;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the pattern model that the EBTSPE build writes (entry PatternXML.xml) and finds its fields
 * in the input's variable list. It can give the model's categories of the event type (and of a
 * categorical event value) to the variables' encoders, so that the input is coded as the model
 * was built.
 */
public class PatternXMLParse
{
	private int entityIDIndex = -1;
	private int eventTimeIndex = -1;
	private int eventTypeIndex = -1;
	private int eventValueIndex = -1;
	private boolean evFields = false;
	private boolean evCategorical = false;
	private Transformer.Method transMethod = Transformer.Method.NONE;
	private int maxPatternLength = 0;
	/**
	 * Number of EventTypes categories minus one, so -1 when the model lists none.
	 */
	private int largestETcode = -1;
	/**
	 * Stays empty when the model has no TimeIntervalRule or its cutPoints attribute is empty.
	 */
	private double[] ti_cutPoints = new double[0];
	/**
	 * Keyed by event type code; stays empty when the model has no Rule elements.
	 */
	private Map<Integer, double[]> ev_cont = new HashMap<Integer, double[]>();
	private List<Pattern> patterns = new ArrayList<Pattern>();

	public PatternXMLParse(ReadableContainer readCont, VarList varList)
	{
		// Reads the patterns and installs encoders; the three-argument form does not install
		// encoders.
		this(readCont, varList, false, true);
	}

	public PatternXMLParse(ReadableContainer readCont, VarList varList, boolean fieldsOnly)
	{
		this(readCont, varList, fieldsOnly, false);
	}

	/**
	 * @param fieldsOnly read the fields and rules but not the patterns
	 * @param setEncoders give the model's categories to the variables' encoders
	 */
	public PatternXMLParse(ReadableContainer readCont, VarList varList, boolean fieldsOnly, boolean setEncoders)
	{
		Element root = read(readCont).getDocumentElement();
		entityIDIndex = field(varList, root.getAttribute("entityIDField"));
		eventTimeIndex = field(varList, root.getAttribute("eventTimeField"));
		eventTypeIndex = field(varList, root.getAttribute("eventTypeField"));
		if (varList.getVar(eventTimeIndex).getStorage() != VariableStorage.Real)
		{
			throw new ACException(Messages.INVALID_FIELD, root.getAttribute("eventTimeField"));
		}
		// Presence of the attribute decides. A missing eventValueCategorical attribute reads as an
		// empty string, which parses to false.
		evFields = root.hasAttribute("eventValueField");
		if (evFields)
		{
			eventValueIndex = field(varList, root.getAttribute("eventValueField"));
			evCategorical = Boolean.parseBoolean(root.getAttribute("eventValueCategorical"));
		}
		// valueOf and parseInt throw IllegalArgumentException and NumberFormatException, not
		// ACException, on a missing or unknown value.
		transMethod = Transformer.Method.valueOf(root.getAttribute("transformation"));
		maxPatternLength = Integer.parseInt(root.getAttribute("maxPatternLength"));

		// The list follows the Category elements in document order, and each element's position is
		// the code the exporter wrote.
		List<DataVal> types = categories(root, "EventTypes", varList, eventTypeIndex);
		largestETcode = types.size() - 1;
		if (setEncoders)
		{
			// Replaces the encoder in the given VarList, so every later user of that VarList codes
			// event types with the model's categories.
			varList.getVar(eventTypeIndex).setEncoder(new CategoricalEncoder(types));
			if (evCategorical)
			{
				varList.getVar(eventValueIndex).setEncoder(
						new CategoricalEncoder(categories(root, "EventValues", varList, eventValueIndex)));
			}
		}
		ti_cutPoints = cutPoints((Element) root.getElementsByTagName("TimeIntervalRule").item(0));
		// getElementsByTagName searches all descendants, so every Rule element in the document is
		// read; a repeated event type code keeps the last rule.
		NodeList rules = root.getElementsByTagName("Rule");
		for (int i = 0; i < rules.getLength(); i++)
		{
			Element r = (Element) rules.item(i);
			ev_cont.put(Integer.parseInt(r.getAttribute("eventType")), cutPoints(r));
		}
		if (!fieldsOnly)
		{
			// Every Pattern element is read, and its events are taken in document order, so each
			// pattern's events run first event first.
			NodeList ps = root.getElementsByTagName("Pattern");
			for (int i = 0; i < ps.getLength(); i++)
			{
				Element p = (Element) ps.item(i);
				List<Node> nodes = new ArrayList<Node>();
				NodeList events = p.getElementsByTagName("Event");
				for (int j = 0; j < events.getLength(); j++)
				{
					Element e = (Element) events.item(j);
					nodes.add(new Node(Integer.parseInt(e.getAttribute("eventType")),
							Integer.parseInt(e.getAttribute("eventValue")),
							Integer.parseInt(e.getAttribute("timeInterval"))));
				}
				patterns.add(new Pattern(Integer.parseInt(p.getAttribute("id")),
						Double.parseDouble(p.getAttribute("support")),
						Double.parseDouble(p.getAttribute("confidence")), nodes));
			}
		}
	}

	private static Document read(ReadableContainer readCont)
	{
		if (readCont == null)
		{
			throw new ACException(Messages.INVALID_PATTERN_MODEL);
		}
		try
		{
			readCont.open();
			ContainerReadEntry entry = readCont.getEntry("PatternXML.xml");
			if (entry == null)
			{
				// Falls back to the entry with the PMML MIME type. If neither entry exists, the
				// null entry's getData throws NullPointerException, which the generic catch turns
				// into INVALID_PATTERN_MODEL.
				entry = readCont.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
			}
			InputStream in = entry.getData();
			try
			{
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				if (!"PatternModel".equals(doc.getDocumentElement().getTagName()))
				{
					throw new ACException(Messages.INVALID_PATTERN_MODEL);
				}
				return doc;
			}
			finally
			{
				// Closes the stream whether parsing succeeds or throws; the container itself stays
				// open.
				in.close();
			}
		}
		catch (ACException e)
		{
			// Rethrown unchanged so that its own message is kept rather than wrapped as
			// INVALID_PATTERN_MODEL.
			throw e;
		}
		catch (Exception e)
		{
			throw new ACException(e, Messages.INVALID_PATTERN_MODEL);
		}
	}

	private static int field(VarList varList, String name)
	{
		int idx = varList.indexOf(name);
		if (idx < 0)
		{
			throw new ACException(Messages.INVALID_FIELD, name);
		}
		return idx;
	}

	private static List<DataVal> categories(Element root, String name, VarList varList, int varIdx)
	{
		List<DataVal> values = new ArrayList<DataVal>();
		NodeList l = root.getElementsByTagName(name);
		// Without the named element, the result is an empty list.
		if (l.getLength() > 0)
		{
			Variable var = varList.getVar(varIdx);
			NodeList cats = ((Element) l.item(0)).getElementsByTagName("Category");
			for (int i = 0; i < cats.getLength(); i++)
			{
				values.add(VarListHelper.toDataVal(((Element) cats.item(i)).getAttribute("value"), var.getStorage()));
			}
		}
		return values;
	}

	private static double[] cutPoints(Element e)
	{
		// A missing element or an empty attribute gives an empty array. Splitting on single spaces
		// matches the exporter's join, e.g. "0.5 2.0" gives {0.5, 2.0}.
		String s = e == null ? "" : e.getAttribute("cutPoints").trim();
		if (s.isEmpty())
		{
			return new double[0];
		}
		String[] parts = s.split(" ");
		double[] d = new double[parts.length];
		for (int i = 0; i < d.length; i++)
		{
			d[i] = Double.parseDouble(parts[i]);
		}
		return d;
	}

	public int getEntityIDIndex()
	{
		return entityIDIndex;
	}

	public int getEventTimeIndex()
	{
		return eventTimeIndex;
	}

	public int getEventTypeIndex()
	{
		return eventTypeIndex;
	}

	public int getEventValueIndex()
	{
		return eventValueIndex;
	}

	public boolean hasEvFields()
	{
		return evFields;
	}

	public boolean isEVCategorical()
	{
		return evCategorical;
	}

	public Transformer.Method getTransMethod()
	{
		return transMethod;
	}

	public int getMaxPatternLength()
	{
		return maxPatternLength;
	}

	public int getLargestETcode()
	{
		return largestETcode;
	}

	public double[] getTi_cutPoints()
	{
		return ti_cutPoints;
	}

	public Map<Integer, double[]> getEv_cont()
	{
		return ev_cont;
	}

	/**
	 * @return the patterns from the highest to the lowest measure; ties go by the other measure,
	 *         then by pattern ID
	 */
	public List<Pattern> getSortedPatterns(final CompareMethod method)
	{
		// Sorts a copy, so the order of the parsed patterns is left unchanged.
		List<Pattern> sorted = new ArrayList<Pattern>(patterns);
		Collections.sort(sorted, new Comparator<Pattern>()
		{
			@Override
			public int compare(Pattern a, Pattern b)
			{
				boolean conf = method == CompareMethod.CONFIDENCE;
				// b is compared before a, which gives descending order. With CONFIDENCE, a pattern
				// with confidence 0.8 comes before one with 0.5. Equal confidence then puts the
				// higher support first, and a full tie puts the smaller pattern ID first. Any
				// method other than CONFIDENCE sorts by support first.
				int c = Double.compare(conf ? b.getConfidence() : b.getVsupport(), conf ? a.getConfidence() : a.getVsupport());
				if (c == 0)
				{
					c = Double.compare(conf ? b.getVsupport() : b.getConfidence(), conf ? a.getVsupport() : a.getConfidence());
				}
				return c != 0 ? c : Integer.compare(a.getPatternId(), b.getPatternId());
			}
		});
		return sorted;
	}
}
