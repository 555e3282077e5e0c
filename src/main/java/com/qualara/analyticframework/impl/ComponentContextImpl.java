/*
 * Supplies a component with the services handed in at construction and with the settings of one
 * execution context. Property, path and seed lookups pass straight through to that context. The
 * stream executor service it gives builds executors over the same context and config. Random
 * generators are seeded from the context seed combined with the caller's seed.
 */
package com.qualara.analyticframework.impl;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.Randomizer;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.directorrunner.AFApplicationInfo;

/**
 * The context a component of a stream is initialised with: the services of its executor, and the
 * settings of the execution context.
 */
public class ComponentContextImpl implements ComponentContext {

	/**
	 * Serves properties, path resolution and the context seed, and is also handed to every nested
	 * stream executor.
	 */
	private final ExecutionContext context;
	private final ExecutionConfig config;
	private final ContainerService containerService;
	private final TempFileService tempFileService;
	private final MessageService messageService;

	/**
	 * Stores its arguments as given, with no null checks, so a null service comes back as null
	 * from its getter.
	 */
	public ComponentContextImpl(ExecutionContext context, ExecutionConfig config, ContainerService containerService,
			TempFileService tempFileService, MessageService messageService) {
		this.context = context;
		this.config = config;
		this.containerService = containerService;
		this.tempFileService = tempFileService;
		this.messageService = messageService;
	}

	@Override
	public ContainerService getContainerService() {
		return containerService;
	}

	@Override
	public MessageService getMessageService() {
		return messageService;
	}

	@Override
	public TempFileService getTempFileService() {
		return tempFileService;
	}

	@Override
	public ApplicationInfo getApplicationInfo() {
		// A new instance on every call; this context keeps none.
		return new AFApplicationInfo();
	}

	/**
	 * Streams that the component runs use the same execution context and config as its own.
	 */
	@Override
	public StreamExecutorService getStreamExecutorService() {
		// Each call returns a new service object, and every executor it builds reads the context
		// and config fields captured here.
		return new StreamExecutorService() {
			@Override
			public StreamExecutor build(ExecutionStream execution) {
				return StreamExecutor.newExecutor(execution, context, config);
			}
		};
	}

	@Override
	public ContextProperties getProperties() {
		return context.getProperties();
	}

	@Override
	public String resolvePath(String path) {
		return context.resolvePath(path);
	}

	@Override
	public int getContextSeed() {
		return context.getContextSeed();
	}

	@Override
	public Randomizer getRandomizer(int seed) {
		// The cast to long must come before the shift, because an int shifted by 32 in Java is not
		// shifted at all, which would give contextSeed plus seed. With context seed 3 and seed 5
		// the result is 3 * 2^32 + 5 = 12884901893. A negative seed is sign-extended, so seed -1
		// gives 3 * 2^32 - 1.
		return new Randomizer(((long) context.getContextSeed() << 32) + seed);
	}

	/**
	 * A component of a stream is always given its data.
	 */
	@Override
	public boolean isNoDataMode() {
		return false;
	}
}
