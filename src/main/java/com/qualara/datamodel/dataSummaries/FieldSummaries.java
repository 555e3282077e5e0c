/*
 * Keeps an ordered list of FieldSummary entries and maps it to a FieldSummaries XML element with
 * one FieldSummary child per entry. Lookup by field name uses a HashMap that is refilled from the
 * list whenever the two sizes differ, and read clears that map after swapping in a new list.
 * Iteration is read-only. The Builder adds entries to its own instance, and build copies the list
 * into a new object.
 */
package com.qualara.datamodel.dataSummaries;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FieldSummaries implements Iterable<FieldSummary>,
		FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader> {

	// optional(many)
	protected List<FieldSummary> fieldSummaries = new ArrayList<FieldSummary>();

	/**
	 * Keyed by getFieldName(). With duplicate names the later list entry wins, and the map stays
	 * smaller than the list, so it is refilled on every lookup.
	 */
	private Map<String, FieldSummary> nameCache = new HashMap<String, FieldSummary>();

	public FieldSummaries() {
	}

	/**
	 * Copies the entries into this object's own ArrayList; the entries are shared, and the name
	 * cache starts empty.
	 */
	public FieldSummaries(FieldSummaries f) {
		if (f != null)
			this.fieldSummaries.addAll(f.fieldSummaries);
	}

	@Override
	public Iterator<FieldSummary> iterator() {
		return Collections.unmodifiableCollection(fieldSummaries).iterator();
	}

	public FieldSummary getFieldSummary(String fieldName) {
		// Example: three summaries against an empty cache differ in size, so all three are put in.
		// The check compares counts only, which is why read clears the cache whenever the list is
		// replaced.
		if (nameCache.size() != fieldSummaries.size()) {
			for (FieldSummary curr : fieldSummaries) {
				nameCache.put(curr.getFieldName(), curr);
			}
		}
		// Returns null when no entry carries this name.
		if (nameCache.containsKey(fieldName))
			return nameCache.get(fieldName);
		return null;// not found
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			xmlwriter.writeStartElement("FieldSummaries");
			for (int i = 0; i < fieldSummaries.size(); i++)
				fieldSummaries.get(i).write(xmlwriter);
			xmlwriter.writeEndElement();
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0002E,
					"FieldSummaries"), e);
		}
	}

	@Override
	public void read(XMLStreamReader reader) {
		try {
			// get just the <FieldSummaries> element content
			FieldSummaries _summaries = XmlUtils.extractElement(reader,
					"FieldSummaries",
					new XmlUtils.ElementBuilder<FieldSummaries>() {
						@Override
						public FieldSummaries build(XMLStreamReader xmlReader)
								throws XMLStreamException {
							// Collects every FieldSummary child inside FieldSummaries, each read
							// by a fresh FieldSummary and kept in document order.
							final List<FieldSummary> _fieldSummaries = XmlUtils
									.extractElements(xmlReader,
											"FieldSummaries",
											"FieldSummary",
											new XmlUtils.ElementBuilder<FieldSummary>() {
												public FieldSummary build(
														XMLStreamReader xmlReader)
														throws XMLStreamException {
													FieldSummary _summary = new FieldSummary();
													_summary.read(xmlReader);
													return _summary;
												}
											});
							return new FieldSummaries() {
								{
									fieldSummaries = _fieldSummaries;
								}
							};
						}
					});
			// The cache is cleared after the list swap, so the next lookup rebuilds it from the
			// new entries even when the new list has the same length.
			fieldSummaries = _summaries.fieldSummaries;
			nameCache.clear();
		} catch (Exception e) {
			// A failure is thrown before the assignment above, so the previous list and cache stay
			// as they were, and the error surfaces under AEQJL0003E.
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0003E,
					"FieldSummaries"), e);
		}
	}

	@Override
	public String toString() {
		return "FieldSummaries [fieldSummaries=" + fieldSummaries + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fieldSummaries == null) ? 0 : fieldSummaries.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FieldSummaries))
			return false;
		FieldSummaries other = (FieldSummaries) obj;
		if (fieldSummaries == null) {
			if (other.fieldSummaries != null)
				return false;
		} else if (!fieldSummaries.equals(other.fieldSummaries))
			return false;
		return true;
	}

	public static class Builder {
		private FieldSummaries f = new FieldSummaries();

		public Builder() {

		}

		/**
		 * Appends to any entries already added rather than replacing them.
		 */
		public Builder setFieldSummaries(Collection<FieldSummary> fieldSummaries) {
			f.fieldSummaries.addAll(fieldSummaries);
			return this;
		}

		public Builder addFieldSummary(FieldSummary fs) {
			f.fieldSummaries.add(fs);
			return this;
		}

		/**
		 * The copy constructor gives the built object its own list, so adding to this builder
		 * afterwards does not change it.
		 */
		public FieldSummaries build() {
			return new FieldSummaries(f);
		}
	}

}
