package com.qualara.analyticframework.api.pull;

/**
 * Marks an application record channel whose records the executor may write once to its cache and
 * read back from there.
 */
public interface Cacheable {
}
