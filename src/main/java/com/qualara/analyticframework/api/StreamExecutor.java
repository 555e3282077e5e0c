/*
 * Runs a stream of analytic components by building it lazily from its output nodes: getOutputs
 * walks each output node and getOutput recursively resolves that node's upstream data and
 * container inputs before it hands over the node's own output channels. Along the way, each
 * component is loaded once, has its parameters validated, is initialised once and gets its inputs
 * once, and may have its record output written to the cache manager so later consumers read it
 * back. The collected outputs are then passed to a StreamRunner. The sets initted, cachingState,
 * setRecordInputs and setContainerInputs carry this state across calls until terminate releases
 * components and managers and clears them; cancel forwards to the runner, the components and the
 * application channels that listen for cancellation.
 */
package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.container.ContainerManager;
import com.qualara.analyticframework.api.exceptions.AFException;
import com.qualara.analyticframework.api.listeners.CancelListener;
import com.qualara.analyticframework.api.listeners.CompletionListener;
import com.qualara.analyticframework.api.listeners.ErrorListener;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.analyticframework.api.listeners.OutputsListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.Cacheable;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.EmptyChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Connections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.api.temp.TempFileManager;
import com.qualara.analyticframework.cache.CacheManager;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.EmptyProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.analyticframework.impl.ComponentContextImpl;
import com.qualara.analyticframework.impl.ProxyBuilder;
import com.qualara.analyticframework.impl.StreamRunner;
import com.qualara.utilities.functional.Function0Unit;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Executor that run an {@link ExecutionStream}
 */
public class StreamExecutor {

    private final static Logger log = Logger.getLogger(StreamExecutor.class);

	private ExecutionStream stream;
	private ExecutionContext context;

	/**
	 * Ids of components whose init has been called; terminate and cancel iterate exactly these, so
	 * an id must be added only after init succeeds.
	 */
	private Set<String> initted = new LinkedHashSet<String>();
	/**
	 * Holds two kinds of names: ids of components whose record output has been written to the
	 * cache, and "app-" + id names for cached application input; a component id here makes
	 * getOutput skip resolving that node's upstream inputs.
	 */
	private Set<String> cachingState = new LinkedHashSet<String>();
	private ExecutionConfig config;
	private CacheManager cacheManager;
	/**
	 * Keyed by StreamComponent.getId(), so the provider is asked at most once per stream node
	 * until terminate clears the map.
	 */
	private Map<String, AnalyticComponent> loadedComponents = new HashMap<String, AnalyticComponent>();
	/**
	 * Together with setContainerInputs, ensures setInputData and setInputContainers are each
	 * called at most once per component, even when getOutputs runs several times.
	 */
	private Set<String> setRecordInputs = new LinkedHashSet<String>();
	private Set<String> setContainerInputs = new LinkedHashSet<String>();
	private ContainerManager containerManager;
	private TempFileManager tempFileManager;
	/**
	 * Application record channels that implement CancelListener; they are notified by cancel and
	 * by terminate.
	 */
	private List<CancelListener> internalCancelListeners = new ArrayList<CancelListener>();

    private volatile StreamRunner runner;
    // marker of whether this executor is terminated
	private volatile boolean terminated = false;

	/**
	 * Private so that creation goes through newExecutor's null checks; the cache, container and
	 * temp-file managers all come from the context, with the latter two rooted at the config's
	 * temp location.
	 */
	private StreamExecutor(ExecutionStream stream, ExecutionContext context, ExecutionConfig config) {
		this.stream = stream;
		this.context = context;
		this.config = config;
		cacheManager = context.getCacheManager(config);

		containerManager = context.getContainerManager(config.getTempLocation());
		tempFileManager = context.getTempFileManager(config.getTempLocation());

		runner = new StreamRunner(context);
	}

