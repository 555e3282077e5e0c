package com.qualara.analyticframework.impl;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps the channels that a component gives out, and the iterators they give, in proxies of all
 * their interfaces (so a custom or cacheable channel stays one) that run each call with the
 * component's class loader as the thread's context class loader; a component loaded from a jar of
 * its own then finds its classes and resources whichever thread pulls its data.
 */
public class ProxyBuilder {

	public static Traversable<RecordChannel> makeRecordChannel(final Traversable<? extends RecordChannel> channels) {
		if (channels == null) {
			return null;
		}
		return new Traversable<RecordChannel>() {
			@Override
			public boolean hasNext() {
				return channels.hasNext();
			}

			@Override
			public RecordChannel next() {
				return proxy(channels.next());
			}
		};
	}

	public static ContainerChannel makeContainerChannel(ContainerChannel channel) {
		return proxy(channel);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(final T target) {
		if (target == null || Proxy.isProxyClass(target.getClass())) {
			return target;
		}
		final ClassLoader loader = target.getClass().getClassLoader();
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			collectInterfaces(c, interfaces);
		}
		return (T) Proxy.newProxyInstance(loader, interfaces.toArray(new Class<?>[interfaces.size()]),
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Thread thread = Thread.currentThread();
						ClassLoader previous = thread.getContextClassLoader();
						thread.setContextClassLoader(loader);
						try {
							Object result = method.invoke(target, args);
							String name = method.getName();
							// iterators handed out by the channel run the same way
							if (name.equals("getRecordIterator") || name.equals("getContainerIterator")) {
								return proxy(result);
							}
							return result;
						} catch (InvocationTargetException e) {
							throw e.getCause();
						} finally {
							thread.setContextClassLoader(previous);
						}
					}
				});
	}

	private static void collectInterfaces(Class<?> c, Set<Class<?>> interfaces) {
		for (Class<?> i : c.getInterfaces()) {
			if (interfaces.add(i)) {
				collectInterfaces(i, interfaces);
			}
		}
	}
}
