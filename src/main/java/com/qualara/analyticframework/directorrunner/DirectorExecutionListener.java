package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.listeners.CancelListener;
import com.qualara.analyticframework.api.listeners.ErrorListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;

/**
 * Told how the run of a director's work goes: its progress and messages, and its end by success,
 * error or cancel.
 */
public interface DirectorExecutionListener extends MessageListener, CancelListener, ErrorListener {

	void onSuccess(DirectorExecutionResults result);

	void onProgress(float progress);
}
