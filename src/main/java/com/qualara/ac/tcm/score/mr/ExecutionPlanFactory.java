/*
 * Builds the execution plan for the current scoring job from the algorithm's job type, after
 * recording that type in the settings and in a boolean "re-estimate" parameter. Re-estimation gets
 * its own plan over the target model entries. Every other job hands the algorithm's forecast data,
 * tagged with the job type, to the tasks. In data-parallel mode that data goes to the reducer
 * together with the input variables. Otherwise it goes to a single mapper component, with no
 * reduce stream.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.TCMScoreAlgorithm;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;

/**
 * The plan of the scoring job that runs now: the re-estimation runs as a task-parallel plan over
 * the target entries; a forecast step, the fit and the output run the scoring mapper
 * (tcm:tcm_score_mapper) over the data, with the forecasts so far as shared data, or in the
 * data-parallel mode the data-parallel plan, whose reducer gets them with the variables of the data.
 */
public class ExecutionPlanFactory {

	public static ExecutionPlan createExecutionPlan(Parameters parameters, TCMScoreSettings settings, VarList inputVarList,
			TCMScoreAlgorithm algorithm, TargetPredictorGraph graph, ContainerChannel inputContainer) {
		// The job type is copied into both the settings and the parameters, so components reading
		// either one see the same job.
		MRJobType job = algorithm.getCurMRJobType();
		settings.setCurJobType(job);
		final MutableParameters params = new MutableParameters(parameters);
		params.setParameter(Parameter.makeBoolParam("re-estimate", job == MRJobType.RE_ESTIMATE));
		// Names of the model container entries of the targets; only the re-estimation plan below
		// uses them.
		List<String> targets = TCMScoreUtils.getEntryNameList(graph, settings, settings.getForecastSpan(), 1);
		if (job == MRJobType.RE_ESTIMATE) {
			return new ReestimateMRPlan(params, settings, targets, inputContainer);
		}
		// The algorithm's forecast data, cast to TCMScoreSharedData, is what the tasks read as
		// shared data; the job type set on it selects the work done in MapReduceFactory.score.
		final TCMScoreSharedData shared = (TCMScoreSharedData) algorithm.getForecastedData(null);
		shared.setJobType(job);
		if (settings.isDataParallelMode()) {
			// The reducer receives the input variables inside the shared data, since in this mode
			// it gets the raw series records from the mapper.
			shared.setVarList(inputVarList);
			return new TCMScoreDataParallePlan(params, inputContainer) {
				@Override
				public Tuple2<String, InputStream> getReducerSharedData() {
					return TCMScoreUtils.generateSharedData("DataParallelReduceSharedData", shared);
				}
			};
		}
		// Map-only plan: one stream component "0" runs tcm_score_mapper over the input container,
		// and getReduceStream returns null.
		return new TCMScoreDataParallePlan(params, inputContainer) {
			@Override
			public ExecutionStream getMapStream() {
				ExecutionStream.Builder builder = new ExecutionStream.Builder();
				builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "tcm_score_mapper", "tcm", params)));
				builder.setDataConnections(new DataConnections().connect("0", "application"));
				builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
					{
						mapId("0", containerChannel);
					}
				});
				return builder.build();
			}

			@Override
			public ExecutionStream getReduceStream() {
				return null;
			}

			@Override
			public Tuple2<String, InputStream> getMapperSharedData() {
				// The mapper receives the same shared data under the name "mapSharedData";
				// createMapRecordChannelOutput deserializes it from the first record of that
				// channel.
				return TCMScoreUtils.generateSharedData("mapSharedData", shared);
			}

			@Override
			public ComponentId getMapperTargetComponent() {
				return new ComponentId() {
					@Override
					public String getModuleId() {
						return "tcm";
					}

					@Override
					public String getComponentId() {
						return "tcm_score_mapper";
					}
				};
			}
		};
	}
}
