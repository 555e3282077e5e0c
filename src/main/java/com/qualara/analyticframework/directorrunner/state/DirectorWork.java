/*
 * Bundles what one director iteration needs into one value: plan, director, inputs, listener,
 * parameters, prior results, context path and an initialization flag. Callers change it by
 * building a new copy, either through Builder, whose build copies its working object, or through
 * refreshPlan, which copies it and re-reads the plan from the director. Copies share the
 * referenced objects rather than duplicating them, so all copies of one work item see the same
 * director and results. The two exceptions to copy-on-change are initialize and the lazy plan
 * fetch in getExecutionPlan, which both update the instance itself.
 */
package com.qualara.analyticframework.directorrunner.state;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorrunner.DirectorExecutionListener;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.path.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirectorWork {

	private ExecutionPlan execPlan;
	private int numTotalIteration;
	private int iterationNum;
	private ExecutionDirector director;
	private DataModel inputDataModel;
	private ContainerChannel inputContainerChannel;
	private DirectorExecutionResults data;
	private DirectorExecutionListener executionListener;
	private Parameters parameters;
	private Path contextPath;
	private boolean isDirInitialized = false;
	private DirectorWork() {

	}

	/**
	 * Copies each field by reference. Any new field must also be added here, or copies made by
	 * build and refreshPlan will lose it.
	 */
	public DirectorWork(DirectorWork other) {
		this.execPlan = other.execPlan;
		this.numTotalIteration = other.numTotalIteration;
		this.iterationNum = other.iterationNum;
		this.director = other.director;
		this.inputDataModel = other.inputDataModel;
		this.inputContainerChannel = other.inputContainerChannel;
		this.executionListener = other.executionListener;
		this.parameters = other.parameters;
		this.data = other.data;
		this.contextPath = other.contextPath;
		this.isDirInitialized = other.isDirInitialized;
	}

	/**
	 * Sets the flag only when f returns true. A false result leaves the flag as it was, so once
	 * set it is never cleared here. A null Boolean from f throws NullPointerException on unboxing.
	 */
	public void initialize(Function1<ExecutionDirector,Boolean> f) {
		if (f.apply(director)){
			isDirInitialized = true;
		}
	}
	
	
	public boolean isDirectorInitialized(){
		return this.isDirInitialized;
	}
	
	/**
	 * Leaves this instance untouched and returns a copy whose plan is fetched anew from the
	 * director, so callers must keep the returned object.
	 */
	public DirectorWork refreshPlan() {
		DirectorWork nd = new DirectorWork(this);
		nd.execPlan = nd.director.getExecutionPlan();
		return nd;
	}

	public DirectorExecutionResults getData() {
		return data;
	}

	/**
	 * Keeps, in iteration order, every result whose location equals name; for example, two of five
	 * results at "out" give a two-entry DirectorExecutionResults. Returns null, not an empty set,
	 * when data is null or nothing matches. A null name throws NullPointerException.
	 */
	public DirectorExecutionResults dataByName(String name){
		List<DirectorExecutionResults.Result> ret = new ArrayList<>();
		if (data != null){
			Iterator<DirectorExecutionResults.Result> it = data.iterator();
			while(it != null && it.hasNext()){
				DirectorExecutionResults.Result res = it.next();
				if (name.equals(res.getLocation())){
					ret.add(res);
				}
			}
		}			
		return ret.isEmpty() ? null : new DirectorExecutionResults(ret);
	}
	
	
	/**
	 * Asks the director only while no plan is set, then caches the plan on this instance. A
	 * director must be present whenever the plan is still null.
	 */
	public ExecutionPlan getExecutionPlan() {
		if (execPlan == null) {
			execPlan = this.director.getExecutionPlan();
		}
		return execPlan;
	}

	public int numIterations() {
		return this.numTotalIteration;
	}

	public int iterationNum() {
		return this.iterationNum;
	}

	public ExecutionDirector getDirector() {
		return this.director;
	}

	public DataModel getInputDataModel() {
		return this.inputDataModel;
	}

	public ContainerChannel getInputContainerChannel() {
		return this.inputContainerChannel;
	}

	public Parameters getParameters() {
		return this.parameters;
	}

	public DirectorExecutionListener getExecutionListener() {
		return this.executionListener;
	}

	public Path getContextPath() {
		return contextPath;
	}

	public static class Builder {
		/**
		 * Working object that the setters mutate. It is never handed out directly.
		 */
		private DirectorWork THIS = new DirectorWork();

		public Builder() {

		}

		public Builder(DirectorWork other) {
			THIS = new DirectorWork(other);
		}

		public Builder setExecutionPlan(ExecutionPlan execPlan) {
			THIS.execPlan = execPlan;
			return this;
		}

		public Builder setNumIteration(int totalIterationNum){
			THIS.numTotalIteration=totalIterationNum;
			return this;
		}
		
		public Builder setIterationNum(int iterationNum) {
			THIS.iterationNum = iterationNum;
			return this;
		}

		public Builder setDirector(ExecutionDirector director) {
			THIS.director = director;
			return this;
		}

		public Builder setInputContainers(ContainerChannel containers) {
			THIS.inputContainerChannel = containers;
			return this;
		}

		public Builder setInputDataModel(DataModel dataModel) {
			THIS.inputDataModel = dataModel;
			return this;
		}

		public Builder setExecutionListener(DirectorExecutionListener listener) {
			THIS.executionListener = listener;
			return this;
		}

		public Builder setParameters(Parameters params) {
			THIS.parameters = params;
			return this;
		}

		public Builder setData(DirectorExecutionResults data) {
			THIS.data = data;
			return this;
		}

		public Builder setContextPath(Path contextPath) {
			THIS.contextPath = contextPath;
			return this;
		}
		
		public Builder setDirectorInitializationState(boolean isInitialized){
			THIS.isDirInitialized = isInitialized;
			return this;
		}
		
		
		/**
		 * Returns a copy, so setters called after build leave work items already built unchanged
		 * and the builder can be reused for the next one.
		 */
		public DirectorWork build() {
			return new DirectorWork(THIS);
		}

	};
}
