package com.qualara.ac.tse.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tse.i18n.Messages;
import com.qualara.ac.tse.mr.CCFAndUnivariateResult;
import com.qualara.ac.tse.mr.FeatsPrepMRPlan;
import com.qualara.ac.tse.mr.UnivariateStatisticsPlan;
import com.qualara.ac.tse.settings.MRJobType;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the job of the time-series exploration for its director: the univariate statistics of the
 * series, by a map-only plan whose mappers write the statistics containers, or the collection of
 * the chosen series, by a map and reduce plan whose series the helper writes into the
 * SeriesCollection.json entry of the "TSE_SeriesCollection" container.
 */
public class TSEControllerHelper {

	public static final String SERIES_ENTRY = "SeriesCollection.json";

	private DirectorContext context;
	private MutableParameters parameters;
	private TSESettings settings;
	private ContainerChannel tsdpContainer;
	private MRJobType curJobType;
	private boolean finished = false;
	private final List<ReadableContainer> outContainers = new ArrayList<ReadableContainer>();
	private final CCFAndUnivariateResult univariateResult = new CCFAndUnivariateResult();

	/**
	 * Reads the settings; the layout of the series that the input container names is handed to
	 * the parameters of the plans, whose mappers read it from there.
	 */
	public void setDirectorEnv(DirectorContext context, Parameters params, DataModel dataModel, ContainerChannel tsdpContainer) {
		this.context = context;
		this.tsdpContainer = tsdpContainer;
		this.parameters = new MutableParameters(params);
		VarList varList = VarListHelper.createVarList(dataModel, params);
		JSONObject tsdpObject = tsdpContainer == null ? null : TSEUtility.createTSDPOutput(tsdpContainer);
		settings = new TSESettings();
		settings.parseAndValidateParams(parameters, varList, tsdpObject);
		List<ParamValue> dims = new ArrayList<ParamValue>();
		for (int dim : settings.getDimFieldIndexList()) {
			dims.add(new StringParamValue(varList.getVar(dim).getName()));
		}
		parameters.setParameter(new Parameter("dimFieldList", new ListParamValue(dims)));
		parameters.setParameter(new Parameter("metricField", new StringParamValue(varList.getVar(settings.getMetricFieldIndex()).getName())));
		parameters.setParameter(new Parameter("valuesField", new StringParamValue(varList.getVar(settings.getValuesFieldIndex()).getName())));
		parameters.setParameter(new Parameter("encodeSeriesID", new BoolParamValue(settings.isEncodeSeriesID())));
		curJobType = settings.getMrJob();
	}

	public ExecutionPlan getExecutionPlan() {
		if (curJobType == MRJobType.UNIVARIATE) {
			return new UnivariateStatisticsPlan(parameters, settings, tsdpContainer);
		}
		return new FeatsPrepMRPlan(parameters, settings);
	}

	public MRJobType getCurJobType() {
		return curJobType;
	}

	public void addOutContainer(ReadableContainer container) {
		outContainers.add(container);
	}

	/**
	 * Takes the results of the job: for the univariate statistics the result of each mapper, and
	 * null once they are all given; for the collection the collected series.
	 */
	public void postAnalyze(RecordChannel results) {
		if (curJobType == MRJobType.UNIVARIATE) {
			if (results != null) {
				RecordIterator it = results.getRecordIterator();
				while (it.hasNext()) {
					univariateResult.merge(ComponentUtils.readObject(CCFAndUnivariateResult.class, it.next()));
				}
				return;
			}
			warnMissing(settings.getSeriesIDList(), univariateResult.getFoundIDs());
			if (settings.isCCF()) {
				warnMissing(settings.getSeriesIDListForCCF(), univariateResult.getFoundIDs());
			}
		} else {
			collect(results);
		}
		finished = true;
	}

	private void warnMissing(List<List<String>> named, List<String> found) {
		for (List<String> id : named) {
			if (!found.contains(id.toString())) {
				TSEMessageService.getIntance().sendWarningMessage(Messages.SERIES_NOT_EXIST_IN_DATA, id.toString());
			}
		}
	}

	/**
	 * Writes the collected series, the first numOfTimeSeries in id order when no series is named.
	 */
	private void collect(RecordChannel results) {
		List<Object> series = new ArrayList<Object>();
		List<String> found = new ArrayList<String>();
		RecordIterator it = results == null ? null : results.getRecordIterator();
		while (it != null && it.hasNext()) {
			if (settings.getSeriesIDList().isEmpty() && settings.getNumOfTimeSeries() > 0
					&& series.size() >= settings.getNumOfTimeSeries()) {
				break;
			}
			Record rec = it.next();
			List<String> id = TSEUtility.getSeriesID(rec, settings);
			found.add(id.toString());
			List<Object> values = new ArrayList<Object>();
			for (double v : TSEUtility.getValues(rec, settings)) {
				values.add(MissingValue.isMissing(v) ? null : v);
			}
			JSONObject s = new JSONObject();
			s.put("seriesID", id);
			s.put("values", values);
			series.add(s);
		}
		warnMissing(settings.getSeriesIDList(), found);
		JSONObject json = new JSONObject();
		json.put("series", series);
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
		WritableContainer container = context.getContainerService().buildContainer("TSE_SeriesCollection", meta);
		container.open();
		try (OutputStream os = container.createEntry(new ContainerEntry(SERIES_ENTRY, meta))) {
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
		container.close();
		outContainers.add(container.asReadableContainer());
	}

	public boolean finished() {
		return finished;
	}

	public int getTotalMRJobs() {
		return 1;
	}

	/**
	 * @return the output containers, all of them once the job is finished
	 */
	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {
			@Override
			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = outContainers.iterator();
				return new ContainerIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public ReadableContainer next() {
						return it.next();
					}

					@Override
					public float getProgress() {
						return 1.0f;
					}
				};
			}

			@Override
			public String getName() {
				return "outputContainerChannel";
			}
		};
	}
}
