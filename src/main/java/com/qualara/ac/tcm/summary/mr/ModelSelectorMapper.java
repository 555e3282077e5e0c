/*
 * Ranks the models named by a list of container entries by a fit statistic and keeps the best few
 * for one map task. selectModels opens the container and reads each entry's statistic from the
 * first Model element of its XML. It then sorts the results and keeps as many as SummaryUtils
 * works out. The kept ids and values leave through getSelectModel or getSelectRes, so selectModels
 * must run first, since both read the lists it fills.
 */
package com.qualara.ac.tcm.summary.mr;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.summary.base.SummaryUtils;
import com.qualara.ac.tcm.summary.output.SelectRes;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Selects the best target models of a list of model container entries by their fit statistic:
 * R squared (larger is better) or the root mean squared error (smaller is better).
 */
public class ModelSelectorMapper {

	private SummarySetting setting;
	private ReadableContainer container;
	private TargetPredictorGraph graph;
	private List<String> entryList;
	/**
	 * Runs parallel to values: entry i of each list belongs to the same model, in ranked order.
	 */
	private List<String> selected = new ArrayList<String>();
	private List<Double> values = new ArrayList<Double>();

	public ModelSelectorMapper(SummarySetting setting, ReadableContainer container, TargetPredictorGraph graph,
			List<String> entryList) {
		this.setting = setting;
		this.container = container;
		this.graph = graph;
		this.entryList = entryList;
	}

	public void selectModels() {
		boolean rSquare = "RSQUARE".equals(setting.getFitStatType());
		Map<String, Double> stats = new LinkedHashMap<String, Double>();
		container.open();
		try {
			for (String entry : entryList) {
				// The container stays open for the whole loop and is closed in the finally block,
				// even when an entry fails to read.
				double value = readFitStat(container.getEntry(entry), rSquare);
				if (!Double.isNaN(value)) {
					// Models without the statistic are left out of the ranking; the rest are keyed
					// by entry name without its .xml ending.
					stats.put(entry.endsWith(".xml") ? entry.substring(0, entry.length() - 4) : entry, value);
				}
			}
		} finally {
			IOUtils.close(container);
		}
		// The count depends on the number of all targets as well as on the number of models ranked
		// here.
		int topN = SummaryUtils.getNumberOfTopN(setting, graph.getAllTargetSeries().size(), stats.size());
		Map<String, Double> sorted = SummaryUtils.sortMapByValue(stats, !rSquare);
		// A null sort result leaves nothing selected.
		if (sorted == null) {
			return;
		}
		for (Map.Entry<String, Double> e : sorted.entrySet()) {
			if (selected.size() >= topN) {
				break;
			}
			selected.add(e.getKey());
			values.add(e.getValue());
		}
	}

	public void getSelectModel(List<String> modelList, List<Double> statsList) {
		modelList.addAll(selected);
		statsList.addAll(values);
	}

	public SelectRes getSelectRes() {
		return new SelectRes(selected, values);
	}

	/**
	 * @return the fit statistic of the model of a TCMXML entry, NaN when it has none
	 */
	private static double readFitStat(ContainerReadEntry entry, boolean rSquare) {
		if (entry == null) {
			throw new ACException(Messages.INVALID_TCM_XML);
		}
		InputStream is = entry.getData();
		try {
			XMLStreamReader r = XmlUtils.newInputFactory().createXMLStreamReader(is);
			while (r.hasNext()) {
				if (r.next() == XMLStreamConstants.START_ELEMENT && "Model".equals(r.getLocalName())) {
					// Only the first Model element is read. R squared is taken as written, and the
					// mean squared error is turned into its root, so an mse of 4 gives 2.0.
					String v = r.getAttributeValue(null, rSquare ? "rSquared" : "mse");
					// A missing attribute gives NaN, which stays NaN through the square root, and
					// selectModels then drops the model.
					double d = v == null ? Double.NaN : Double.parseDouble(v);
					return rSquare ? d : Math.sqrt(d);
				}
			}
			return Double.NaN;
		} catch (XMLStreamException e) {
			throw new ACException(e, Messages.XML_PARSE_ERROR);
		} finally {
			IOUtils.close(is);
		}
	}
}
