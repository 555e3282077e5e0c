/*
 * Describes a data-parallel job for the "predictorimportance" module, with one "pimapper"
 * component on the map side and one "pireducer" component on the reduce side. A PISharedPMML
 * object is stored through setMapperSharedData. getMapperSharedData later serializes it to bytes
 * under the key "MapperSharedData" for the mapper named by getMapperTargetComponent. Input
 * settings supply an optional mapper-count hint, and the reducer count is fixed at one.
 * setMapperSharedData must run before getMapperSharedData, because the serialization dereferences
 * the stored object.
 */
package com.qualara.ac.pi;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.pi.pmml.PISharedPMML;
import com.qualara.ac.pi.settings.PISettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class PIMRPlan implements DataParallelPlan, MapperSharedData,
		JobDimension {

	private static final Logger log = Logger.getLogger(PIMRPlan.class);
	/**
	 * Stays null until setMapperSharedData is called; getMapperSharedData needs it to be non-null.
	 */
	private PISharedPMML shardPMML = null;
	/**
	 * When this is left null, getNumMappersHint gives no hint.
	 */
	private PISettings settings = null;

	@Override
	public ExecutionStream getMapStream() {
		log.debug("[pi executionplan] getMapStream()");

		// The anonymous subclass fills the inherited fields in an instance initializer: one
		// component with local id "0", whose data connection is "application", and no container
		// connections.
		return new ExecutionStream() {
			{
				components = new Components(new StreamComponent() {
					{
						id = "0";
						componentId = "pimapper";
						moduleId = "predictorimportance";
					}
				});

				dataConnections = new DataConnections().connect(
						"0", "application");

				containerConnections = new ContainerConnections();

			}
		};
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("[pi executionplan] getReduceStream()");
	
		return new ExecutionStream() {
			{
				components = new Components(new StreamComponent() {
					{
						id = "0";
						componentId = "pireducer";
						moduleId = "predictorimportance";
					}
				});

				dataConnections = new DataConnections().connect(
						"0", "application");

				containerConnections = new ContainerConnections();
			}
		};
	}
	
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		log.debug("[pi executionplan] getMapperSharedData() Enter");
		// The whole PMML object is serialized into an in-memory buffer, so its full size is held
		// on the heap.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutput dataOutput = new DataOutputStream(outStream);
		try {
			shardPMML.writeObject(dataOutput);
		} catch (IOException e) {
			// Write failures surface as an unchecked ACException with SERIALIZATION_ERROR, keeping
			// the cause.
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		ByteArrayInputStream inputStream = new ByteArrayInputStream(
				 outStream.toByteArray());
		// The key "MapperSharedData" is the channel name that PIMapComponent.setInputData matches
		// to find this payload.
		Tuple2<String, InputStream> mapperSharedData = new Tuple2<String, InputStream>(
				"MapperSharedData", inputStream);
		log.debug("[pi] getMapperSharedData() Exit");
		return mapperSharedData;
	}
	
	/**
	 * Specifies which component should receive the shard data. If there are
	 * multiple components in the sharedData stream then you can specify which
	 * components should receive the shardData
	 */
	
	@Override
	public ComponentId getMapperTargetComponent() {
		// Names the same module and component ids as the stream built in getMapStream, so the
		// payload goes to that mapper.
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "predictorimportance";
			}

			@Override
			public String getComponentId() {
				return "pimapper";
			}
		};
	}

	public void setMapperSharedData(ACSerializable ser) {
		log.debug("[pi executionplan] setMapperSharedData()");
		// The cast throws ClassCastException for any ACSerializable that is not a PISharedPMML.
		shardPMML = (PISharedPMML) ser;
	}

	public void setInputSettings(PISettings settings) {
		this.settings = settings;
	}

	@Override
	public Integer getNumMappersHint() {
		log.debug("[pi executionplan] getNumMappersHint()");
		if (settings != null) {
			int hint = settings.getNumOfMappers();
			// A setting of -1 means no preference and becomes null, leaving the choice to the
			// framework; for example, 8 gives 8 and -1 gives null.
			if (hint == -1) {
				return null;
			} else {
				return hint;
			}
		} else {
			return null;
		}
	}

	@Override
	public Integer getNumReducersHint() {
		log.debug("[pi executionplan] getNumReducersHint()");
		// The constant 1 asks for a single reduce task.
		return 1;
	}

}
