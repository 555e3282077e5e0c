package com.qualara.utilities.futures;

import com.qualara.utilities.functional.Function0;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs functions asynchronously on an executor.
 */
public class Futures {
	private final ExecutorService executor;

	private Futures(ExecutorService executor) {
		this.executor = executor;
	}

	public static Futures make(ExecutorService executor) {
		return new Futures(executor);
	}

	/**
	 * Submits the function to the executor; an exception it throws is kept in the returned future.
	 */
	public <T> Future<T> future(final Function0<T> f) {
		return executor.submit(new Callable<T>() {
			@Override
			public T call() {
				return f.apply();
			}
		});
	}
}
