/*
 * Plan for the stemdp count job: one map stream runs count_mapper and the reduce stream runs
 * count_reducer, both with the raw parameters, over the given sources, with the layout data stream
 * as the large set. The shared data given to the constructor is treated as a RangeTimeFieldResult;
 * it is serialized for the mappers, and its geo key count sets the reducer hint. That hint is
 * capped by max.reduce.parallel.tasks, which setProperties must supply before getNumReducersHint
 * is called, since otherwise the cap stays 1.
 */
package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

public class CountMultiSourcePlan implements NonEquiJoinPlan, JobDimension, IterationDataPointer, MapperSharedData, JobAware {


	protected Properties properties;
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;
	private Parameters rawParameters = null;
	private StemdpParamParser paramParser = null;
	private IterationDataPointer.Source[] sources;
	protected ACSerializable mapSharedData = null;

	// in order to adjust the reducer number to a proper number
	private int geoSize = 1;

	/**
	 * A non-null sharedData must be a RangeTimeFieldResult or the cast throws. geoSize never drops
	 * below 1, e.g. an empty geo key set keeps it at 1.
	 */
	public CountMultiSourcePlan(Parameters parameters, IterationDataPointer.Source[] sources, ACSerializable sharedData)
	{
		rawParameters = parameters;

		paramParser = new StemdpParamParser(parameters);
		this.sources = sources;
		mapSharedData = sharedData;
		if (mapSharedData != null) {
			RangeTimeFieldResult rangeResult = (RangeTimeFieldResult)mapSharedData;
			int size = rangeResult.getGeoKeySet().size();
			if (size > geoSize) {
				geoSize = size;
			}
		}		
	}

	@Override
	public String getLargeSet() {
		return paramParser.getLayoutDataStreamName();
	}

	@Override
	public Map<String, Collection<String>> getOutputFields() {
		return new HashMap<>();
	}

	@Override
	public Collection<ExecutionStream> getMapStreams() {
		return Collections.singletonList(new ExecutionStream("stemdp", new Components(new StreamComponent() {
			{
				id = "0";
				componentId = "count_mapper";
				moduleId = "stemdp";
				parameters = rawParameters;
			}
		}), new DataConnections().connect("0", "application"),null));
	}

	@Override
	public ExecutionStream getReduceStream() {
		return new ExecutionStream("stemdp", new Components(new StreamComponent() {
			{
				id = "0";
				componentId = "count_reducer";
				moduleId = "stemdp";
				parameters = rawParameters;
			}
		}), new DataConnections().connect("0", "application"),null);
	}

	@Override
	public Collection<String> getShareData() {
		return new LinkedList<String>();
	}

	@Override
	public Integer getNumMappersHint() {		
		return null;
	}

	/**
	 * Returns the smaller of geoSize and the reduce cap, e.g. 12 keys with cap 8 gives 8, and 3
	 * keys give 3.
	 */
	@Override
	public Integer getNumReducersHint() {
		if (geoSize>maxReduceCapacity) {
			return maxReduceCapacity;
		}
		return geoSize;
	}

	@Override
	public Source[] readDataFromInputs() {		
		return sources;
	}

	/**
	 * Returns null when no shared data was given, because generateSharedData returns null for null
	 * input.
	 */
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "stemdp";
			}

			@Override
			public String getComponentId() {
				return "count_mapper";
			}
		};
		
	}

	/**
	 * Serializes the object into memory through writeObject and pairs the bytes, wrapped in an
	 * input stream, with the name. An IOException becomes an ACException with SERIALIZATION_ERROR.
	 */
	public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) 
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutput dataOutput = new DataOutputStream(outStream);
		try {
			if(data==null){
				return null;
			}
			data.writeObject(dataOutput);
		} catch(IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		ByteArrayInputStream inStream = new ByteArrayInputStream(
				outStream.toByteArray());
		return new Tuple2(name, inStream);
	}

	/**
	 * A null properties object or a missing key leaves the matching capacity at its default of 1.
	 */
	@Override
	public void setProperties(Properties props) {
		properties = props;
		if (properties != null) {
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", properties);
			if (value != null) {
				maxMapCapacity = value;
			}

			value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
			if (value != null) {
				maxReduceCapacity = value;
			}
		}
	}

}
