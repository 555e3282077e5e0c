/*
 * Runs an ExecutionDirector inside the current process and hands back its results to a component.
 * The caller constructs it with the director, calls one of the init methods, optionally sets
 * builders for input record channels and input container channels, and then asks for a container
 * channel or the last record channel. Both getters go through the synchronized run(), which does
 * the work on the first request and caches the results until init is called again. run() feeds the
 * inputs to the director, initializes it and runs its plans through the framework's DirectorRunner
 * with a LocalPlanExecutor. It then puts any containers the director produced in front of the
 * runner's own results.
 */
package com.qualara.ac.acbase;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.ComponentProvider;
import com.qualara.analyticframework.api.DirectorProvider;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.ParamsValidator;
import com.qualara.analyticframework.api.ParamsValidatorService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorExecutionListener;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.LocalPlanExecutor;
import com.qualara.analyticframework.directorrunner.PluginProvider;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.path.Path;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Runs a director for a top-level component in this process: the framework's DirectorRunner runs
 * the director's plans, whose map and reduce components come from the provider the program loaded,
 * over the component's input records and containers. The run starts when the component first asks
 * for an output, and the director's outputs (containers, records) are then handed back.
 */
public class DirectorLocalRunner {

  /**
   * Used only by Listener, for progress at debug level and for failed runs at error level.
   */
  private static final Logger log = Logger.getLogger(DirectorLocalRunner.class);

  /**
   * Fixed at construction; the same instance is initialized again on every run after a new init.
   */
  private final ExecutionDirector director;
  /**
   * Stays null until init is called; run() refuses to start while it is null.
   */
  private DirectorContext context;
  private Parameters parameters;
  /**
   * When true, run() replaces the parameters with the validator's result, which has the defaults
   * filled in.
   */
  private boolean validate;
  /**
   * Built once per run; null means the director gets no input records and no data model.
   */
  private TraversableBuilder<RecordChannel> inputData;
  /**
   * Built once per run; null means the director gets no input containers.
   */
  private TraversableBuilder<ContainerChannel> inputContainers;
  /**
   * Cache of the combined results: null until the first run, then reused by every getter until
   * init clears it.
   */
  private DirectorExecutionResults results;

  public DirectorLocalRunner(ExecutionDirector director) {
    this.director = director;
  }

  /**
   * Initialize with the context and the parameters of a component; the component's parameters are
   * checked by the framework already.
   */
  public void init(ComponentContext context, Parameters parameters) {
    // Passes false, so run() hands the parameters to the director exactly as given.
    init(ComponentUtils.wrapAsDirectorContext(context), parameters, false);
  }

  /**
   * @param context context the director gets
   * @param parameters parameters of the director
   * @param validate whether the parameters are checked against the director's supported
   *        parameters first, which fills in their defaults
   */
  public void init(DirectorContext context, Parameters parameters, boolean validate) {
    this.context = context;
    this.parameters = parameters;
    this.validate = validate;
    // Clearing the cache makes the next getter call run the director again with the new context
    // and parameters.
    this.results = null;
  }

