/*
 * Writes one StatXML RandomForest element describing a forest build: the target and inputs, record
 * counts from the build information and from OutputStat, the accuracy after each evaluation round,
 * and summaries of categorical and continuous fields. Sections whose data is null are left out.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.CatUniStat;
import com.qualara.ac.acxml.ContUniStats;
import com.qualara.ac.srf.base.SRFInfo;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.format.FormatWriter;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the statistics of a forest build as StatXML: the fields, the case counts, the out of bag
 * accuracy after each round of trees, and the summaries of the fields over the valid cases.
 */
public class SRFStatXMLExporter implements FormatWriter<XMLStreamWriter> {

	private final VarList varList;
	private final SRFSettings settings;
	private final OutputStat outputStats;
	/**
	 * This flag is written as is, to say whether the build finished.
	 */
	private final boolean finished;

	public SRFStatXMLExporter(VarList varList, SRFSettings settings, MutableParameters parameters, DataModel dataModel,
			OutputStat outputStats, boolean finished) {
		this.varList = varList;
		this.settings = settings;
		this.outputStats = outputStats;
		this.finished = finished;
	}

	@Override
	public void write(XMLStreamWriter w) {
		SRFInfo info = outputStats.getInfo();
		try {
			w.writeStartElement("StatXML");
			w.writeStartElement("RandomForest");
			w.writeAttribute("target", varList.getVar(settings.getTargetFieldIndex()).getName());
			// The number of trees is the size of the model list passed in.
			w.writeAttribute("numberOfTrees", String.valueOf(outputStats.getModels().size()));
			w.writeAttribute("finished", String.valueOf(finished));
			for (int index : settings.getInputFieldsIndexes()) {
				w.writeEmptyElement("Input");
				w.writeAttribute("name", varList.getVar(index).getName());
			}
			w.writeEmptyElement("RecordCounts");
			w.writeAttribute("total", String.valueOf(info.getTotalCount()));
			w.writeAttribute("totalFrequency", String.valueOf(info.getTotalFrequencyCount()));
			w.writeAttribute("dropped", String.valueOf(info.getDroppedCount()));
			w.writeAttribute("droppedFrequency", String.valueOf(info.getDroppedFreq()));
			w.writeAttribute("badWeight", String.valueOf(info.getBadWeightCount()));
			w.writeAttribute("unweightedValid", String.valueOf(outputStats.getUnweightedValidRecords()));
			w.writeAttribute("weightedValid", String.valueOf(outputStats.getWeightedValidRecords()));
			List<MEResult> evaluations = info.getMEResult();
			List<Integer> sizes = info.getModeSize();
			if (evaluations != null) {
				w.writeStartElement("Evaluation");
				for (int i = 0; i < evaluations.size(); i++) {
					w.writeEmptyElement("Accuracy");
					// The tree count is taken from the build's size list at the same position when
					// one exists; otherwise it comes from the evaluation's own tree count.
					// Example: with sizes [10, 20] and three evaluations, the third uses its own
					// count.
					w.writeAttribute("numberOfTrees", String.valueOf(sizes != null && i < sizes.size() ? sizes.get(i)
							: evaluations.get(i).getTreeCount()));
					w.writeAttribute("value", String.valueOf(evaluations.get(i).getEvaluationMeasure().getAcc()));
				}
				w.writeEndElement();
			}
			if (outputStats.getCatUniStats() != null) {
				// Each categorical field lists its values, with their raw and weighted counts and
				// percents read from parallel lists at the same index.
				for (CatUniStat cat : outputStats.getCatUniStats().getCatUniStats()) {
					w.writeStartElement("CategoricalField");
					w.writeAttribute("name", cat.getName());
					for (int i = 0; i < cat.getCatValues().size(); i++) {
						w.writeEmptyElement("Category");
						w.writeAttribute("value", String.valueOf(cat.getCatValues().get(i)));
						w.writeAttribute("count", String.valueOf(cat.getCatValueNumbers().get(i)));
						w.writeAttribute("weightedCount", String.valueOf(cat.getCatValueWeightedNumbers().get(i)));
						w.writeAttribute("percent", String.valueOf(cat.getCatValuePercents().get(i)));
					}
					w.writeEndElement();
				}
			}
			ContUniStats cont = outputStats.getContUniStats();
			// The continuous summaries are parallel lists indexed by field position, and all of
			// them are read at index i.
			if (cont != null && cont.getFieldNames() != null) {
				for (int i = 0; i < cont.getFieldNames().size(); i++) {
					w.writeEmptyElement("ContinuousField");
					w.writeAttribute("name", cont.getFieldNames().get(i));
					w.writeAttribute("min", String.valueOf(cont.getFieldMinimums().get(i)));
					w.writeAttribute("max", String.valueOf(cont.getFieldMaximums().get(i)));
					w.writeAttribute("mean", String.valueOf(cont.getFieldMeans().get(i)));
					w.writeAttribute("stdDev", String.valueOf(cont.getFieldStdDevs().get(i)));
				}
			}
			w.writeEndElement();
			w.writeEndElement();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
	}
}
