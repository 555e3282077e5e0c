/*
 * Drives a three-step loop in which getExecutionPlan and postAnalyze must alternate.
 * getExecutionPlan tags the parameters with the job held in mrJob and returns its plan.
 * postAnalyze reads that job's results and moves mrJob on. The points gathered after PREPARE fix
 * the location ids used later. The shared data built after INITCOMPUTE feeds the estimation plan.
 * The state goes from Loaded to Initialized in init, to Finished once the estimation output is
 * written, or to Failed on any exception.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.estimation.EstimationPlan;
import com.qualara.ac.stc.estimation.EstimationResult;
import com.qualara.ac.stc.estimation.EstimationResultRecord;
import com.qualara.ac.stc.estimation.EstimationSharedData;
import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.ac.stc.estimation.STCRandomClusterGenerator;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.ac.stc.utils.STCUtility;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs the spatial temporal cluster engine as three jobs: PREPARE gathers the locations of the
 * data, INITCOMPUTE the cross products of each location's records, and ESTIMATION estimates the
 * cluster model of each theta in parallel. Each location's neighbors are its nearest locations,
 * and its first memberships a cluster drawn at random. The output is the container of the
 * models, one JSON entry a theta, and a summary container (entry STCSummary.json) naming the
 * theta of the largest log-likelihood.
 */
