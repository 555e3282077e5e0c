/*
 * Builds the entries of a TCM model container from a ModelManager's models and the settings.
 * exportTCMXMLGraph first turns each model's target and predictor ids into a graph written as
 * JSON, then walks the graph's series and writes one TCMXML entry for each. The Model element is
 * added only when the manager holds a model under that series' id. writeModel lays out the
 * coefficients in the order the model stores them, which is the order TargetModel.read rebuilds
 * them in. Each entry's stream is closed once its writing ends, even on failure.
 */
package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ModelManager;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the entries of a TCM model container:
 * <ul>
 * <li>TCMGraph.json: the series and the predictors of each target ({@link TargetPredictorGraph});</li>
 * <li>"&lt;series id&gt;.xml" for each series of the graph (TCMXML): the series' names and, for a
 * target, its model: the maximum lag, the intercept, the coefficient of each lag of each
 * predictor, the fit statistics and, when asked for, the covariance matrix of the coefficients
 * (intercept first, then the lags of each predictor in order);</li>
 * <li>StatXML.xml: the data model, the parameters, the field names and the lag;</li>
 * <li>TSDPOutput.json: the time series data preparation output, as it came in.</li>
 * </ul>
 */
public class ExporterHelper {

	/**
	 * Fixed entry names; each series entry is instead named after its series id.
	 */
	public static final String GRAPH_ENTRY = "TCMGraph.json";
	public static final String STATXML_ENTRY = "StatXML.xml";

