package com.qualara.utilities.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after a prefix and a running number, e.g. "TCPSserver-1".
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, name + "-" + count.incrementAndGet());
	}
}
