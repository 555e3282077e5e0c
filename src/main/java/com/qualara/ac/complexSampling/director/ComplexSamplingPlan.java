/*
 * Describes a data-parallel run of the complexSampling module. The map stream is a single "mapper"
 * component and the reduce stream a single "reducer" component, and both receive the same settings
 * parameters and connect to "application". Records are sorted first by the stratum key fields, all
 * ascending and in key-field order. They are then sorted by the generated columns the mapper
 * prepends. No mapper or reducer count hint is given.
 */
package com.qualara.ac.complexSampling.director;

import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.Field;
import com.qualara.utilities.functional.Tuple2;

import java.util.LinkedHashSet;
import java.util.Set;

public class ComplexSamplingPlan implements DataParallelPlan, JobDimension,
		SortSpec {

	private ComplexSamplingSettings settings;

	public ComplexSamplingPlan(ComplexSamplingSettings settings) {
		this.settings = settings;
	}

	@Override
	public ExecutionStream getMapStream() {
		return new ExecutionStream(new Components(new StreamComponent() {
			{
				id = "0";
				componentId = "mapper";
				moduleId = "complexSampling";
				// The mapper and reducer read identical parameters, so both sides derive the same
				// settings.
				parameters = settings.getParameters();
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		return new ExecutionStream(new Components(new StreamComponent() {
			{
				id = "0";
				componentId = "reducer";
				moduleId = "complexSampling";
				parameters = settings.getParameters();
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public Integer getNumMappersHint() {
		// Returning null gives no hint, leaving the count to the framework; getNumReducersHint
		// does the same.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {
		// LinkedHashSet keeps insertion order, so the first key field listed in settings becomes
		// the most significant sort key.
		LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
		for (Field f : settings.getKeyFields().getFields())
			sortFields.add(new Tuple2<String, Direction>(f.getName(),
					Direction.ASC));
		return sortFields;
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		LinkedHashSet<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
		// __record_type__ exists only when no record count is set. The mapper gives summary
		// records type 0 and data records type 1, so ascending order places each stratum's summary
		// ahead of its data.
		if (!settings.hasRecordCount())
			sortFields.add(new Tuple2<String, Direction>(
					"__record_type__", Direction.ASC));
		// In repeatable mode, records within a group are ordered by the mapper's task key and then
		// by its per-task record counter. This gives the reducer a fixed order regardless of how
		// shuffled records arrive.
		if (settings.isRepeatable()) {
			sortFields
					.add(new Tuple2<String, Direction>(
							"__split_id__",
							Direction.ASC));
			sortFields
					.add(new Tuple2<String, Direction>(
							"__record_id__",
							Direction.ASC));
		}
		return sortFields;
	}

}
