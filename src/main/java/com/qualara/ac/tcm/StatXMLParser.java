package com.qualara.ac.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the StatXML.xml entry of a TCM model container, as the model building writes it: the
 * time series layout (maximum lag, number of time points, dimension, metric and values fields),
 * the parameters of the model building and the data model of the data it was built on, whose
 * dimension and metric fields list their categories in the order of their codes.
 * <pre>
 * &lt;StatXML&gt;
 *   &lt;TimeSeries maxLag="3" numberOfTimePoints="24" valuesField="values" metricField="metric"&gt;
 *     &lt;DimField name="region"/&gt;
 *   &lt;/TimeSeries&gt;
 *   &lt;parameters&gt;...&lt;/parameters&gt;
 *   &lt;DataModelXML&gt;(the data model as XML text)&lt;/DataModelXML&gt;
 * &lt;/StatXML&gt;
 * </pre>
 * Everything is read in the constructor, so the stream may be closed afterwards.
 */
public class StatXMLParser {

	private int lag = 0;
	private int t = -1;
	private List<String> dimFields = new ArrayList<String>();
	private String metricField = null;
	private String valueField = null;
	private Parameters parameters = new Parameters();
	private DataModel dataModel = null;
	private VarList varList = null;

	public StatXMLParser(InputStream is) {
		try {
			XMLStreamReader r = XmlUtils.newInputFactory().createXMLStreamReader(is);
			while (r.hasNext()) {
				if (r.next() != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				String name = r.getLocalName();
				if ("TimeSeries".equals(name)) {
					lag = Integer.parseInt(r.getAttributeValue(null, "maxLag"));
					t = Integer.parseInt(r.getAttributeValue(null, "numberOfTimePoints"));
					metricField = r.getAttributeValue(null, "metricField");
					valueField = r.getAttributeValue(null, "valuesField");
				} else if ("DimField".equals(name)) {
					dimFields.add(r.getAttributeValue(null, "name"));
				} else if ("parameters".equals(name)) {
					parameters.read(r);
				} else if ("DataModelXML".equals(name)) {
					dataModel = new DataModel();
					dataModel.fromXMLString(r.getElementText());
				}
			}
		} catch (XMLStreamException | RuntimeException e) {
			throw new ACException(e, ACMessages.XML_PARSE_ERROR);
		}
		if (dataModel == null || metricField == null || valueField == null) {
			throw new ACException(ACMessages.XML_PARSE_ERROR);
		}
		varList = VarListHelper.createVarList(dataModel, parameters);
	}

	/** @return the maximum lag of the models */
	public int getLag() {
		return lag;
	}

	/** @return the number of time points of the data the models were built on */
	public int getT() {
		return t;
	}

	public List<String> getDimFields() {
		return dimFields;
	}

	public String getMetricField() {
		return metricField;
	}

	public String getValueField() {
		return valueField;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	/** @return the variables of the data model, whose encoders code the series */
	public VarList getVarList() {
		return varList;
	}

	/** @return the indexes of the dimension fields, then of the metric field, in the data model */
	public int[] getDimMetricFieldIndex() {
		return Utility.getDimMetricFieldIndex(varList, dimFields, metricField);
	}
}
