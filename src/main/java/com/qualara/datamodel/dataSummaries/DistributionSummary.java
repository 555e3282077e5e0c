/*
 * Describes a value distribution as either a list of Cluster or a list of Category entries, with
 * two flags and optional mode and median, mapped to a DistributionSummary XML element. validate
 * requires at least one of the two lists to be non-empty and runs before writing and after
 * reading. write emits the scalar values first and then the child entries, choosing clusters when
 * there are any. read takes the scalars from start-tag attributes and collects every Cluster and
 * Category child up to the matching end tag. The copy constructor and Builder give each object its
 * own list copies.
 */
package com.qualara.datamodel.dataSummaries;

import com.qualara.datamodel.exceptions.DataModelException;
import com.qualara.datamodel.i18n.Messages;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DistributionSummary implements FormatWriter<XMLStreamWriter>,
		FormatReader<XMLStreamReader> {
	// mandatory(one of)
	protected List<Cluster> clusters = Collections.<Cluster> emptyList();

	// mandatory(one of)
	protected List<Category> categories = Collections.<Category> emptyList();

	// optional
	protected boolean discrete = false;

	// optional
	protected Double mode;

	// optional
	protected boolean maxCatsExceeded = false;

	// optional
	protected String median;

	public DistributionSummary() {
	}

	/**
	 * Only the lists are new: the Cluster and Category elements themselves, and the mode object,
	 * are shared with f.
	 */
	public DistributionSummary(DistributionSummary f) {
		if (f != null) {
			// copy into modifiable lists; the defaults are immutable
			this.clusters = new ArrayList<Cluster>(f.clusters);
			this.categories = new ArrayList<Category>(f.categories);
			this.discrete = f.discrete;
			this.mode = f.mode;
			this.maxCatsExceeded = f.maxCatsExceeded;
			this.median = f.median;
		}
	}

	/**
	 * Returns a read-only view of the live list, so later replacement of list contents inside this
	 * object shows through it.
	 */
	public Iterable<Cluster> getClusters() {
		return Collections.unmodifiableCollection(clusters);
	}

	public Iterable<Category> getCategories() {
		return Collections.unmodifiableCollection(categories);
	}

	public boolean isDiscrete() {
		return discrete;
	}

	public Double getMode() {
		return mode;
	}

	public boolean isMaxCatsExceeded() {
		return maxCatsExceeded;
	}

	public String getMedian() {
		return median;
	}

	@Override
	public void write(XMLStreamWriter xmlwriter) {
		try {
			// Validated before the start tag opens, so an invalid object fails before anything
			// is written.
			validate();
			xmlwriter.writeStartElement("DistributionSummary");
			// discrete and maxCatsExceeded are autoboxed at this call, so the values passed are
			// never null, even when false.
			XmlUtils.writeIfNotNull(xmlwriter, "discrete", discrete);
			XmlUtils.writeIfNotNull(xmlwriter, "mode", mode);
			XmlUtils.writeIfNotNull(xmlwriter, "maxCatsExceeded",
					maxCatsExceeded);
			XmlUtils.writeIfNotNull(xmlwriter, "median", median);
			// Clusters take precedence when both lists are filled. With two clusters and three
			// categories, only the two Cluster elements are written, and reading that output back
			// gives an object with no categories.
			if (clusters != null && clusters.size() > 0)
				for (Cluster cluster : clusters)
					cluster.write(xmlwriter);
			else if (categories != null)
				for (Category category : categories)
					category.write(xmlwriter);
			xmlwriter.writeEndElement();
			return;
		} catch (Exception e) {
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0002E,
					"DistributionSummary"), e);
		}

	}

	@Override
	public void read(XMLStreamReader reader) {
		if (!reader.isStartElement()
				|| !reader.getLocalName().equalsIgnoreCase(
						"DistributionSummary"))
			return;
		try {
			DistributionSummary _summary = XmlUtils.extractElement(reader,
					"DistributionSummary",
					new XmlUtils.ElementBuilder<DistributionSummary>() {

						@Override
						public DistributionSummary build(
								XMLStreamReader xmlReader)
								throws XMLStreamException {
							final String _discrete = xmlReader
									.getAttributeValue(null, "discrete");
							final String _mode = xmlReader.getAttributeValue(
									null, "mode");
							final String _maxCatsExceeded = xmlReader
									.getAttributeValue(null, "maxCatsExceeded");
							final String _median = xmlReader.getAttributeValue(
									null, "median");
							// Attributes are taken first because nextTag leaves the start tag;
							// absent ones stay null.
							xmlReader.nextTag();

							String tagName = xmlReader.getLocalName();
							List<Cluster> _clusters = new ArrayList<Cluster>();
							List<Category> _categories = new ArrayList<Category>();
							// Loops until the reader is on a DistributionSummary end tag, name
							// compared ignoring case. For an empty element the loop never runs,
							// both lists stay empty and validate later fails.
							while (!xmlReader.getLocalName().equalsIgnoreCase(
									"DistributionSummary")
									|| !(xmlReader.getEventType() == XMLStreamConstants.END_ELEMENT)) {
								tagName = xmlReader.getLocalName();
								// Cluster and Category children may interleave, and each is
								// appended in document order. Any other tag is passed over one tag
								// at a time by the nextTag below.
								if ("Cluster".equalsIgnoreCase(tagName)) {
									Cluster _cluster = new Cluster();
									_cluster.read(xmlReader);
									_clusters.add(_cluster);
								} else if ("Category"
										.equalsIgnoreCase(tagName)) {
									Category _category = new Category();
									_category.read(xmlReader);
									_categories.add(_category);
								}
								xmlReader.nextTag();
							}
							DistributionSummary ds = new DistributionSummary() {
								{
									// Boolean.parseBoolean is true only for "true" in any case, so
									// "1" or "yes" give false.
									discrete = (_discrete != null) ? Boolean
											.parseBoolean(_discrete) : false;
									mode = XmlUtils.valueOrNull(_mode,
											Double.class);
									maxCatsExceeded = (_maxCatsExceeded != null) ? Boolean
											.parseBoolean(_maxCatsExceeded)
											: false;
									median = _median;
								}
							};
							ds.clusters = _clusters;
							ds.categories = _categories;
							return ds;
						}
					});

			// Fields are replaced before validate runs. Content with neither clusters nor
			// categories therefore leaves this object holding the parsed values when the exception
			// is thrown.
			discrete = _summary.discrete;
			mode = _summary.mode;
			maxCatsExceeded = _summary.maxCatsExceeded;
			median = _summary.median;
			clusters = _summary.clusters;
			categories = _summary.categories;
			validate();

		} catch (Exception e) {
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0002E,
					"DistributionSummary"), e);
		}

	}

	/**
	 * Example: an empty clusters list with one category passes. Both lists empty or null fails
	 * with AEQJL0010E, which names both fields.
	 */
	protected void validate() {
		if ((clusters == null || clusters.size() == 0)
				&& (categories == null || categories.size() == 0))
			throw new DataModelException(new LocMsg(
					Messages.AEQJL0010E,
					"DistributionSummary", "clusters", "categories"));
	}

	@Override
	public String toString() {
		return "DistributionSummary [clusters=" + clusters + ", categories="
				+ categories + ", discrete=" + discrete + ", mode=" + mode
				+ ", maxCatsExceeded=" + maxCatsExceeded + ", median=" + median
				+ "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((categories == null) ? 0 : categories.hashCode());
		result = prime * result
				+ ((clusters == null) ? 0 : clusters.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (discrete ? 1231 : 1237);
		result = prime * result + (maxCatsExceeded ? 1231 : 1237);
		result = prime * result + ((median == null) ? 0 : median.hashCode());
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DistributionSummary))
			return false;
		DistributionSummary other = (DistributionSummary) obj;
		// List equality depends on order, so the same categories in a different order make two
		// objects unequal.
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (clusters == null) {
			if (other.clusters != null)
				return false;
		} else if (!clusters.equals(other.clusters))
			return false;
		if (discrete != other.discrete)
			return false;
		if (maxCatsExceeded != other.maxCatsExceeded)
			return false;
		if (median == null) {
			if (other.median != null)
				return false;
		} else if (!median.equals(other.median))
			return false;
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		return true;
	}

	/**
	 * Setters store the caller's list itself. build copies it through the copy constructor, so the
	 * built object is detached from the builder and from later changes to that list.
	 */
	public static class Builder {
		private DistributionSummary f = new DistributionSummary();

		public Builder() {

		}

		public Builder setClusters(List<Cluster> clusters) {
			f.clusters = clusters;
			return this;
		}

		public Builder setCategories(List<Category> categories) {
			f.categories = categories;
			return this;
		}

		public Builder setDiscrete(boolean discrete) {
			f.discrete = discrete;
			return this;
		}

		public Builder setMode(Double mode) {
			f.mode = mode;
			return this;
		}

		public Builder setMaxCatsExceeded(boolean maxCatsExceeded) {
			f.maxCatsExceeded = maxCatsExceeded;
			return this;
		}

		public Builder setMedian(String median) {
			f.median = median;
			return this;
		}

		public DistributionSummary build() {
			return new DistributionSummary(f);
		}
	}

}