public class STCIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer,
		ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(STCIterativeExecutionDirector.class);

	/**
	 * init sets Initialized or Failed, and postAnalyze sets Finished or Failed; finished reports
	 * Finished only.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private DirectorContext context;
	private DataModel dataModel;
	private MutableParameters parameters;
	private STCSettings settings;
	/**
	 * The job whose plan getExecutionPlan builds next; only postAnalyze advances it, PREPARE to
	 * INITCOMPUTE to ESTIMATION.
	 */
	private MapReduceJob mrJob = MapReduceJob.PREPARE;
	/**
	 * Filled once after PREPARE; a point's index in this list is its id in the estimation's
	 * locations and shared data.
	 */
	private List<STPoint> points = new ArrayList<STPoint>();
	/**
	 * Stays null until the INITCOMPUTE results are processed, so the ESTIMATION plan needs that
	 * step done first.
	 */
	private EstimationSharedData sharedData = null;
	/**
	 * writeOutput fills this with the model containers first and then the summary container, and
	 * getContainerChannel hands it on.
	 */
	private final List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("stc", "stc", "iterative director of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parametersInput, DirectorContext contextInput) {
		context = contextInput;
		// Kept mutable because getExecutionPlan sets jobType on this object before every plan.
		parameters = new MutableParameters(parametersInput);
		try {
			settings = new STCSettings();
			settings.parseAndValidation(parameters, VarListHelper.createVarList(dataModel, parameters), dataModel);
			state = ACConstants.State.Initialized;
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// jobType is set before either plan is built, so the plan carries the name of the current
		// job.
		parameters.setParameter(Parameter.makeStringParam("jobType", mrJob.toString()));
		if (mrJob == MapReduceJob.ESTIMATION) {
			// Only the estimation plan uses the shared data and the settings' theta list.
			return new EstimationPlan(parameters, sharedData, settings.getThetaList());
		}
		// PREPARE and INITCOMPUTE use the same mapper/reducer plan and differ only in the jobType
		// they carry.
		return new JobPlan(new Parameters(parameters));
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		// Results after a failed init, or after the run has finished, are not read, and null is
		// returned.
		if (state != ACConstants.State.Initialized) {
			return null;
		}
		try {
			switch (mrJob) {
			case PREPARE:
				EstimationSharedData located = read(results);
				// Ids are taken from 0 up to the size of the merged location map, so this relies
				// on the merged ids running without gaps from 0.
				for (int id = 0; id < located.getLocationInfo().size(); id++) {
					points.add(located.getLocations().getLocation(id));
				}
				// A merged result with no locations ends the run with a no-record error.
				if (points.isEmpty()) {
					throw new ACException(ACMessages.RECORD_NO_RECORD);
				}
				mrJob = MapReduceJob.INITCOMPUTE;
				break;
			case INITCOMPUTE:
				sharedData = initialSharedData(read(results));
				mrJob = MapReduceJob.ESTIMATION;
				break;
			// ESTIMATION is the last job, and writing its output ends the loop.
			default:
				writeOutput(results);
				state = ACConstants.State.Finished;
				break;
			}
			return results;
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/** @return the merged locations of the reducers' results */
	private static EstimationSharedData read(DirectorExecutionResults results) {
		// Starts from null and folds each deserialized DATA record into the accumulator with
		// STCUtility.merge; non-DATA results are skipped.
		EstimationSharedData merged = null;
		for (DirectorExecutionResults.Result r : results) {
			if (r.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
				continue;
			}
			RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
					r.asRecordChannel().getRecordIterator());
			while (it.hasNext()) {
				merged = STCUtility.merge(merged, ACSerializationUtils.readObject(EstimationSharedData.class, it.next()));
			}
		}
		// No DATA record at all is a channel error rather than an empty result.
		if (merged == null) {
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		}
		return merged;
	}

	/**
	 * @return the shared data of the estimation: the locations of PREPARE with their cross
	 *         products, their nearest neighbors, and first memberships drawn at random
	 */
	private EstimationSharedData initialSharedData(EstimationSharedData computed) {
		// Locations are rebuilt from the PREPARE points, so ids here are indices into points, not
		// the ids of the INITCOMPUTE result.
		STLocations locations = STCUtility.createLocations(points);
		EstimationSharedData result = new EstimationSharedData(locations);
		// A single generator, built from the settings' cluster number and random seed, draws the
		// first memberships in id order.
		STCRandomClusterGenerator random = new STCRandomClusterGenerator(settings.getClusterNumber(),
				settings.getRandomSeed());
		Map<Integer, STCLocationStatistics> stats = computed.getLocationInfo();
		for (int id = 0; id < points.size(); id++) {
			STPoint p = points.get(id);
			STCLocationStatistics s = null;
			// The INITCOMPUTE statistics of point p are found by a linear scan that compares
			// coordinates with POINT_ORDER, so n locations take up to n squared comparisons.
			for (Map.Entry<Integer, STCLocationStatistics> e : stats.entrySet()) {
				if (STCUtility.POINT_ORDER.compare(computed.getLocations().getLocation(e.getKey()), p) == 0) {
					s = e.getValue();
					break;
				}
			}
			// Every PREPARE location must have come back from INITCOMPUTE; a missing one is an
			// internal error.
			if (s == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			s.setzJ(random.nextPoint());
			// Each neighbor is registered by its id, with null as the second argument.
			for (int n : nearest(id, settings.getNeighborNumber())) {
				s.addNeighborsInfo(n, null);
			}
			result.addInfo(id, s);
		}
		return result;
	}

	/** @return the ids of the k locations nearest to location id, the smaller id first on a tie */
	private List<Integer> nearest(final int id, int k) {
		// All other ids are sorted by squared distance, so each call costs O(n log n). For
		// example, with points (0,0), (1,0), (0,1) and (2,0), id 0 and k 2, the distances are 1, 1
		// and 4, so the result is 1 then 2, the tie going to the smaller id.
		List<Integer> others = new ArrayList<Integer>();
		for (int i = 0; i < points.size(); i++) {
			if (i != id) {
				others.add(i);
			}
		}
		final STPoint p = points.get(id);
		others.sort((a, b) -> {
			int c = Double.compare(distance2(p, points.get(a)), distance2(p, points.get(b)));
			return c != 0 ? c : Integer.compare(a, b);
		});
		// A k above the number of other locations returns all of them; the result is a view of the
		// sorted list.
		return others.subList(0, Math.min(k, others.size()));
	}

	/**
	 * The squared Euclidean distance over the first two coordinates ranks locations the same as
	 * the true distance, without a square root.
	 */
	private static double distance2(STPoint a, STPoint b) {
		double dx = a.getCoordinate(0) - b.getCoordinate(0);
		double dy = a.getCoordinate(1) - b.getCoordinate(1);
		return dx * dx + dy * dy;
	}

	/**
	 * Keeps the model containers of the estimation, and writes the summary of the models of all
	 * thetas with the best one.
	 */
	private void writeOutput(DirectorExecutionResults results) throws IOException {
		List<EstimationResultRecord> models = new ArrayList<EstimationResultRecord>();
		for (DirectorExecutionResults.Result r : results) {
			// Container results are the per-theta model containers and are passed on unread; every
			// other result is read as serialized EstimationResult records.
			if (r.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
				ContainerIterator it = r.asContainerChannel().getContainerIterator();
				while (it.hasNext()) {
					outputContainers.add(it.next());
				}
			} else {
				RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
						r.asRecordChannel().getRecordIterator());
				while (it.hasNext()) {
					models.addAll(ACSerializationUtils.readObject(EstimationResult.class, it.next()).getRecords());
				}
			}
		}
		// List.sort is stable, so models with equal thetas keep their arrival order.
		models.sort((a, b) -> Double.compare(a.getTheta(), b.getTheta()));
		EstimationResultRecord best = null;
		for (EstimationResultRecord m : models) {
			// A strict greater-than keeps the first of equal log-likelihoods, which after the sort
			// is the smallest theta.
			if (best == null || m.getLogLikeValue() > best.getLogLikeValue()) {
				best = m;
			}
		}
		JsonWriter w = new JsonWriter(false);
		w.openObject();
		// With no model records, the summary holds only an empty models array and no best fields.
		if (best != null) {
			w.field("bestTheta", best.getTheta());
			w.field("bestModel", best.getEntryName());
		}
		w.field("models");
		w.openArray();
		for (EstimationResultRecord m : models) {
			w.openObject();
			w.field("theta", m.getTheta());
			w.field("entryName", m.getEntryName());
			w.field("logLikelihood", m.getLogLikeValue());
			w.field("clusters");
			w.openArray();
			for (int k = 0; k < m.getClusterCases().size(); k++) {
				w.openObject();
				w.field("cluster", k);
				w.field("locations", m.getClusterCases().get(k));
				STPoint sum = m.getCenterOfCluster().get(k);
				// For example, a coordinate sum of (6.0, 3.0) over 3 locations gives centerX 2.0
				// and centerY 1.0; a null sum writes no center.
				if (sum != null) {
					// the sum of the locations' coordinates weighted by their membership, by location
					w.field("centerX", sum.getCoordinate(0) / m.getClusterCases().get(k));
					w.field("centerY", sum.getCoordinate(1) / m.getClusterCases().get(k));
				}
				w.closeObject();
			}
			w.closeArray();
			w.closeObject();
		}
		w.closeArray();
		w.closeObject();
		MetaData meta = new MetaData(new Tuple2<String, String>("mime-type",
				MimeType.APPLICATION_JSON.getMimeType()));
		// The same JSON metadata marks both the container and its single entry.
		WritableContainer container = context.getContainerService().buildContainer("stcsummary", meta);
		container.open();
		OutputStream os = container.createEntry(new ContainerEntry("STCSummary.json", meta));
		// The summary text is written as UTF-8.
		os.write(w.toString().getBytes(StandardCharsets.UTF_8));
		os.close();
		container.close();
		// The summary is added last, after all the model containers.
		outputContainers.add(container.asReadableContainer());
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return AFUtils.toContainerChannel("STC_OutputContainerChannel", outputContainers);
	}

	@Override
	public boolean finished() {
		return state == ACConstants.State.Finished;
	}

	@Override
	public int getNumIterationsHint() {
		// One iteration per job, three in all.
		return MapReduceJob.values().length;
	}

	/**
	 * The plan of the PREPARE and INITCOMPUTE jobs: the engine's mapper over the records, and its
	 * reducer over the mappers' results.
	 */
	private static class JobPlan implements DataParallelPlan {
		private final Parameters parameters;

		JobPlan(Parameters parameters) {
			this.parameters = parameters;
		}

		@Override
		public ExecutionStream getMapStream() {
			// The map and reduce streams each hold one component with id 0, connected to
			// application, and built with the same parameters: stc_mapper on the map side and
			// stc_reducer on the reduce side.
			return new ExecutionStream("MAP",
					new Components(ComponentUtils.createStreamComponent("0", "stc_mapper", "stc", parameters)),
					new DataConnections().connect("0", "application"), null);
		}

		@Override
		public ExecutionStream getReduceStream() {
			return new ExecutionStream("REDUCE",
					new Components(ComponentUtils.createStreamComponent("0", "stc_reducer", "stc", parameters)),
					new DataConnections().connect("0", "application"), null);
		}
	}
}
