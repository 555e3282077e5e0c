package com.qualara.analyticframework.directorapi;

/**
 * A director that tells when the operations that follow it may be joined with its current job.
 */
public interface PostOperationsAssist {

	boolean canPiggyback();
}
