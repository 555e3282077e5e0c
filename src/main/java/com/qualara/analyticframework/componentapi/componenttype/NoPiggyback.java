package com.qualara.analyticframework.componentapi.componenttype;

/**
 * Marks a director whose last job may not be joined with the jobs that follow it.
 */
public interface NoPiggyback {
}
