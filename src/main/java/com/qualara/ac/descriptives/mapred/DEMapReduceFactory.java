/*
 * Turns a job name into the matching DEJobResult subclass and builds the mapper, finalizer and
 * execution plan for it. createMapper and createFinalizer both call newResult, so an unknown name
 * fails with the same ACException in each. Each plan copies the run's parameters, adds mrJob to
 * them, and carries the optional map shared data. A plan declares a single map component over the
 * application data and no reduce stream.
 */
package com.qualara.ac.descriptives.mapred;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.basicdatasummary.BasicDataSummaryRedResult;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Creates the mappers, finalizers and plans of the descriptives jobs: "multiKeyBasicDataSum"
 * (record and value counts, element counts of list fields), "multiKeyDataSum" (counts and the
 * categories of the categorical fields) and "multiKeyDataDes" (all statistics). A plan runs the
 * map component descriptives:descriptives_mapper over the data, without reducers; the director's
 * finalizer merges the maps' results.
 */
public class DEMapReduceFactory {

	/**
	 * The channel name under which the map shared data is packaged for the mapper component.
	 */
	public static final String MAP_SHARED_DATA_CHANNEL = "mapSharedDataChannel";

	public Mapper createMapper(String mrJob) {
		return new DEMapper(newResult(mrJob));
	}

	public Finalizer createFinalizer(String mrJob) {
		// A result is created here only to get its class; the finalizer builds its own instances
		// of that class from the map results.
		return new DEFinalizer(newResult(mrJob).getClass());
	}

	private static DEJobResult newResult(String mrJob) {
		if ("multiKeyBasicDataSum".equals(mrJob)) {
			return new BasicDataSummaryRedResult();
		} else if ("multiKeyDataSum".equals(mrJob)) {
			return new DataSummaryRedResult();
		} else if ("multiKeyDataDes".equals(mrJob)) {
			return new DataDescriptiveRedResult();
		}
		// Any name other than the three job names ends here, including null, because the checks
		// call equals on the literal.
		throw new ACException(Messages.INVALID_PARAMETER, "mrJob", mrJob);
	}

	/**
	 * A plan of a job that needs no reduce shared data.
	 */
	public ExecutionPlan createExecutionPlan(String mrJob, MutableParameters parameters,
			ACSerializable mapSharedData, VarList varList, FieldSettings fieldSettings) {
		// Only the job name, parameters and map shared data reach the plan.
		return new DEPlan(mrJob, parameters, mapSharedData);
	}

	/**
	 * A plan of a job whose maps get the data summary as shared data.
	 */
	public ExecutionPlan createExecutionPlan(String mrJob, MutableParameters parameters,
			DataSummaryRedResult mapSharedData, DataSummaryRedResult redSharedData,
			FieldSettings fieldSettings, StatCalcSettings statCalcSettings) {
		// The data summary given as map shared data is what lets DEMapper replace its variables
		// with the summary's, so that all maps number the categories alike.
		return new DEPlan(mrJob, parameters, mapSharedData);
	}

	private static class DEPlan implements DataParallelPlan, MapperSharedData {

		private final Parameters parameters;
		private final ACSerializable mapSharedData;

		DEPlan(String mrJob, Parameters params, ACSerializable mapSharedData) {
			// The parameters are wrapped in a new MutableParameters before mrJob is set, and mrJob
			// tells the map component which result to build.
			this.parameters = new MutableParameters(params);
			this.parameters.setParameter(Parameter.makeStringParam("mrJob", mrJob));
			this.mapSharedData = mapSharedData;
		}

		@Override
		public ExecutionStream getMapStream() {
			return new ExecutionStream("MAP", new Components(new StreamComponent() {
				{
					id = "0";
					componentId = "descriptives_mapper";
					moduleId = "descriptives";
					// Inside the anonymous StreamComponent, a plain parameters would refer to the
					// component's own field, so the plan's copy has to be named through
					// DEPlan.this.
					parameters = DEPlan.this.parameters;
				}
			}), new DataConnections().connect("0", "application"), null);
		}

		@Override
		public ExecutionStream getReduceStream() {
			return null;
		}

		@Override
		public Tuple2<String, InputStream> getMapperSharedData() {
			// Without shared data no channel is produced; otherwise the result is serialized under
			// MAP_SHARED_DATA_CHANNEL.
			return mapSharedData == null ? null
					: ACMapReduceUtils.generateSharedData(MAP_SHARED_DATA_CHANNEL, mapSharedData);
		}

		@Override
		public ComponentId getMapperTargetComponent() {
			// Names the same module and component as the map stream, so the shared data goes to
			// the descriptives mapper.
			return new ComponentId() {
				@Override
				public String getModuleId() {
					return "descriptives";
				}

				@Override
				public String getComponentId() {
					return "descriptives_mapper";
				}
			};
		}
	}
}