  public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    this.inputData = inputData;
  }

  public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    this.inputContainers = inputContainers;
  }

  /**
   * @return the containers the director gives, or null when it gives none
   */
  public ContainerChannel getContainerChannel() {
    // The first call triggers the run. Because run() places the director's own containers before
    // the runner's results, those containers win over any CONTAINER result the runner returned.
    for (DirectorExecutionResults.Result r : run()) {
      if (r.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
        return r.asContainerChannel();
      }
    }
    return null;
  }

  /**
   * @return the last record channel of the director's results, or null when there is none
   */
  public RecordChannel getLastRecordChannel() {
    RecordChannel last = null;
    // Scans every result and keeps overwriting last, so with DATA results a, b and c it returns
    // c's channel.
    for (DirectorExecutionResults.Result r : run()) {
      if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
        last = r.asRecordChannel();
      }
    }
    return last;
  }

  /**
   * Synchronized so that concurrent getters share one run: the second caller waits and then gets
   * the cached results.
   */
  private synchronized DirectorExecutionResults run() {
    if (results != null) {
      return results;
    }
    // A null context means neither init overload was called.
    if (context == null) {
      throw new ACException("Director runner not initialized", ACMessages.INTERNAL_ERROR);
    }
    // Each input record channel is wrapped as a DATA result that returns the channel itself, the
    // form the runner takes as its initial data.
    List<DirectorExecutionResults.Result> data = new ArrayList<DirectorExecutionResults.Result>();
    DataModel dataModel = null;
    if (inputData != null) {
      Traversable<RecordChannel> channels = inputData.build();
      while (channels.hasNext()) {
        final RecordChannel channel = channels.next();
        // The data model comes from the first channel only; the models of later channels are not
        // read.
        if (dataModel == null) {
          dataModel = channel.getDataModel();
        }
        data.add(new DirectorExecutionResults.Result(channel.getName(), DirectorExecutionResults.Result.ResultType.DATA) {
          @Override
          public RecordChannel asRecordChannel() {
            return channel;
          }
        });
      }
    }
    ContainerChannel containers = null;
    if (inputContainers != null) {
      final List<ContainerChannel> channels = new ArrayList<ContainerChannel>();
      AFUtils.addTraversableToCollection(channels, inputContainers.build());
      // With no channels the director gets null, with one channel it gets that channel, and with
      // three it gets a joined channel that yields all their containers in order under the first
      // channel's name.
      containers = channels.size() <= 1 ? (channels.isEmpty() ? null : channels.get(0)) : joined(channels);
    }

    DirectorDescriptor desc = director.getDescriptor();
    // The validator is addressed as moduleId:directorId and checks the parameters against the
    // descriptor's supported parameters.
    Parameters params = parameters;
    if (validate) {
      ParamsValidator.ValidationResult vr = ParamsValidatorService.get().getValidator().validateParams(
          desc.getModuleId() + ":" + desc.getDirectorId(), parameters, desc.getSupportedParameters());
      params = vr.getParameters();
    }
    // the director gets its data model and containers before init, as in the framework's runner
    if (director instanceof DataModelConsumer) {
      ((DataModelConsumer) director).setDataModel(dataModel);
    }
    // The containers may be null here, either because none were set or because the builder yielded
    // none.
    if (director instanceof ContainerConsumerDirector) {
      ((ContainerConsumerDirector) director).setContainers(containers);
    }
    // The director is initialized here, and the work below is marked as already initialized to
    // match.
    director.init(params, context);

    // The config is taken from the context's stream executor service, so the plans use the same
    // component and director providers as the component.
    ExecutionConfig config = executionConfig(context.getStreamExecutorService());
    // the runner asks a director for its containers after each plan and each parallel item; they
    // are taken once, when the run is over
    DirectorWork work = new DirectorWork.Builder()
        .setDirector(director instanceof ContainerProducerDirector ? withoutContainers(director) : director)
        .setDirectorInitializationState(true)
        .setParameters(params)
        .setInputDataModel(dataModel)
        .setInputContainers(containers)
        .setData(new DirectorExecutionResults(data))
        .setExecutionListener(new Listener(context.getMessageService()))
        .setContextPath(new Path(desc.getModuleId() + "_" + desc.getDirectorId()))
        .build();
    // Each run gets a new cached thread pool; shutDown in the finally block releases it even when
    // run throws.
    DirectorRunner runner = new DirectorRunner(Executors.newCachedThreadPool(), pluginProvider(config));
    try {
      // The local plan executor uses the same config as the plugin provider, so the map and reduce
      // components come from one source.
      results = runner.run(work, new LocalPlanExecutor(config));
    } finally {
      runner.shutDown();
    }
    // The combined list holds the director's own containers first, then the runner's results in
    // their order.
    List<DirectorExecutionResults.Result> all = new ArrayList<DirectorExecutionResults.Result>();
    // The containers are read from the real director, not from the wrapper the runner saw, once
    // all plans are done.
    ContainerChannel channel = director instanceof ContainerProducerDirector
        ? ((ContainerProducerDirector) director).getContainerChannel() : null;
    if (channel != null) {
      // The containers are read into a list so that the result holds them in memory and can be
      // iterated after the run.
      List<ReadableContainer> list = new ArrayList<ReadableContainer>();
      AFUtils.addTraversableToCollection(list, channel.getContainerIterator());
      all.add(new ContainersResult(channel.getName(), list));
    }
    // If the runner returned null, only the containers, if any, go into the result.
    if (results != null) {
      for (DirectorExecutionResults.Result r : results) {
        all.add(r);
      }
    }
    // Stored as the cache, so later getters see the combined list and not the runner's raw
    // results.
    results = new DirectorExecutionResults(all);
    return results;
  }

  /**
   * @return the director as the runner sees it: without its container channel
   */
  private static ExecutionDirector withoutContainers(final ExecutionDirector director) {
    // The wrapper delegates every call to the director but implements only
    // IterativeExecutionDirector. The runner therefore never sees a ContainerProducerDirector and
    // cannot take the containers during the run.
    return new IterativeExecutionDirector() {
      @Override
      public DirectorDescriptor getDescriptor() {
        return director.getDescriptor();
      }

      @Override
      public void init(Parameters parameters, DirectorContext context) {
        director.init(parameters, context);
      }

      @Override
      public ExecutionPlan getExecutionPlan() {
        return director.getExecutionPlan();
      }

      @Override
      public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        return director.postAnalyze(previousResults);
      }

      @Override
      public boolean finished() {
        // A director that is not iterative counts as finished after a single pass.
        return !(director instanceof IterativeExecutionDirector) || ((IterativeExecutionDirector) director).finished();
      }

      @Override
      public int getNumIterationsHint() {
        // A director that is not iterative reports a hint of one iteration.
        return director instanceof IterativeExecutionDirector
            ? ((IterativeExecutionDirector) director).getNumIterationsHint() : 1;
      }
    };
  }

  /**
   * The configuration (with the provider the program loaded) of the executors that the context's
   * stream executor service builds; the framework's own when the context has none.
   */
  private static ExecutionConfig executionConfig(StreamExecutorService service) {
    // Without a stream executor service, the framework's default configuration is used.
    if (service == null) {
      return new AfExecutionConfig();
    }
    // A throwaway executor is built on an empty stream only so that its private config field can
    // be read by reflection; any reflection failure becomes an internal-error ACException.
    StreamExecutor executor = service.build(new ExecutionStream());
    try {
      Field field = StreamExecutor.class.getDeclaredField("config");
      field.setAccessible(true);
      return (ExecutionConfig) field.get(executor);
    } catch (Exception e) {
      throw new ACException(e, ACMessages.INTERNAL_ERROR);
    } finally {
      // The throwaway executor is terminated whether or not the field was read.
      executor.terminate();
    }
  }

  private static PluginProvider pluginProvider(final ExecutionConfig config) {
    // A component provider that is already a PluginProvider is used as it is.
    if (config.getComponentProvider() instanceof PluginProvider) {
      return (PluginProvider) config.getComponentProvider();
    }
    // Otherwise an adapter joins the component provider and the director provider; refresh
    // refreshes components first, then directors.
    final ComponentProvider components = config.getComponentProvider();
    final DirectorProvider directors = config.getDirectorProvider();
    return new PluginProvider() {
      @Override
      public AnalyticComponent getComponent(String moduleId, String componentId) {
        return components.getComponent(moduleId, componentId);
      }

      @Override
      public Iterable<AnalyticComponent> getDeployedComponents() {
        return components.getDeployedComponents();
      }

      @Override
      public ExecutionDirector getDirector(String moduleId, String directorId) {
        return directors.getDirector(moduleId, directorId);
      }

      @Override
      public Iterable<ExecutionDirector> getDeployedDirectors() {
        return directors.getDeployedDirectors();
      }

      @Override
      public void refresh() {
        components.refresh();
        directors.refresh();
      }
    };
  }

  /**
   * Hands the run's messages to the component's message service.
   */
  private static class Listener implements DirectorExecutionListener {
    /**
     * May be null, in which case messages from the run are dropped.
     */
    private final MessageService messageService;

    Listener(MessageService messageService) {
      this.messageService = messageService;
    }

    @Override
    public void onMessage(String moduleId, String entityId, Message message) {
      if (messageService != null) {
        messageService.sendMessage(message);
      }
    }

    /**
     * This does nothing: results are taken from the return value of runner.run, not from this
     * callback.
     */
    @Override
    public void onSuccess(DirectorExecutionResults result) {
    }

    @Override
    public void onProgress(float progress) {
      log.debug("Progress " + progress);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(Throwable error) {
      // Only logs the error; whatever runner.run does with the failure is not changed here.
      log.error("Director run failed", error);
    }
  }

  /**
   * One channel with the containers of all the given channels, in their order: a director takes one
   * channel of input containers.
   */
  private static ContainerChannel joined(final List<ContainerChannel> channels) {
    // The joined channel takes its name from the first channel; callers pass it at least two
    // channels.
    return new ContainerChannel() {
      @Override
      public String getName() {
        return channels.get(0).getName();
      }

      @Override
      public ContainerIterator getContainerIterator() {
        // Each call starts a new pass over all channels, because it creates a new iterator over
        // the list.
        final Iterator<ContainerChannel> remaining = channels.iterator();
        return new ContainerIterator() {
          private ContainerIterator current = remaining.next().getContainerIterator();

          @Override
          public boolean hasNext() {
            // Skips empty channels. With A holding 2 containers, B holding 0 and C holding 1, the
            // third hasNext moves past B to C and returns true.
            while (!current.hasNext() && remaining.hasNext()) {
              current = remaining.next().getContainerIterator();
            }
            return current.hasNext();
          }

          @Override
          public ReadableContainer next() {
            // Calling hasNext first moves current to the next non-empty channel before next is
            // taken from it.
            hasNext();
            return current.next();
          }

          @Override
          public float getProgress() {
            // Progress stays at 0 until the last channel is reached, and from then on equals that
            // channel's progress.
            return remaining.hasNext() ? 0f : current.getProgress();
          }
        };
      }
    };
  }
}
