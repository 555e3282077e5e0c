/*
 * Runs the map side of one admm pass inside the analytic framework. init stores the context,
 * copies the parameters and takes the task id as offset. setInputData splits the incoming
 * channels: the "SharedData" channel built by ADMMPlan supplies a byte stream from its first field
 * and, when present, an extra client channel from its second field, while every other channel goes
 * straight into the client list. Once at least one ordinary channel has arrived, the mapper chosen
 * by "optimizationMethod" is run over that input, and getRecordChannels later hands its result map
 * back as a single "mapResultsChannel". In no-data mode the input is ignored and an empty channel
 * iterator is returned.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.mr.ADMMMapper;
import com.qualara.ac.admm.mr.ADMMOptimMapper;
import com.qualara.ac.admm.mr.ClientOptimMapper;
import com.qualara.ac.admm.setting.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ADMMMapComponent implements AnalyticComponent, RecordProducer, Progressable, MultiDataPass {

  private final static Logger log = Logger.getLogger(ADMMMapComponent.class);
  
  ComponentContext context = null;
  private Parameters parameters;
  /**
   * Stays null unless field 0 of the shared record is opaque; it is passed to the mapper either
   * way.
   */
  private DataInput admmDataInput = null;
  /**
   * Holds channels in arrival order, with the channel unpacked from the shared record's second
   * field added at the point where SharedData was read.
   */
  private List<RecordChannel> clientInputData = new ArrayList<RecordChannel>();
  protected Map<String, ACSerializable> mapResult = null;
  /**
   * Set from the "task.id" property and left at 0 when that property is absent; handed to the
   * mapper's initMapper.
   */
  private Integer offset = 0;

  /**
   * Moves to Initialized only when an ordinary channel arrives, and only that state lets
   * setInputData run the mapper.
   */
  private ACConstants.State state = ACConstants.State.Loaded;
  private boolean isNoDataMode = false;

  @Override
  public void cancel() {
  }

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
	log.debug("[admm mapcomponent] getRecordChannels()");
    if (isNoDataMode) {
      return ComponentUtils.getEmptyChannelIter();
    }
    // Yields exactly one channel: hasNext turns false on the first next() call. mapResult is read
    // at that moment, so it is null if the mapper never ran.
    return new Traversable<RecordChannel>() {

      boolean hasNext = true;

      @Override
      public boolean hasNext() {
        return hasNext;
      }

      @Override
      public RecordChannel next() {
        hasNext = false;
        return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapResult);
      }
    };
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return new ACComponentDescriptor("admm", "admmMapper", "Mapper Component of admm", SupportedParameters.getSupportedParameters());
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    this.context = context;
    this.parameters = new Parameters(parameters);
    this.isNoDataMode = context.isNoDataMode();
    String totalBlocks = context.getProperties().getAsString("total.blocks");
    if (totalBlocks == null) {
      totalBlocks = "1";
    }
    // getInt can return null, in which case offset keeps its default of 0.
    Integer idValue = context.getProperties().getInt("task.id");
    if (idValue != null) {
      offset = idValue.intValue();
    }
  }

  @Override
  public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
  }

  //set data
  @Override
  public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
    log.debug ("[admm mapcomponent] setInputData() Enter");
    if (isNoDataMode) {
      return;
    }

    try {

      Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
      while (iter.hasNext()) {
        final RecordChannel recordChannel = iter.next();
        String name = recordChannel.getName();
        if (name.equals("SharedData")) {
          RecordIterator it = recordChannel.getRecordIterator();
          // Only the first record is read; the plan's shared channel produces exactly one.
          Record inRec = it.next();
          DataVal val;
          val = inRec.getField(0);
          if (DataVal.DataType.OPAQUE == val. getDataType()) {
            ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
            // The mapper reads the shared payload from a stream over the buffer's backing array.
            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
            admmDataInput  = new DataInputStream(inStream);
          }
          // A second field exists only when the plan was given non-null component shared data. The
          // new channel takes its name from field 1 of the shared channel's data model.
          if (inRec.getNumFields() > 1) {
            val = inRec.getField(1);
            if (DataVal.DataType.OPAQUE == val. getDataType()) {
              clientInputData.add(ComponentUtils.asRecordChannel(recordChannel.getDataModel().getFields().getField(1).getName(), (OpaqueVal) val));
            }
          }
        } else {
          clientInputData.add(recordChannel);
          // Set again for each ordinary channel, which has no further effect after the first time.
          state = ACConstants.State.Initialized;
        }
      }

      // If only SharedData arrived, state stays Loaded, the mapper is skipped and mapResult stays
      // null.
      if (state == ACConstants.State.Initialized) {
        state = ACConstants.State.Running;
        runMapper();
        if (state == ACConstants.State.Running) {
          state = ACConstants.State.Finished;
        }
      }
    } catch (ACException ex) {
      state = ACConstants.State.Failed;
      throw ex;
    } catch (Exception ex) {
      state = ACConstants.State.Failed;
      throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
    }
    log.debug ("[admm mapcomponent] setInputData() Exit");
  }

  @Override
  public void release() {
  }

  @Override
  public float getProgress() {
    return 0;
  }

  /**
   * Needs setInputData to have filled admmDataInput, clientInputData and offset first, since they
   * go to initMapper as they are. The result map is taken right after initialisation.
   */
  private void runMapper() {
    ParamParser parser = ParamParser.getParser(parameters);
    String OptMethod = parser.getString("optimizationMethod");
    
    ADMMMapper mapper = createMappper(OptMethod);
    mapper.initMapper(context, parameters,admmDataInput, clientInputData, offset);

    // execute map
    mapResult = mapper.getMapperResults();
  }

  /**
   * Only the exact, case-sensitive value "ClientDefined" selects ClientOptimMapper; any other
   * string gets ADMMOptimMapper.
   */
  private ADMMMapper createMappper(String method) {
    ADMMMapper mapper = null;
    
    if (method.equals("ClientDefined")) {
      mapper = new ClientOptimMapper();
    } 
    else {
      mapper = new ADMMOptimMapper();
    }
    return mapper;
  }
}
