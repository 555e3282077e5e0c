package com.qualara.analyticframework.api.listeners;

/**
 * Base type of the listeners that an application hands to an execution through its
 * ExecutionContext; an execution tells each one what its sub-interfaces listen for.
 */
public interface ExecutionListener {
}