	/**
	 * A series with no model in the manager under its id, such as one that is only a predictor,
	 * gets a TCMXML entry holding just its names.
	 */
	public static void exportTCMXMLGraph(WritableContainer container, MetaData metaData, Settings setting,
			VarList varList, ApplicationInfo appInfo, ModelManager modelManager) {
		TargetPredictorGraph graph = new TargetPredictorGraph();
		for (ModelManager.TargetModel model : modelManager.getModels().values()) {
			List<String> predictors = new ArrayList<String>();
			for (FieldID p : model.getPredictors()) {
				predictors.add(p.toString());
			}
			graph.addTarget(model.getTarget().toString(), predictors);
		}
		write(container, GRAPH_ENTRY, MimeType.APPLICATION_JSON, graph.toJSON().getBytes(StandardCharsets.UTF_8));

		Map<FieldID, List<String>> names = modelManager.getNames();
		for (String id : graph.getAllSeries()) {
			FieldID fid = new FieldID(id);
			// The stream is closed here because closing the XMLStreamWriter in writeSeriesXML does
			// not close the stream beneath it under StAX.
			OutputStream os = container.createEntry(new ContainerEntry(id + ".xml",
					Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_PMML_XML)));
			try {
				writeSeriesXML(os, id, graph.isTarget(id), names.get(fid), modelManager.getModels().get(fid),
						setting.isExportCovarianceMatrix());
			} finally {
				IOUtils.close(os);
			}
		}
	}

	/**
	 * Writes the TCMXML of a series: its names and, for a target, its model.
	 */
	public static void writeSeriesXML(OutputStream os, String id, boolean isTarget, List<String> parts,
			ModelManager.TargetModel model, boolean exportCovariance) {
		// TargetModel.read takes the target id from the last Series element seen, so Series must
		// come before Model.
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("TCMXML");
			w.writeAttribute("version", "1.0");
			w.writeStartElement("Series");
			w.writeAttribute("id", id);
			w.writeAttribute("target", String.valueOf(isTarget));
			// parts is null when the manager has no names for the id; a null name inside the list
			// is written as the text null by String.valueOf.
			for (int i = 0; parts != null && i < parts.size(); i++) {
				w.writeStartElement("Name");
				w.writeCharacters(String.valueOf(parts.get(i)));
				w.writeEndElement();
			}
			w.writeEndElement();
			if (model != null) {
				writeModel(w, model, exportCovariance);
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new ACException(e, Messages.XML_EXPORT_ERROR);
		}
	}

	/**
	 * TargetModel.read rebuilds a model from maxLag, mse, df and the values of Intercept and every
	 * Coefficient in document order. It recovers the row count as df plus the number of
	 * coefficients and the rss as mse times df.
	 */
	private static void writeModel(XMLStreamWriter w, ModelManager.TargetModel model, boolean exportCovariance)
			throws XMLStreamException {
		double[] b = model.getCoefficients();
		int lag = model.getLag();
		w.writeStartElement("Model");
		w.writeAttribute("maxLag", String.valueOf(lag));
		w.writeAttribute("numberOfRows", String.valueOf(model.getNumberOfRows()));
		w.writeAttribute("df", String.valueOf(model.getDf()));
		w.writeAttribute("rss", String.valueOf(model.getRSS()));
		// getMSE is NaN with no degrees of freedom and getRSquared is NaN with a zero total sum of
		// squares; the text NaN parses back through Double.parseDouble.
		w.writeAttribute("mse", String.valueOf(model.getMSE()));
		w.writeAttribute("rSquared", String.valueOf(model.getRSquared()));
		w.writeEmptyElement("Intercept");
		w.writeAttribute("value", String.valueOf(b[0]));
		List<FieldID> predictors = model.getPredictors();
		for (int j = 0; j < predictors.size(); j++) {
			w.writeStartElement("Predictor");
			w.writeAttribute("id", predictors.get(j).toString());
			for (int l = 1; l <= lag; l++) {
				w.writeEmptyElement("Coefficient");
				w.writeAttribute("lag", String.valueOf(l));
				// The index skips the intercept, then j whole blocks of lag coefficients: with lag
				// 2, predictor j=1 at lag 2 is b[1 + 2 + 1] = b[4], after b0, the two lags of
				// predictor 0 and lag 1 of predictor 1.
				w.writeAttribute("value", String.valueOf(b[1 + j * lag + l - 1]));
			}
			w.writeEndElement();
		}
		if (exportCovariance) {
			w.writeStartElement("Covariance");
			// size is the coefficient count k; the k*k values follow row by row, separated by
			// single spaces, with no separator before the first.
			w.writeAttribute("size", String.valueOf(b.length));
			StringBuilder sb = new StringBuilder();
			for (double v : model.getCovariance()) {
				sb.append(sb.length() == 0 ? "" : " ").append(v);
			}
			w.writeCharacters(sb.toString());
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	public static void exportStatXML(WritableContainer container, VarList varList, DataModel dataModel,
			Parameters parameters, Settings setting) {
		DataModel model = VarListHelper.createDataModel(varList);
		OutputStream os = container.createEntry(new ContainerEntry(STATXML_ENTRY,
				Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_PMML_XML)));
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("StatXML");
			w.writeAttribute("version", "1.0");
			w.writeStartElement("TimeSeries");
			w.writeAttribute("maxLag", String.valueOf(setting.getMaxLag()));
			w.writeAttribute("numberOfTimePoints", String.valueOf(setting.getNumberOfTimePoints()));
			// Field names are looked up by the settings' indexes into varList, so those indexes
			// must be valid there.
			w.writeAttribute("valuesField", varList.getVar(setting.getValuesFieldIndex()).getName());
			w.writeAttribute("metricField", varList.getVar(setting.getMetricFieldIndex()).getName());
			for (Integer index : setting.getDimFieldIndexList()) {
				w.writeEmptyElement("DimField");
				w.writeAttribute("name", varList.getVar(index).getName());
			}
			w.writeEndElement();
			// The parameters write into the same writer, so their elements sit between TimeSeries
			// and DataModelXML.
			parameters.write(w);
			w.writeStartElement("DataModelXML");
			// writeCharacters escapes the data model's XML, so it is stored as text inside
			// DataModelXML, not as nested elements.
			w.writeCharacters(model.toXmlString());
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new ACException(e, Messages.XML_EXPORT_ERROR);
		} finally {
			IOUtils.close(os);
		}
	}

	public static void exportTSDPJson(WritableContainer container, InputStream tsdpOutput) {
		// The preparation output is copied unchanged, so without it the input container counts as
		// invalid.
		if (tsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		write(container, InputContainerParser.TSDP_OUTPUT_ENTRY, MimeType.APPLICATION_JSON,
				IOUtils.toRawBytes(tsdpOutput, true));
	}

	/**
	 * Writes the whole byte array as one entry; an IOException becomes an ACException, and the
	 * stream is closed either way.
	 */
	private static void write(WritableContainer container, String name, MimeType mimeType, byte[] data) {
		OutputStream os = container.createEntry(new ContainerEntry(name, Utility.createMetaData(mimeType)));
		try {
			os.write(data);
		} catch (IOException e) {
			throw new ACException(e, Messages.XML_EXPORT_ERROR);
		} finally {
			IOUtils.close(os);
		}
	}
}