	/**
	 * Checks run in the order config, context, stream, so with all three null the message names
	 * "config"; the text is localized with the JVM default locale.
	 */
	public static StreamExecutor newExecutor(ExecutionStream stream, ExecutionContext context, ExecutionConfig config) {
		if (config == null) {
			LocMsg lm = new LocMsg(Messages.PARAMETER_NON_NULL, "config");
			String localizedMsg = lm.getLocalizedMessage(Locale.getDefault());
			throw new IllegalArgumentException(localizedMsg);
		}
		if(context == null){
			LocMsg lm = new LocMsg(Messages.PARAMETER_NON_NULL, "context");
			String localizedMsg = lm.getLocalizedMessage(Locale.getDefault());
			throw new IllegalArgumentException(localizedMsg);
		}
		if (stream == null) {
			LocMsg lm = new LocMsg(Messages.PARAMETER_NON_NULL, "stream");
			String localizedMsg = lm.getLocalizedMessage(Locale.getDefault());
			throw new IllegalArgumentException(localizedMsg);
		}
		return new StreamExecutor(stream, context, config);
	}

	/**
	 * Synchronized because terminate and cancel also look components up while execution may run on
	 * another thread; a null from the component provider becomes an AFException naming
	 * moduleId:componentId.
	 */
	private synchronized AnalyticComponent getComponent(StreamComponent sc) {
		String moduleId = sc.getModuleId(), componentId = sc.getComponentId();
		String key = sc.getId();
		AnalyticComponent analyticComponent = loadedComponents.get(key);
		if (analyticComponent == null) {
			AnalyticComponent component = config.getComponentProvider().getComponent(moduleId, componentId);
			if (component == null) {
				log.error("Component " + moduleId + ":" + componentId + " was not found");
				throw new AFException(Messages.AEQAF0006E, moduleId + ":" + componentId);
			}
			loadedComponents.put(key, component);
		}
		return loadedComponents.get(key);
	}

	/**
	 * @return result of stream execution, could be invoked multiple times
	 */
	public IdMapping<ComponentOutput> getOutputs() {
		// Data output nodes are resolved first and keep their full output. A node listed only
		// among container outputs gets its record channels dropped: for example, node "b"
		// connected only through containers yields ComponentOutput(null, containers, empty). A
		// node in both lists is already in ti and is skipped. Repeated calls reuse earlier init,
		// input and cache state, because those steps are guarded by the executor's sets.
		try {
			Map<String, ComponentOutput> ti = new LinkedHashMap<String, ComponentOutput>();
			Set<String> dataOutNodes = new LinkedHashSet<String>();
			Set<String> containerOutNodes = new LinkedHashSet<String>();
			Connections dCon = stream.getDataConnections();
			if (dCon != null) {
				dataOutNodes.addAll(dCon.getOutputNodes());
			}
			Connections cCon = stream.getContainerConnections();
			if (cCon != null) {
				containerOutNodes.addAll(cCon.getOutputNodes());
			}
			log.debug("Get outputs from " + dataOutNodes.size() + " nodes");
			for (String id : dataOutNodes) {
				ComponentOutput co = getOutput(id);
				if (co != null) {
					ti.put(id, co);
				}
			}
			for (String id : containerOutNodes) {
				if (!ti.containsKey(id)) {
					ComponentOutput co = getOutput(id);
					if (!dataOutNodes.contains(id)) {
						co = new ComponentOutput(null, co.getContainerChannel(), co.getEmptyChannel());
					}
					if (co != null) {
						ti.put(id, co);
					}
				}
			}
			return new IdMapping<ComponentOutput>(ti);
		} catch (LocException e) {
			// Localized exceptions pass through unchanged; anything else is wrapped in the generic
			// AEQAF0000E error.
			throw e;
		} catch (Exception e) {
			throw new AFException(new LocMsg(Messages.AEQAF0000E), e);
		}
	}

