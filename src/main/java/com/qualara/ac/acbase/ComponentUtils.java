/*
 * Static helpers that run framework streams and directors and pass serialized objects through them
 * as record channels. An ACSerializable is written with DataOutput into a byte array, wrapped as
 * an OpaqueVal or InputStream, and exposed as a channel of one record with one field. The
 * readObject methods reverse this by reading field 0 of the first record into a fresh instance.
 * The runComponent overloads all end in the RecordChannel variant, which merges inputs into the
 * stream's start node and a shared channel into a matched target component before building the
 * executor. Other helpers take the first output of a run, wrap contexts and read executor
 * internals by reflection.
 */
package com.qualara.ac.acbase;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.cache.CacheManager;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.commons.TraversableOperations;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComponentUtils {

  /**
   * run a component composition including a single component
   */
  public static IdMapping<ComponentOutput> runComponent(
      final StreamExecutorService executorService, final ExecutionStream stream,
      final RecordChannel... inputChannels) {
    // The cast selects the RecordChannel overload, since a bare null would match both it and the
    // Tuple2 variant; with no target and no shared channel, only the input channels are merged.
    return runComponent(executorService, stream, null, (RecordChannel)null, inputChannels);
  }
  
  /**
   * run a component composition including a single component,
   * passing the shared data to the target component
   */
  public static IdMapping<ComponentOutput> runComponent(
      final StreamExecutorService executorService, final ExecutionStream stream,
      ComponentId targetID, final Tuple2<String, InputStream> sharedData, 
      final RecordChannel... inputChannels) {
    // The stream is read fully into memory only when both a target and shared data are given;
    // otherwise null is passed on and nothing is merged for the target.
    RecordChannel sharedChannel = null;
    if (sharedData != null && targetID != null) {
      sharedChannel = ComponentUtils.asRecordChannel(sharedData);
    }
    
    return runComponent(executorService, stream, targetID, sharedChannel, inputChannels);
  }
  
  /**
   * run a component composition, feeding the input channels to the start node
   * and the shared channel to the target component
   */
  public static IdMapping<ComponentOutput> runComponent(
      final StreamExecutorService executorService, final ExecutionStream stream,
      ComponentId targetID, final RecordChannel sharedChannel, 
      final RecordChannel... inputChannels) {

    // Resolves targetID to the stream-local ID of the first component whose component and module
    // IDs both match; if none matches, target stays null and the shared channel is dropped without
    // error.
    String target = null;
    if (sharedChannel != null && targetID != null) {
      String targetComp = null;
      for (StreamComponent comp : stream.getComponents()) {
        if (comp.getComponentId().equals(targetID.getComponentId())
            && comp.getModuleId().equals(targetID.getModuleId())) {
          targetComp = comp.getId();
          break;
        }
      }
      target = targetComp;
    }

    // Final copy so the anonymous initializers below can capture it.
    final String tmpTarget = target;

    // Anonymous copy of stream whose instance initializer replaces applicationInputData with a
    // mapping that also carries the extra channels, before the executor is built from it.
    final ExecutionStream execution = new ExecutionStream(stream) {
      {
        // Only the first start node the iterator yields receives the input channels; a stream with
        // no start nodes throws NoSuchElementException here.
        final String dataId = getDataConnections().getStartNodes().iterator()
            .next();
        applicationInputData = new IdMapping<TraversableBuilder<RecordChannel>>(
            applicationInputData) {
          {
            mergeChannel(dataId, inputChannels);
            // When no target was resolved tmpTarget is null and mergeChannel skips this call.
            mergeChannel(tmpTarget, sharedChannel);
          }

          // Lists the new channels first and any builder already mapped to id second, then maps id
          // to their composition; with nothing mapped yet the new channels alone become the
          // mapping.
          private void mergeChannel(String id, RecordChannel... channels) {
            if (id != null && channels != null) {
              TraversableBuilder<RecordChannel> item = getItem(id);
              if (item != null) {
                List<TraversableBuilder<RecordChannel>> l = new ArrayList<TraversableBuilder<RecordChannel>>();
                l.add(AFUtils.toTraversableBuilder(channels));
                l.add(item);
                mapId(id,
                    TraversableOperations.composeTraversableBuilders(l));
              } else {
                mapId(id, AFUtils.toTraversableBuilder(channels));
              }
            }
          }
        };
      }
    };

    // Only the outputs mapping of the built executor is returned; the executor reference itself is
    // not kept.
    StreamExecutor streamExecutor = executorService.build(execution);
    IdMapping<ComponentOutput> outputs = streamExecutor.getOutputs();

    return outputs;
  }
  
  public static StreamComponent createStreamComponent(
      final String streamID, final String compId, 
      final String modId, final Parameters params) {
    // Defaults cacheOutput to false.
    return createStreamComponent(streamID, compId, modId, params, false);
  }
  
  public static StreamComponent createStreamComponent(
      final String streamID, final String compId, 
      final String modId, final Parameters params, 
      final boolean cache) {
    // Fields are assigned in an instance initializer of an anonymous subclass, so they must be
    // accessible members of StreamComponent.
    return new StreamComponent() {
      {
        id = streamID;
        componentId = compId;
        moduleId = modId;
        parameters = params;
        cacheOutput = cache;
      }
    };
  }
  
  /**
   * Takes the container channel of whichever output the mapping iterates first, or null when there
   * are no outputs; any further outputs are ignored.
   */
  public static ContainerChannel getContainerChannel(IdMapping<ComponentOutput> outputs) {
    ContainerChannel result = null;

    Iterable<ComponentOutput> comOuts = outputs.getItems();
    Iterator<ComponentOutput> iterator = comOuts.iterator();
    if (iterator.hasNext()) {
      ComponentOutput comOut = iterator.next();
      result = comOut.getContainerChannel();
    }

    return result;
  }

  /**
   * Same first-output rule as getContainerChannel, returning that output's record channels or null
   * when there is no output.
   */
  public static Traversable<RecordChannel> getRecordChannels(IdMapping<ComponentOutput> outputs) {
    Traversable<RecordChannel> result = null;

    Iterable<ComponentOutput> comOuts = outputs.getItems();
    Iterator<ComponentOutput> iterator = comOuts.iterator();
    if (iterator.hasNext()) {
      ComponentOutput comOut = iterator.next();
      result = comOut.getRecordChannels();
    }
      
    return result;
  }

  /**
   * Returns the first record channel of the first output; null when there is no output or that
   * output has no record channels.
   */
  public static RecordChannel getRecordChannel(IdMapping<ComponentOutput> outputs) {
    RecordChannel result = null;

    Iterable<ComponentOutput> comOuts = outputs.getItems();
    Iterator<ComponentOutput> iterator = comOuts.iterator();
    if (iterator.hasNext()) {
      ComponentOutput comOut = iterator.next();
      Traversable<RecordChannel> it = comOut.getRecordChannels();
      if (it.hasNext()) {
        result = it.next();
      }
    }

    return result;
  }
  
  /**
   * Requires at least one result: an empty results set leaves result null, and the final call then
   * throws NullPointerException. Only the first result is used.
   */
  public static RecordChannel asRecordChannel(
      DirectorExecutionResults previousResults) {
    DirectorExecutionResults.Result result = null;
    Iterator<DirectorExecutionResults.Result> iterator = previousResults.iterator();
    if (iterator.hasNext()) {
      DirectorExecutionResults.Result curResult = iterator.next();
      result = curResult;
    }
    return result.asRecordChannel();
  }

  /**
   * Each map entry becomes its own one-record channel named by the key and holding the serialized
   * value; the map's iteration order decides channel order.
   */
  public static TraversableBuilder<RecordChannel> asRecordChannels(
      Map<String, ACSerializable> sharedData) {

    List<RecordChannel> channelList = new ArrayList<RecordChannel>(sharedData
        .size());
    for (Map.Entry<String, ACSerializable> entry : sharedData.entrySet()) {
      channelList.add(asRecordChannel(entry.getKey(), entry.getValue()));
    }
    return AFUtils.toTraversableBuilder(channelList);
  }

  /**
   * Reads the whole stream in the second element into memory and names the channel after the
   * first.
   */
  public static RecordChannel asRecordChannel(
      Tuple2<String, InputStream> sharedData) {
    return asRecordChannel(sharedData._1(), asOpaqueVal(sharedData._2()));
  }

  public static RecordChannel asRecordChannel(String channelName,
      ACSerializable object) {
    return asRecordChannel(channelName, asOpaqueVal(object));
  }

  /**
   * Each getRecordIterator call returns a fresh iterator, so the single record can be read again;
   * the data model has no fields, and getField ignores its index and returns sharedData for any
   * value.
   */
  public static RecordChannel asRecordChannel(final String channelName, 
      final OpaqueVal sharedData) {

    return new RecordChannel() {

      @Override
      public DataModel getDataModel() {
        return new DataModel() {
          {
            fields = new Fields();
          }
        };
      }

      @Override
      public String getName() {
        return channelName;
      }

      @Override
      public RecordIterator getRecordIterator() {
        return new RecordIterator() {

          // Cleared by the first next(), so hasNext reports exactly one record; next() itself does
          // not check the flag and returns another record with the same value if called again.
          private boolean hasNext = true;

          @Override
          public boolean hasNext() {
            return hasNext;
          }

          @Override
          public Record next() {
            hasNext = false;
            return new Record() {

              @Override
              public DataVal getField(int arg0) {
                return sharedData;
              }

              @Override
              public int getNumFields() {
                return 1;
              }

            };
          }

          @Override
          public float getProgress() {
            // Always reports full progress, whatever has been read.
            return 1.0f;
          }
        };
      }
    };
  }

  /**
   * Empty from the start: hasNext is always false and next returns null instead of throwing.
   */
  public static Traversable<RecordChannel> getEmptyChannelIter() {
    return new Traversable<RecordChannel>() {

      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public RecordChannel next() {
        return null;
      }

    };
  }

  /**
   * Copies the stream to its end into memory in reads of up to 1024 bytes; the stream is not
   * closed here, and a read failure becomes an ACException with SERIALIZATION_ERROR.
   */
  public static OpaqueVal asOpaqueVal(InputStream inputStream) {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[1024];
      int len = 0;
      while ((len = inputStream.read(buf)) != -1) {
        bos.write(buf, 0, len);
      }

    } catch (IOException e) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
    ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
    return new OpaqueVal(buffer);
  }

  /**
   * Serializes obj with its own writeObject; readOjbect with the same class turns the bytes back
   * into an object.
   */
  public static OpaqueVal asOpaqueVal(ACSerializable obj) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      DataOutput dataOutput = new DataOutputStream(bos);
      obj.writeObject(dataOutput);
    } catch (IOException e) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
    ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
    return new OpaqueVal(buffer);
  }

  /**
   * Lets fun write the bytes directly; unlike the other variants nothing here catches errors, so
   * whatever fun throws passes through unchanged. readObject(OpaqueVal, Function1) is the reading
   * counterpart.
   */
  public static OpaqueVal asOpaqueVal(
      Function1Unit<DataOutput> fun) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutput dataOutput = new DataOutputStream(bos);
    fun.apply(dataOutput);
    ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
    return new OpaqueVal(buffer);
  }

  /**
   * Pairs a channel name with the serialized bytes, the shape runComponent takes as shared data
   * and turns back into a channel through asRecordChannel(Tuple2).
   */
  public static Tuple2<String, InputStream> asSharedData(String name,
      ACSerializable shared) {
    return new Tuple2<String, InputStream>(name, asInputStream(shared));
  }

  /**
   * Same serialization as asOpaqueVal(ACSerializable), but returned as an in-memory
   * ByteArrayInputStream.
   */
  public static InputStream asInputStream(
      ACSerializable obj) {

    InputStream result = null;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutput dataOutput;
    try {
      dataOutput = new DataOutputStream(bos);
      obj.writeObject(dataOutput);
      result = new ByteArrayInputStream(bos.toByteArray());

    } catch (IOException e) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }

    return result;
  }

  /**
   * Creates a new T through its no-argument constructor and fills it from the opaque bytes; any
   * failure, including a missing or inaccessible constructor, is wrapped with SERIALIZATION_ERROR.
   */
  public static <T extends ACSerializable> T readOjbect(Class<T> clazz,
      OpaqueVal opaque) {
    T result = null;
    try {
      InputStream inStream = opaque.asInputStream();
      DataInput dataInput = new DataInputStream(inStream);
      result = clazz.newInstance();
      result.readObject(dataInput);
      return result;
    } catch (Exception e) {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
  }

  /**
   * Gives fun a DataInput over the opaque bytes and returns what it reads; any exception it throws
   * is wrapped with SERIALIZATION_ERROR.
   */
  public static <T> T readObject(OpaqueVal opaque, 
      Function1<DataInput, T> fun) {
    T result = null;

    try {
      InputStream inStream = opaque.asInputStream();
      DataInput dataInput = new DataInputStream(inStream);
      result = fun.apply(dataInput);
      return result;
    } catch (Exception e) {
      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
    }
  }

  /**
   * Reads only the first record and calls next() without checking hasNext, so the channel must
   * hold at least one record, as channels built by asRecordChannel do.
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz, RecordChannel channel) {
    RecordIterator it = channel.getRecordIterator();
    Record record = it.next();
    return readObject(clazz, record);
  }
  
  /**
   * Expects the object in field 0 as an opaque value, as asRecordChannel stores it; a field of any
   * other type throws SERIALIZATION_ERROR.
   */
  public static <T extends ACSerializable> T readObject(Class<T> clazz, Record record) {
    DataVal val = record.getField(0);
    if (DataVal.DataType.OPAQUE == val.getDataType()) {
      return readOjbect(clazz, (OpaqueVal) val);
    }

    throw new ACException(ACMessages.SERIALIZATION_ERROR);
  }

  /**
   * Serializes each instruction, then zero-pads every byte array to the longest one so all
   * returned streams have equal length. For example, instructions of 10, 14 and 14 bytes yield
   * three 14-byte streams, the first ending in 4 zero bytes. Each instruction's readObject must
   * therefore stop after its own data rather than at end of stream. An empty iterable yields an
   * empty list.
   */
  public static Tuple2<String, Collection<InputStream>> asInstructions(
      String insName, Iterable<? extends ACSerializable> insIt) {
    List<byte[]> insInBytes = new ArrayList<byte[]>();

    int maxLen = 0;
    for (ACSerializable obj : insIt) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        DataOutput dataOutput = new DataOutputStream(bos);
        obj.writeObject(dataOutput);
        byte[] bytes = bos.toByteArray();
        if (bytes.length > maxLen) {
          maxLen = bytes.length;
        }

        insInBytes.add(bytes);
      } catch (IOException e) {
        throw new ACException(ACMessages.SERIALIZATION_ERROR);
      }
    }

    // pad every instruction to the same length
    List<InputStream> result = new ArrayList<InputStream>(insInBytes.size());
    for (int i = 0; i < insInBytes.size(); ++i) {
      byte[] bytes = insInBytes.get(i);
      // Arrays.copyOf fills the added tail with zero bytes.
      if (bytes.length != maxLen) {
        result.add(new ByteArrayInputStream(Arrays.copyOf(bytes, maxLen)));
      } else {
        result.add(new ByteArrayInputStream(bytes));
      }
    }

    return new Tuple2<String, Collection<InputStream>>(insName, result);
  }
  
  /**
   * Wrap a {@link ComponentContext} as a {@link DirectorContext} object
   * that delegates every call to it.
   */
  public static DirectorContext wrapAsDirectorContext(final ComponentContext context) {
    
    return new DirectorContext() {
      
      @Override
      public String resolvePath(String arg0) {
        return context.resolvePath(arg0);
      }

      @Override
      public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
      }

      @Override
      public ContainerService getContainerService() {
        return context.getContainerService();
      }

      @Override
      public MessageService getMessageService() {
        return context.getMessageService();
      }

      @Override
      public TempFileService getTempFileService() {
        return context.getTempFileService();
      }

      @Override
      public StreamExecutorService getStreamExecutorService() {
        return context.getStreamExecutorService();
      }
    };
  }
  
  /**
   * init runs before either input is attached; a null channel or container is not set at all. The
   * runner is returned to the caller.
   */
  public static DirectorLocalRunner runDirector(ExecutionDirector director, 
      DirectorContext context, Parameters parameters, 
      ContainerChannel inputContainer, RecordChannel inputChannel) {
    DirectorLocalRunner runner = new DirectorLocalRunner(director);
    runner.init(context, parameters, true);
    if (inputChannel != null) {
      runner.setInputData(AFUtils.toTraversableBuilder(inputChannel));
    }
    if (inputContainer != null) {
      runner.setInputContainers(AFUtils.toTraversableBuilder(inputContainer));
    }
    
    return runner;
  }
  
  /**
   * Builds an executor for an empty ExecutionStream only to read its cacheManager field by
   * reflection. Because getDeclaredField does not search superclasses, the field must be declared
   * on the executor's own class. Any failure, such as a missing field, a wrong type or denied
   * access, becomes INTERNAL_ERROR.
   */
  public static CacheManager getCacheManager(StreamExecutorService executorService) {
    CacheManager result = null;
    try {
      StreamExecutor executor = executorService.build(new ExecutionStream());
      Class<? extends Object> clazz = executor.getClass();
      Field field = clazz.getDeclaredField("cacheManager");
      field.setAccessible(true);
      result = (CacheManager)field.get(executor);
    } catch (Exception e) {
      throw new ACException(ACMessages.INTERNAL_ERROR);
    } 
    
    return result;
  }
  
  /**
   * Reads the executor's config field by reflection, as getCacheManager does, then asks its
   * director provider for the given module and director IDs.
   */
  public static ExecutionDirector getExecutionDirctor(
      StreamExecutorService executorService, String moduleId, String directorId) {
    ExecutionDirector result = null;
    
    ExecutionConfig config = null;
    try {
      StreamExecutor executor = executorService.build(new ExecutionStream());
      Class<? extends Object> clazz = executor.getClass();
      Field field = clazz.getDeclaredField("config");
      field.setAccessible(true);
      config = (ExecutionConfig)field.get(executor); 
    } catch (Exception e) {
      throw new ACException(ACMessages.INTERNAL_ERROR);
    } 
    
    // A null config leaves result null, so it ends in the same "Can't find director" exception as
    // an unknown director.
    if (config != null) {
      result = config.getDirectorProvider().getDirector(moduleId, directorId);
    }
    
    if (result == null) {
      throw new ACException("Can't find director", ACMessages.INTERNAL_ERROR);
    }
    
    return result;
  }
  
  /**
   * Round-trips obj through writeObject and readObject into a new instance of its runtime class,
   * so the copy holds only what its serialization carries. The class needs an accessible
   * no-argument constructor, and a null input returns null.
   */
  public static Object simulateSerializtion(ACSerializable obj) {
    ACSerializable result = null;
    
    if (obj != null) {
      Class<? extends ACSerializable> clazz = obj.getClass();
      try {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(os);
        obj.writeObject(dataOutput);
        
        InputStream is = new ByteArrayInputStream(os.toByteArray());
        DataInput dataInput = new DataInputStream(is);
        result = clazz.newInstance();
        result.readObject(dataInput);
      } catch (IOException e) {
        throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
      } catch (InstantiationException e) {
        throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
      } catch (IllegalAccessException e) {
        throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
      }
    }
    return result;
  }

}
