/*
 * Builds this mapper's summary statistics for the environment job. The constructor only derives
 * the field list and settings from the parameters and data model. The scan itself runs when
 * getRecordChannel calls count(), whose FactorCounts is wrapped in a GetEnvMapperResult under the
 * single key "1". count() sorts the inputs into categorical factors and continuous covariates and
 * places the target by its own type. It then feeds each record the iterator yields, with its
 * frequency weight, into FactorCounts.
 */
package com.qualara.ac.srf.mr.env;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.ac.srf.base.SRFRecordIteratorForStatics;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapper of the environment job: counts the categories of the categorical inputs and target and
 * sums up the continuous inputs and target over the valid cases of its data, weighted by the
 * frequency weight.
 */
public class GenEnvMapper implements RFMapper {

	private final SRFSettings settings;
	private final VarList varList;
	private final GetEnvSharedData sharedData;
	private final RecordChannel recordChannel;
	private float progress = 0;

	public GenEnvMapper(Parameters parameters, DataModel dataModel, GetEnvSharedData sharedData,
			RecordChannel recordChannel, ComponentContext context) {
		this.varList = VarListHelper.createVarList(dataModel, parameters);
		this.settings = new SRFSettings(parameters, varList);
		this.sharedData = sharedData;
		this.recordChannel = recordChannel;
	}

	private FactorCounts count() {
		SRFRecordIteratorForStatics it = new SRFRecordIteratorForStatics(varList, settings,
				recordChannel.getRecordIterator(), sharedData.getDataInfo());
		List<Integer> factors = new ArrayList<Integer>();
		List<Integer> categs = new ArrayList<Integer>();
		List<Integer> covars = new ArrayList<Integer>();
		for (int index : settings.getInputFieldsIndexes()) {
			Variable var = varList.getVar(index);
			if (var.isContinuous()) {
				covars.add(index);
			} else {
				factors.add(index);
				// categs stays parallel to factors: entry k is the number of categories of factor
				// k, read from the iterator's encoders before any record is read.
				categs.add(it.getInputEncoders().get(index).getNumOfCategories());
			}
		}
		int target = settings.getTargetFieldIndex();
		int nDepCategs = 0;
		int dependent = -1;
		// A continuous target becomes one more covariate and leaves dependent at -1 and nDepCategs
		// at 0; a categorical target becomes the dependent factor with its own category count.
		if (varList.getVar(target).isContinuous()) {
			covars.add(target);
		} else {
			dependent = target;
			nDepCategs = it.getInputEncoders().get(target).getNumOfCategories();
		}
		FactorCounts counts = new FactorCounts(toArray(factors), toArray(categs), dependent, nDepCategs,
				toArray(covars));
		int freq = settings.getFrequencyWeightFieldIndex();
		while (it.hasNext()) {
			double[] record = it.next();
			// A negative frequency weight index means there is no weight field, so each case
			// counts once.
			counts.update(record, freq >= 0 ? record[freq] : 1.0);
		}
		// Progress moves from 0 straight to 1 once the whole scan is done; no intermediate value
		// is reported.
		progress = 1;
		return counts;
	}

	private static int[] toArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}

	@Override
	public RecordChannel getRecordChannel() {
		GetEnvMapperResult result = new GetEnvMapperResult(settings, varList);
		// Every call runs count() again and so rescans the record channel.
		result.setFactorCounts(count());
		return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", "1", result);
	}

	@Override
	public float getProgress() {
		return progress;
	}
}