	/**
	 * Execute the stream, then terminate
	 */
	public void executeAndTerminate() {
		// terminate runs even when execute throws, so components and managers are still released.
		try {
			execute();
		} finally {
			terminate();
		}
	}

	/**
	 * Run stream's execution
	 */
	public void execute() {
		// The outer catch also sees the AFException made by the inner wrap, so the ErrorListener
		// is told of every runtime failure before it is rethrown.
		try {
			try {
				runner.apply(getOutputs());
			} catch (LocException e) {
				throw e;
			} catch (Exception e) {
				throw new AFException(new LocMsg(Messages.AEQAF0000E), e);
			}
		} catch (RuntimeException e) {
			ExecutionListener executionListener = context.getExecutionListener();
			if (executionListener instanceof ErrorListener) {
				((ErrorListener) executionListener).onError(e);
			}
			throw e;
		}
	}

	/**
	 * Executes in an asynchronous manner, calling the given callback when
	 * execution is finalized.
	 * 
	 * @param f callback invoked when the async execution is done, may be null
	 */
	public void executeAsync(final Function0Unit f) {
		// The callback runs in the finally block, so it is called after success and after failure
		// alike; a failure still propagates on the worker thread after the callback.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					execute();
				} finally {
					if (f != null) {
						f.apply();
					}
				}
			}
		}, "StreamExecutor-executeAsync");
		t.start();
	}

	/**
	 * Completion is reported only after the listener's onOutputs returns; an exception thrown by
	 * that listener goes to the ErrorListener just like a resolution failure.
	 */
	public void getOutputsAsync(final OutputsListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		        ExecutionListener executionListener = context.getExecutionListener();
				try {
					listener.onOutputs(getOutputs());
	                if (executionListener instanceof CompletionListener) {
	                    ((CompletionListener) executionListener).onComplete();
	                }
				} catch (RuntimeException e) {
	                if (executionListener instanceof ErrorListener) {
	                    ((ErrorListener) executionListener).onError(e);
	                }
	                throw e;
				}
			}
		}, "StreamExecutor-getOutputsAsync");
		t.start();		
	}
	
	/**
	 * Each top-level request starts with an empty path set, so cycle detection covers only the
	 * current recursive walk.
	 */
	private ComponentOutput getOutput(String id) {
		Set<String> nodesInputsNotResolved = new LinkedHashSet<String>();
		return getOutput(id, nodesInputsNotResolved);
	}
	
	/**
	 * unresolvedInputs holds the ids on the current recursion path; meeting one again means a
	 * cycle. The steps run in a fixed order: validate parameters, collect application and upstream
	 * inputs, init once, set inputs once, then read the output channels.
	 */
	private ComponentOutput getOutput(String id, Set<String> unresolvedInputs) {

		if (unresolvedInputs.contains(id)) {
			// this exception might occur if the stream has cycled path between
			// two nodes where only one of them (or none of them) is cached
			throw new AFException(new LocMsg(Messages.AEQAF0105E, id, id));
		}

		unresolvedInputs.add(id);

		StreamComponent comp = stream.getComponents().getComponentById(id);

		log.debug("Get component " + id + " output.");

		if (comp != null) {

			AnalyticComponent analyticComponent = getComponent(comp);

			// validation on parameters of a node, before building 
			ParamsValidator validator = ParamsValidatorService.get().getValidator();
			ComponentDescriptor descriptor = analyticComponent.getDescriptor();
			Parameters params = comp.getParameters();
			if(descriptor != null){
				ParamsValidator.ValidationResult result = validator.validateParams(comp.getModuleId() + ":" + comp.getComponentId(),
						params, descriptor.getSupportedParameters());
				// The validated parameter set replaces the node's raw parameters and is what init
				// receives below.
				params = result.getParameters();
				
				MessageService msgService = getMessageService(analyticComponent);
				if(msgService != null){
					Collection<Message> messages = result.getMessages();
					for(Message msg : messages){
						msgService.sendMessage(msg);
					}
				}
			}

			List<RecordChannel> inputRecordChannels = resolveApplicationChannels(id, stream.getApplicationInputData());
			List<ContainerChannel> inputContainerChannels = getChannels(stream.getApplicationInputContainers(), id);

			// A node whose own output is already cached had its inputs wired on the earlier pass,
			// so its upstream nodes are not walked again.
			if (!cachingState.contains(id)) {

				resolveDataChannels(id, inputRecordChannels, unresolvedInputs);
				resolveContainerChannels(id, inputContainerChannels, unresolvedInputs);

			}

			// The check is made outside the lock and only the add happens under it; an exception
			// from init leaves the id out of initted, so release is never called for that
			// component.
			if (!initted.contains(id)) {
				log.debug("Init analytic component " + id);
				analyticComponent.init(new ComponentContextImpl(context, config,
						/* here a ContainerService should always be provided */
						containerManager != null ? containerManager.getContainerService(comp) : null,
						/* here a TempFileService should always be provided */
						tempFileManager != null ? tempFileManager.getTempFileService(comp.getModuleId(), comp.getComponentId()) : null,
						getMessageService(analyticComponent)), params);
				synchronized (this) {
					initted.add(id);
				}
			}

			// An empty input list never triggers setInputData, and a component that already
			// received inputs is not given them again.
			if (!inputRecordChannels.isEmpty() && !setRecordInputs.contains(id)) {
				log.debug("Component " + id + " gets " + inputRecordChannels.size() + " input RecordChannel(s)");
				analyticComponent.setInputData(AFUtils.toTraversableBuilder(inputRecordChannels));
				setRecordInputs.add(id);
			}

			if (!inputContainerChannels.isEmpty() && !setContainerInputs.contains(id)) {
				log.debug("Component " + id + " gets " + inputContainerChannels.size() + " input ContainerChannel(s)");
				analyticComponent.setInputContainers(AFUtils.toTraversableBuilder(inputContainerChannels));
				setContainerInputs.add(id);
			}


			Traversable<RecordChannel> outRecords = null;
			ContainerChannel outContainers = null;
			EmptyChannel emptyChannel = null;

			// These checks are independent, so one component may expose record, container and
			// empty channels at once.
			if (analyticComponent instanceof RecordProducer) {
				log.debug("Get output record channel for: " + analyticComponent.getClass());
				outRecords = ProxyBuilder.makeRecordChannel(((RecordProducer) analyticComponent).getRecordChannels());
			}

			if (analyticComponent instanceof ContainerProducer) {
				log.debug("Get output container channel for: " + analyticComponent.getClass());
				ContainerChannel outputContainerChannel = ((ContainerProducer) analyticComponent).getContainerChannel();
				outContainers = ProxyBuilder.makeContainerChannel(outputContainerChannel);
			}

			if (analyticComponent instanceof EmptyProducer) {
				log.debug("Component " + id + " is a EmptyProducer");
				emptyChannel = ((EmptyProducer) analyticComponent).getEmptyChannel();
			}

			// The id is removed only on success, so sibling inputs that share an upstream node are
			// not mistaken for a cycle.
			unresolvedInputs.remove(id);

			return new ComponentOutput(outRecords, outContainers, emptyChannel);
		}
		// An id that is not in the stream's component list fails with AEQAF0003E.
		throw new AFException(new LocMsg(Messages.AEQAF0003E, id));
	}

	/**
	 * With a cache manager, Cacheable channels are written once under "app-" + id and then read
	 * back, while other channels are passed through directly; the result lists the direct channels
	 * first and the cached ones after them. Without a cache manager, every built channel is passed
	 * through as is.
	 */
	private List<RecordChannel> resolveApplicationChannels(String id, IdMapping<TraversableBuilder<RecordChannel>> appData) {
		List<RecordChannel> inputRecordChannels = new ArrayList<RecordChannel>();
		if (cacheManager != null && appData != null) {
			TraversableBuilder<RecordChannel> item = appData.getItem(id);
			if (item != null) {
				String name = "app-" + id;
				Traversable<RecordChannel> cacheChannels = null;
				Set<RecordChannel> cacheables = new LinkedHashSet<RecordChannel>();
				Traversable<RecordChannel> tr = item.build();
				while (tr.hasNext()) {
					RecordChannel recordChannel = tr.next();
					if (recordChannel instanceof CancelListener){
						internalCancelListeners.add((CancelListener)recordChannel);
					}
					if (recordChannel instanceof Cacheable) {
						cacheables.add(recordChannel);
					} else {
						inputRecordChannels.add(recordChannel);
					}
				}
				if (!cacheables.isEmpty()) {
					if (!cachingState.contains(name)) {
						log.debug("Caching application channel " + name);
						cacheManager.writeChannels(name, AFUtils.toTraversable(cacheables.iterator()));
						cachingState.add(name);
					}
					cacheChannels = cacheManager.getChannels(name);
					while (cacheChannels.hasNext()) {
						inputRecordChannels.add(cacheChannels.next());
					}
				}
			}
		} else {
			if (appData != null) {
				TraversableBuilder<RecordChannel> node = appData.getItem(id);
				if (node != null) {
					AFUtils.addTraversableToCollection(inputRecordChannels, node.build());
				}
			}
		}
		return inputRecordChannels;
	}
	
	/**
	 * Returns null when the execution listener is not a MessageListener; otherwise messages are
	 * tagged with the module and component ids read from the descriptor at send time.
	 */
	private MessageService getMessageService(final AnalyticComponent analyticComponent){
		ExecutionListener executionListener = context.getExecutionListener();
		if(executionListener instanceof MessageListener){
			final MessageListener messageListener = (MessageListener) executionListener;
			return new MessageService(){
				@Override
				public void sendMessage(Message message){
					final ComponentDescriptor descriptor = analyticComponent.getDescriptor();
					final String moduleId = descriptor.getModuleId();
					final String compId = descriptor.getComponentId();
					messageListener.onMessage(moduleId, compId, message);
				}
			};
		}
		return null;
	}

	/**
	 * Each upstream node must be a RecordProducer, otherwise AEQAF0004E. Example: if A feeds B and
	 * C and A is flagged for caching, resolving B runs A, writes its channels under "A" and marks
	 * it cached; C then reads "A" from the cache without calling getOutput for A again.
	 */
	private void resolveDataChannels(String id, List<RecordChannel> inputRecordChannels, Set<String> unresolvedInputs) {
		Connections dataConnections = stream.getDataConnections();
		Set<String> dataInputs = dataConnections != null ? dataConnections.getInputs(id) : null;
		if (dataInputs != null) {
			for (String e : dataInputs) {
				StreamComponent sc = stream.getComponents().getComponentById(e);
				AnalyticComponent ce = getComponent(sc);
				if (!(ce instanceof RecordProducer)) {
					throw new AFException(new LocMsg(Messages.AEQAF0004E, e));
				} else {
					if (cachingState.contains(e)) {
						Traversable<RecordChannel> ch = cacheManager.getChannels(e);
						AFUtils.addTraversableToCollection(inputRecordChannels, ch);
					} else {
						ComponentOutput out = getOutput(e, unresolvedInputs);
						Traversable<RecordChannel> recordChannel = out.getRecordChannels();
						if (recordChannel != null) {
							if (cacheOutput(e)) {
								// The live channels are consumed into the cache and the consumer
								// gets the cached copies, so the cache entry and the live channels
								// are not both read by it.
								cacheManager.writeChannels(e, recordChannel);
								AFUtils.addTraversableToCollection(inputRecordChannels, cacheManager.getChannels(e));
								cachingState.add(e);
							} else {
								AFUtils.addTraversableToCollection(inputRecordChannels, recordChannel);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Container inputs are never cached; each upstream node must be a ContainerProducer, otherwise
	 * AEQAF0005E, and a null container channel is simply not added.
	 */
	private void resolveContainerChannels(String id, List<ContainerChannel> inputContainerChannels, Set<String> unresolvedInputs) {
		Connections containerConnections = stream.getContainerConnections();
		if (containerConnections != null) {
			Set<String> containerInputs = containerConnections.getInputs(id);
			if (containerInputs != null) {
				for (String e : containerInputs) {
					AnalyticComponent ce = getComponent(stream.getComponents().getComponentById(e));
					if (!(ce instanceof ContainerProducer)) {
						throw new AFException(new LocMsg(Messages.AEQAF0005E, e));
					} else {
						ComponentOutput out = getOutput(e, unresolvedInputs);
						ContainerChannel containerChannel = out.getContainerChannel();
						if (containerChannel != null) {
							inputContainerChannels.add(containerChannel);
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps the single application item for this id in a mutable list, or returns an empty list,
	 * so callers can append upstream channels to it.
	 */
	private <T> List<T> getChannels(IdMapping<T> appChannels, String id) {
		if (appChannels != null) {
			T t = appChannels.getItem(id);
			if (t != null) {
				List<T> set = new ArrayList<T>();
				set.add(t);
				return set;
			}
		}
		return new ArrayList<T>();
	}

	/**
	 * Caching happens only when a cache manager exists and the stream node asks for it.
	 */
	private boolean cacheOutput(String id) {
		StreamComponent sc = stream.getComponents().getComponentById(id);
		return cacheManager != null && sc.cacheOutput();
	}

	/**
	 * Terminates the execution, calling the {@link AnalyticComponent#release()} method
	 * of all the involved components and do the required cleanup of resources
	 * 
	 * This method is thread-safe
	 */
	public void terminate() {
		// Release failures are logged rather than thrown, so one failing component does not stop
		// the others or the manager cleanup. Internal cancel listeners are notified before the
		// list is cleared, and terminated is set last, after which cancel does nothing.
		synchronized (this) {
			for (String id : initted) {
				try {
					AnalyticComponent component = getComponent(stream.getComponents().getComponentById(id));
					component.release();
				} catch (Exception e) {
					log.error("Failed in releasing " + id + " component", e);
				}
			}
			initted.clear();
			loadedComponents.clear();
			cachingState.clear();
			setRecordInputs.clear();
			setContainerInputs.clear();
			cancelInternals();
			internalCancelListeners.clear();
			if (cacheManager != null) {
				try {
					cacheManager.release();
				} catch (Exception e) {
					log.error("Failed in releasing cacheManager " + cacheManager, e);
				}
			}
			if (containerManager != null) {
				try {
					containerManager.release();
				} catch (Exception e) {
					log.error("Failed in releasing container manager" + containerManager, e);
				}
			}
			terminated = true;
		}
	}
	
	/**
	 * Reads the volatile flag without locking, so other threads see terminate's result.
	 */
	public boolean terminated() {
		return terminated;
	}

	/**
	 * Cancels the stream's execution
	 * This method is thread-safe
	 */
	public void cancel() {
		// The runner is cancelled first, then every initialised component; a component that fails
		// to cancel is logged and the rest are still cancelled.
		synchronized (this) {
			if (!terminated) {
				if (runner != null) {
					runner.onCancel();
				}
				for (String id : initted) {
					try {
						getComponent(stream.getComponents().getComponentById(id)).cancel();
					} catch (Exception e) {
						log.error("Failed in canceling " + id + " component", e);
					}
				}
				cancelInternals();
			}
		}
	}

	/**
	 * Notifies listeners in registration order, which is the order their application channels were
	 * built.
	 */
	private void cancelInternals(){
		for(CancelListener cancel: internalCancelListeners){
			cancel.onCancel();
		}

	}
}
