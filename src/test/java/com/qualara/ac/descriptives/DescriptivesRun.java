/*
 * Test helpers that turn a small CSV text into a data model and an in-memory record channel. They
 * run a component in a one-node stream with the descriptives map component also available, and
 * pull values out of the resulting StatXML. csv builds the model from the header unless one is
 * passed in. statContainer runs DescriptivesComponent and takes its first output container,
 * statXML parses that container's first entry, and get and num evaluate XPath against the parsed
 * document.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Test helper: CSV input with a header of name:measure (c continuous, n nominal), a run of a
 * component as node "0" of a stream through the framework's StreamExecutor, and XPath reads of
 * the StatXML it gives.
 */
public class DescriptivesRun {

	/**
	 * Each header cell is name:code. c gives a continuous field stored as REAL; o gives an ordinal
	 * field and any other code a nominal one, both stored as STRING. Every field gets the INPUT
	 * role.
	 */
	public static DataModel model(String header) {
		final String[] cols = header.split(",");
		// The fields are set in the instance initializer of an anonymous DataModel subclass.
		return new DataModel() {
			{
				Field[] f = new Field[cols.length];
				for (int i = 0; i < cols.length; i++) {
					String[] nm = cols[i].split(":");
					boolean cont = nm[1].equals("c");
					f[i] = new Field(nm[0], cont ? Measure.CONTINUOUS : nm[1].equals("o") ? Measure.ORDINAL : Measure.NOMINAL,
							cont ? Storage.REAL : Storage.STRING, Role.INPUT);
				}
				fields = new Fields(f);
			}
		};
	}

	/** @return a channel of the CSV rows after its header; an empty cell is null */
	public static RecordChannel csv(final DataModel model, String csv) {
		String[] lines = csv.split("\n");
		final String[] cols = lines[0].split(",");
		final List<Record> records = new ArrayList<Record>();
		for (int r = 1; r < lines.length; r++) {
			// String.split drops trailing empty strings, so a row such as 1,a, would lose its last
			// cell. The appended sentinel keeps every cell, and the extra one is never read
			// because getNumFields counts only the header columns.
			final String[] cells = (lines[r] + ",end").split(",");
			records.add(new Record() {
				public DataVal getField(int pos) {
					// The value type comes from the header text, not from the model passed in, so
					// values always follow the header's types.
					boolean cont = cols[pos].endsWith(":c");
					// An empty cell becomes a null of the column's type.
					if (cells[pos].isEmpty()) {
						return cont ? RealVal.makeNull() : StringVal.makeNull();
					}
					return cont ? new RealVal(Double.parseDouble(cells[pos])) : new StringVal(cells[pos]);
				}

				public int getNumFields() {
					return cols.length;
				}
			});
		}
		// Each getRecordIterator call starts a new pass over the same list, so the channel can be
		// read more than once, and progress is always reported as 0.
		return new RecordChannel() {
			public String getName() {
				return "input";
			}

			public DataModel getDataModel() {
				return model;
			}

			public RecordIterator getRecordIterator() {
				final Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Record next() {
						return it.next();
					}

					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}

	public static RecordChannel csv(String csv) {
		// Derives the model from the first line, the header.
		return csv(model(csv.split("\n")[0]), csv);
	}

	/**
	 * Runs the component as node "0" of a stream, with the descriptives map component deployed
	 * beside it for the director's plans.
	 */
	public static ComponentOutput run(final AnalyticComponent component, final Parameters params,
			RecordChannel input, ContainerChannel container) throws Exception {
		// The map component is passed so the plans the descriptives director builds can find it.
		return StreamRun.run(component, params, input, container, new DescriptivesMapComponent());
	}

	/** @return the StatXML container of a descriptives run */
	public static ReadableContainer statContainer(Parameters params, RecordChannel input) throws Exception {
		// Takes the first container of the output without checking that one exists.
		return run(new DescriptivesComponent(), params, input, null).getContainerChannel().getContainerIterator().next();
	}

	public static Document statXML(ReadableContainer container) throws Exception {
		// The container must be opened before its entries are read.
		container.open();
		// Parses the first entry returned by the container's entry set.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(container.getEntry(container.getEntriesSet().iterator().next()).getData());
	}

	public static String get(Document doc, String xpath) throws Exception {
		// The path is evaluated as a string, so attributes and count() expressions alike come back
		// as text, which num then parses.
		return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
	}

	public static double num(Document doc, String xpath) throws Exception {
		return Double.parseDouble(get(doc, xpath));
	}
}
