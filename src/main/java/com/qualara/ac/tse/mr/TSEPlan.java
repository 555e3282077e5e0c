/*
 * Base for the job plans: keeps the component parameters and settings given at construction and
 * the job properties passed later through setProperties, and gives no mapper or reducer count hint
 * unless a subclass overrides it.
 */
package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

abstract public class TSEPlan implements JobAware, JobDimension, DataParallelPlan {
	protected MutableParameters params;	
	/**
	 * Stays null until setProperties is called, so subclasses check it before reading.
	 */
	protected Properties props;
	protected TSESettings settings;

	public TSEPlan(MutableParameters params, TSESettings settings) {
		this.params = params;
		this.settings = settings;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(Properties props) {
		this.props = props;
	}
}
