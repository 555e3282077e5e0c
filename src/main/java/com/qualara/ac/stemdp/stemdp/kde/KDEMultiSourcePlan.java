/*
 * Describes a distributed non-equi join job. It names the large input set, provides one map stream
 * and one reduce stream that run the stemdp KDE_mapper and KDE_reducer components with the same
 * raw parameters, ships the mapper shared data as a serialized in-memory stream, and suggests a
 * reducer count. The constructor fixes the inputs and the large set. setProperties should run
 * before getNumReducersHint, because the reduce capacity it reads caps that hint and otherwise
 * stays at 1.
 */
package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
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

public class KDEMultiSourcePlan implements NonEquiJoinPlan, JobDimension,
        IterationDataPointer, MapperSharedData, JobAware {
    protected Properties properties;
    /**
     * Both parallel task limits stay at 1 unless setProperties finds overriding values.
     */
    protected int maxMapCapacity = 1;
    protected int maxReduceCapacity = 1;
    private Parameters rawParameters = null;
    /**
     * Only a default prefix: the constructor always replaces it with a name taken from sources[1].
     */
    private String largeSet = "director.input.";
    private IterationDataPointer.Source[] sources = null;
    protected ACSerializable mapSharedData = null;
    /**
     * Held at a floor of 1. The constructor only replaces it with a larger value, so a zero or
     * negative argument leaves it at 1.
     */
    private int geoSize = 1;

    /**
     * @param isRegPointData true: the large set is read from an external source
     *                       false: the large set is read from an iteration source
     */
    public KDEMultiSourcePlan(Parameters parameters, IterationDataPointer.Source[] sources,
                              ACSerializable sharedData, boolean isRegPointData, int geoSize) {
        this.rawParameters = parameters;
        this.sources = sources;
        if (geoSize > this.geoSize) {
            this.geoSize = geoSize;
        }
        // sources[1] must be the large set, so the array needs at least two entries, and that
        // entry's runtime type must match the flag or the cast fails. An external source's name is
        // used as it is. An iteration source's name gets the director.input. prefix, so the name
        // "kde" becomes "director.input.kde".
        if (isRegPointData) {
            this.largeSet = ((ExternalSource) sources[1]).get();
        } else {
            this.largeSet = "director.input."
                    + ((IterationSource) sources[1]).get();
        }
        this.mapSharedData = sharedData;
    }

    @Override
    public String getLargeSet() {
        return largeSet;
    }

    @Override
    public Map<String, Collection<String>> getOutputFields() {
        // Builds a new empty map on each call, so no output fields are declared.
        return new HashMap<String, Collection<String>>();
    }

    @Override
    public Collection<ExecutionStream> getMapStreams() {

        return Collections
                .singletonList(new ExecutionStream(
                        "stemdp",
                        new Components(new StreamComponent() {
                            {
                                // The anonymous subclass's instance initializer fills in the
                                // component fields. Component 0 is connected to the application
                                // endpoint, and the reduce stream below has the same shape with
                                // the reducer component.
                                this.id = "0";
                                this.componentId = "KDE_mapper";
                                this.moduleId = "stemdp";
                                this.parameters = KDEMultiSourcePlan.this.rawParameters;
                            }
                        }), new DataConnections().connect("0", "application"),
                        null));
    }

    @Override
    public ExecutionStream getReduceStream() {
        return new ExecutionStream(
                "stemdp",
                new Components(new StreamComponent() {
                    {
                        this.id = "0";
                        this.componentId = "KDE_reducer";
                        this.moduleId = "stemdp";
                        this.parameters = KDEMultiSourcePlan.this.rawParameters;
                    }
                }), new DataConnections().connect("0", "application"),
                null);
    }

    @Override
    public Collection<String> getShareData() {
        return new LinkedList<String>();
    }

    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // The configured capacity caps the reducer count. With geoSize 50 and a capacity of 8 the
        // hint is 8, with geoSize 3 it is 3, and with no configured capacity it is 1.
        if (geoSize > maxReduceCapacity) {
            return maxReduceCapacity;
        } else {
            return geoSize;
        }
    }

    @Override
    public Source[] readDataFromInputs() {
        // Returns the same array that was passed to the constructor, so a change made by either
        // side is seen by the other.
        return sources;
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return generateSharedData("mapSharedDataChannel", mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // Names the same module and component as the map stream's mapper.
        return new ComponentId() {

            @Override
            public String getModuleId() {
                return "stemdp";
            }

            @Override
            public String getComponentId() {
                return "KDE_mapper";
            }
        };
    }

    public static Tuple2<String, InputStream> generateSharedData(
            String name, ACSerializable data) {
        // Serializes data through its writeObject into an in-memory buffer, then wraps a copy of
        // those bytes in an input stream paired with the channel name. Null data yields null
        // instead of a tuple, and an IOException is rethrown as an ACException with
        // SERIALIZATION_ERROR.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(outStream);
        try {
            if (data == null)
                return null;
            data.writeObject(dataOutput);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(
                outStream.toByteArray());
        return new Tuple2<String, InputStream>(name, inStream);
    }

    @Override
    public void setProperties(Properties props) {
        properties = props;
        // A null argument is still stored, but both capacities keep their earlier values.
        if (properties != null) {
            // read the parallel task limits from the properties
            Integer value = ACMapReduceUtils.getIntProperty(
                    "max.map.parallel.tasks", properties);
            // A missing property keeps the previous limit instead of resetting it.
            if (value != null) {
                maxMapCapacity = value;
            }
            value = ACMapReduceUtils.getIntProperty(
                    "max.reduce.parallel.tasks", properties);
            if (value != null) {
                maxReduceCapacity = value;
            }
        }

    }
}
