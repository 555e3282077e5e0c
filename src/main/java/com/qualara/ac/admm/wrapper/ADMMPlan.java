/*
 * Builds the data-parallel plan for one admm pass: a map stream running component "admmMapper" and
 * a reduce stream running "admmReducer", with no hint for the number of mappers and exactly one
 * reducer. At construction the shared admm stream and the optional component payload are wrapped
 * into a single in-memory "SharedData" channel holding one record. That record and its data model
 * both have one field, or two when the component payload is non-null. The field names come from
 * the tuples' first elements. ADMMMapComponent reads field 0 as its byte stream and turns field 1
 * into an extra client channel named after the second field.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ADMMPlan implements DataParallelPlan, JobDimension {
  private final static Logger log = Logger.getLogger(ADMMPlan.class);

  private Parameters parameters = null;
  /**
   * Built once in the constructor, so every getMapStream call hands out the same shared-data
   * builder.
   */
  private TraversableBuilder<RecordChannel> mapSharedData = null;

  public ADMMPlan(Parameters parameters, Tuple2<String, InputStream> admmMapSharedData, Tuple2<String, OpaqueVal> compSharedData) {
    this.parameters = parameters;
    mapSharedData = AFUtils.toTraversableBuilder(new RecordChannel[]{toRecordChannelFromTwoInputStream(admmMapSharedData, compSharedData)});
  }

  @Override
  public ExecutionStream getMapStream() {
    log.debug("[admm admmplan] getMapStream()");
    ExecutionStream.Builder builder = new ExecutionStream.Builder();

    // The stream id "0" has to match the id used in connect and in mapId below, or the shared data
    // would not reach this component.
    builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "admmMapper", "admm", parameters)));
    builder.setDataConnections(new DataConnections().connect("0", "application"));
    builder.setContainerConnections(new ContainerConnections());

    IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>() {
      {
        // Instance initializer of the anonymous IdMapping; it binds component "0" to the
        // shared-data channel.
        mapId("0", mapSharedData);
      }
    };

    builder.setApplicationInputData(sharedData);
    return builder.build();
  }

  @Override
  public ExecutionStream getReduceStream() {
    log.debug("[admm admmplan] getMapStream()");
    // Built by setting the stream's fields directly in an anonymous subclass. Unlike the map
    // stream, no application input data is attached.
    return new ExecutionStream() {
      {
        components = new Components(new StreamComponent() {
          {
            this.id = "0";
            this.componentId = "admmReducer";
            this.moduleId = "admm";
            // The qualified ADMMPlan.this is required because a bare this.parameters here would
            // refer to the StreamComponent's own field.
            this.parameters = ADMMPlan.this.parameters;
          }
        });
        dataConnections = new DataConnections().connect("0", "application");
        containerConnections = new ContainerConnections();
      }
    };
  }

  @Override
  public Integer getNumMappersHint() {
    // null gives no hint about the number of mappers.
    return null;
  } 

  @Override
  public Integer getNumReducersHint() {
    // With one reducer, every map result is merged in a single ADMMReduceComponent.
    return 1;
  }

  private RecordChannel toRecordChannelFromTwoInputStream(final Tuple2<String, InputStream> admmMapSharedData, final Tuple2<String, OpaqueVal> compSharedData) {
    // The input stream is converted once, when the channel is created, and not on each iteration;
    // every iterator returns the same admmVal.
    final OpaqueVal  admmVal = ComponentUtils.asOpaqueVal(admmMapSharedData._2());
    return new RecordChannel() {

      @Override
      public String getName() {
        return "SharedData";
      }

      @Override
      public RecordIterator getRecordIterator() {

        return new RecordIterator() {
          // Counts records handed out: hasNext is true only while index is 0, so exactly one
          // record is produced, and progress moves from 0 to 1.
          int index = 0;

          @Override
          public boolean hasNext() {
            return (index < 1);
          }

          @Override
          public Record next() {
            index++;
            return new Record() {

              @Override
              public DataVal getField(int pos) {
                // Any position other than 0 or 1 yields null, and so does position 1 when there is
                // no component payload.
                DataVal result = null;
                // compSharedData is checked on every call rather than captured, the same test that
                // getNumFields and getDataModel use, so field count and schema stay in step.
                if (compSharedData._2() == null) {
                  if (pos == 0) {
                    result = admmVal;
                  }
                } else {
                  if (pos == 0) {
                    result = admmVal;
                  } else if (pos == 1) {
                    result = (DataVal) compSharedData._2();
                  }
                }
                return result;
              }

              @Override
              public int getNumFields() {
                int numFields = 0;
                if (compSharedData._2() == null) {
                  numFields = 1;
                } else {
                  numFields = 2;
                }
                return numFields;
              }
            };
          }

          @Override
          public float getProgress() {
            return index / 1.f;
          }
        };
      }

      @Override
      public DataModel getDataModel() {
        DataModel model = new DataModel() {
          {
            // Fixed counts that describe the single unweighted record the iterator yields.
            recordCounts = new RecordCounts() {
              {
                unweightedCounts = 1.0;
                badWeightCount = 0.0;
                droppedCount = 0.0;
                weightedCount = 1.0;
                weightedDroppedCount = 0.0;
              }
            };
            fields = new Fields() {
              {
                // The second field reuses the same builder after every attribute is set again, so
                // both fields end up typeless with no role.
                Field.Builder fieldBuilder = new Field.Builder();
                fieldBuilder.setName(admmMapSharedData._1());
                fieldBuilder.setDisplayLabel(admmMapSharedData._1());
                fieldBuilder.setMeasure(Measure.TYPELESS);
                fieldBuilder.setRole(Role.NONE);
                fieldBuilder.setStorage(Storage.UNKNOWN);
                addField(fieldBuilder.build());
                // Matches getNumFields: the model has a second field exactly when the record
                // carries a second value.
                if (compSharedData._2() != null) {
                  fieldBuilder.setName(compSharedData._1());
                  fieldBuilder.setDisplayLabel(compSharedData._1());
                  fieldBuilder.setMeasure(Measure.TYPELESS);
                  fieldBuilder.setRole(Role.NONE);
                  fieldBuilder.setStorage(Storage.UNKNOWN);
                  addField(fieldBuilder.build());
                }
              }
            };
          }
        };
        return model;
      }
    };
  }
}
