package com.qualara.ac.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;

/**
 * Recognizes a TCM model container among the input containers and reads its StatXML.xml,
 * TCMGraph.json and TSDPOutput.json entries; the series entries are read later from the container.
 * The time series data preparation output must give the times of the points.
 */
public class TCMXMLParser {

	private ReadableContainer pmmlContainer = null;
	private StatXMLParser statXML = null;
	private TargetPredictorGraph graph = null;
	private TSDPOutput tsdpOutput = null;

	/**
	 * @return whether the container is a TCM model container, which is then read
	 */
	public boolean parse(ReadableContainer container) {
		container.open();
		try {
			String mimeType = container.getMetaData().getAttribute("mime-type");
			if (!MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)
					|| !container.getEntriesSet().contains("StatXML.xml")) {
				return false;
			}
			InputStream is = entry(container, "StatXML.xml");
			statXML = new StatXMLParser(is);
			IOUtils.close(is);
			is = entry(container, "TCMGraph.json");
			graph = new TargetPredictorGraph();
			graph.fromJSON(is);
			IOUtils.close(is);
			is = entry(container, "TSDPOutput.json");
			tsdpOutput = new TSDPOutput(is, true);
			IOUtils.close(is);
			pmmlContainer = container;
			return true;
		} finally {
			IOUtils.close(container);
		}
	}

	private static InputStream entry(ReadableContainer container, String name) {
		ContainerReadEntry entry = container.getEntry(name);
		if (entry == null || entry.getData() == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		return entry.getData();
	}

	public ReadableContainer getPmmlContainer() {
		return pmmlContainer;
	}

	public StatXMLParser getStatXML() {
		return statXML;
	}

	public TargetPredictorGraph getGraph() {
		return graph;
	}

	public TSDPOutput getTsdpOutput() {
		return tsdpOutput;
	}
}
