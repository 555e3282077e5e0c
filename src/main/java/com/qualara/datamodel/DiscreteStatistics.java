/*
 * Holds an ordered list of CategoryFreq entries and converts it to and from a "DiscreteStatistics"
 * XML element. Writing emits each entry in list order through the entry's own write method.
 * Reading hands each "Category" child to a fresh CategoryFreq, builds an intermediate instance
 * through the XmlUtils element builders, and then adopts that instance's list. The copy
 * constructor and the Builder fill the list in other ways, and the iterator only allows reading.
 * Any failure during I/O is wrapped in a DataModelException.
 */
package com.qualara.datamodel;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A class to contain a list of CategoryFreq objects.     
 */
public class DiscreteStatistics implements Iterable<CategoryFreq>, FormatWriter<XMLStreamWriter>, FormatReader<XMLStreamReader>
{
	// Data members
	protected List<CategoryFreq> categoryFreqs = new ArrayList<CategoryFreq>();

	/**
	 * Creates an empty DiscreteStatistics.
	 */
	public DiscreteStatistics()
	{
	}
	
	/**
	 * Copy constructor; the CategoryFreq objects themselves are shared.
	 * @param d is the DiscreteStatistics to copy.
	 */
	public DiscreteStatistics(DiscreteStatistics d)
	{
		if (null != d)
		{
			// The entries go into this object's own new list, so later adding or removing entries
			// on either object leaves the other's list unchanged.
			this.categoryFreqs.addAll(d.categoryFreqs);
		}
	}
	
	/**
	 * Returns number of category/freq pairs
	 * @return Number of category/freq pairs
	 */
	public int getNumberOfCategories()
	{
		return categoryFreqs.size();
	}

	/*
	 * An iterator for stepping across the category/freq pairs.
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<CategoryFreq> iterator()
	{
		// Because of the unmodifiable wrapper, calling remove on this iterator throws
		// UnsupportedOperationException, so callers cannot shrink the list while iterating.
		return Collections.unmodifiableCollection(categoryFreqs).iterator();
	}

	// --------------------------------------------------------------------------------------------------
	// I/O methods   
	// --------------------------------------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatWriter#write(java.lang.Object)
	 */
	@Override
	public void write(XMLStreamWriter xmlwriter)
	{
		try
		{
			xmlwriter.writeStartElement("DiscreteStatistics");
			
			// If the list field has been set to null, the loop is skipped and an empty element is
			// written instead of a NullPointerException being thrown.
			for(int i=0; (null != categoryFreqs) && (i<categoryFreqs.size()); i++)
			{
				categoryFreqs.get(i).write(xmlwriter);
			}

			xmlwriter.writeEndElement();
			
		}
		catch(Exception ex)
		{
			// Just wrap and throw the exceptions
			throw new DataModelException(new LocMsg(Messages.AEQJL0002E, "DiscreteStatistics"), ex); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.qualara.utilities.format.FormatReader#read(java.lang.Object)
	 */
	@Override
	public void read(XMLStreamReader reader)
	{
		// If the reader is not on a start element named DiscreteStatistics (the match ignores
		// case), the method does nothing and the current entries are kept.
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("DiscreteStatistics"))
		{
			try
			{
				DiscreteStatistics _discreteStatistics = XmlUtils.extractElement(reader, "DiscreteStatistics", new XmlUtils.ElementBuilder<DiscreteStatistics>()
				{
					@Override
					public DiscreteStatistics build(final XMLStreamReader xmlReader) throws XMLStreamException
					{
						// Each matching child element gets a new CategoryFreq, and that object
						// parses its own attributes from the reader.
						final List<CategoryFreq> _categoryFreqs = XmlUtils.extractElements(xmlReader, "DiscreteStatistics", "Category", new XmlUtils.ElementBuilder<CategoryFreq>()
						{
							@Override
							public CategoryFreq build(final XMLStreamReader xmlReader) throws XMLStreamException
							{
								CategoryFreq _freq = new CategoryFreq();
								_freq.read(xmlReader);
								return _freq;
							}
						});
						
						return new DiscreteStatistics()
							{
								{
									// This instance initializer replaces the default empty list
									// with the parsed one.
									categoryFreqs = _categoryFreqs;
								}
							};
					}
				});
				
				// Set the elements in our DiscreteStatistics from the created intermediate one.
				this.categoryFreqs = _discreteStatistics.categoryFreqs;
			}
			catch(Exception ex)
			{
				// Just wrap and throw the exceptions
				throw new DataModelException(new LocMsg(Messages.AEQJL0003E, "DiscreteStatistics"), ex); //$NON-NLS-1$
			}
		}
	}

	// --------------------------------------------------------------------------------------------------
	// Helper methods   
	// --------------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "DiscreteStatistics [categoryFreqs=" + categoryFreqs + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// This hash depends only on List.hashCode, which matches equals below, since both follow
		// the entries in order.
		result = prime * result
				+ ((categoryFreqs == null) ? 0 : categoryFreqs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof DiscreteStatistics))
		{
			return false;
		}
		DiscreteStatistics other = (DiscreteStatistics) obj;
		// Lists compare entry by entry in order, so the same entries in a different order make the
		// two objects unequal.
		if (categoryFreqs == null)
		{
			if (other.categoryFreqs != null)
			{
				return false;
			}
		}
		else if (!categoryFreqs.equals(other.categoryFreqs))
		{
			return false;
		}
		return true;
	}

	/**
	 * Helper to support building a DiscreteStatistics
	 */
	public static class Builder
	{
		protected DiscreteStatistics f = new DiscreteStatistics();
		
		public Builder()
		{
		}

		public Builder setCategoryFreqs(List<CategoryFreq> categoryFreqs)
		{
			// The caller's list object is stored as it is, so a later addCategoryFreq call appends
			// to the caller's list as well.
			f.categoryFreqs = categoryFreqs;
			return this;
		}
		
		public Builder addCategoryFreq(CategoryFreq c)
		{
			f.categoryFreqs.add(c);
			return this;
		}
		
		public DiscreteStatistics build()
		{
			// Each build copies the entries into a new list, so entries added to this Builder
			// afterwards do not change instances it has already built.
			return new DiscreteStatistics(f);
		}
	}
	
}
