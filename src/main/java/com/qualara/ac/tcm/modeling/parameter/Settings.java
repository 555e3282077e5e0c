/*
 * Holds the modeling parameters, data-layout indexes and job-distribution flags for one run as
 * plain mutable fields behind getters and setters. Several numeric fields start at -1 and keep
 * that value until their setter runs. A few values are derived rather than stored: the container
 * name and the first target index both depend on jobID. The flattened dimension-and-metric index
 * array is built from the stored index list plus the metric index.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings is a carrier of all parameters and related settings.
 */
public class Settings {

	/**
	 * Stays null until setFieldList runs, so getFieldList returns null before then.
	 */
	private List<ComplexField> complexFieldList = null;

	private int maxNumberOfPredictor = 20;
	/**
	 * Stays true unless the two-argument setter is called with false.
	 */
	private boolean useDefaultValueOfMaxNumberOfPredictor = true;
	/**
	 * Set together with maxLagSource by the two-argument setter; -1 until a setter runs.
	 */
	private int maxLag = -1;
	private String maxLagSource = null;
	/**
	 * Both epsilons start at -1 and keep it until their setters run.
	 */
	private double epsilon = -1;
	private double epsilon2 = -1;
	private double confidenceLevel = 0.95;

	private boolean isDataEncoded = false;
	private List<Integer> dimFieldIndexList = null;
	private int metricFieldIndex = -1;
	private int valuesFieldIndex = -1;	//long data format
	
	private int numberOfTimePoints = -1;
	private int numberOfTimeSeries = -1;
	
	//The following fields are for mapreduce distribution
	private Set<FieldID> globalTargetList = new HashSet<FieldID>();
	private JobType jobType = JobType.DataPreparationMR;
	private int modelsPerJob = 100;
	/**
	 * Zero marks a non-worker node for isWorker; any other value makes this a worker and feeds
	 * getFirstTarget.
	 */
	private int jobID = 0;
	
	private boolean exportCovarianceMatrix = false;
	private boolean hasValidModel = false;
	private ACMessageService messageService = null;
	
	/**
	 * MPP paralleling in TCM means that multiple modeling nodes works on same
	 * data set and TSDP is disabled. And MR paralleling means that there is TSDP
	 * node and multiple GOM/modeling nodes works on the reduced data.
	 */
	private boolean useTaskParallel = false;

	/**
	 * the flag that indicated whether the current component is a mapper.
	 */
	private boolean isTaskParallelMapper = false;
	
	private boolean exportTop23=false;

	public void setFieldList(Collection<ComplexField> fieldList) {
		// Copies the given collection, so later changes to the caller's collection do not reach
		// this list; a null argument throws NullPointerException from the ArrayList constructor.
		this.complexFieldList = new ArrayList<ComplexField>(fieldList);
	}

	public List<ComplexField> getFieldList() {
		return complexFieldList;
	}
	
	public int getMaxNumberOfPredictor() {
		return maxNumberOfPredictor;
	}

	public boolean isUseDefaultValueOfMaxNumberOfPredictor() {
		return useDefaultValueOfMaxNumberOfPredictor;
	}
	
	public void setMaxNumberOfPredictor(int maxNumberOfPredictor) {
		// The one-argument form always resets the default flag to true, discarding an earlier
		// false.
		setMaxNumberOfPredictor(maxNumberOfPredictor, true);
	}

	public void setMaxNumberOfPredictor(int maxNumberOfPredictor, boolean useDefaultValueOfMaxNumberOfPredictor) {
		this.maxNumberOfPredictor = maxNumberOfPredictor;
		this.useDefaultValueOfMaxNumberOfPredictor = useDefaultValueOfMaxNumberOfPredictor;
	}
	
	public int getMaxLag() {
		return maxLag;
	}
	
	public String getMaxLagSource() {
		return maxLagSource;
	}
	
	public void setMaxLag(int maxLag) {
		// The one-argument form always clears the lag source back to null.
		setMaxLag(maxLag, null);
	}

	public void setMaxLag(int maxLag, String maxLagSource) {
		this.maxLag = maxLag;
		this.maxLagSource = maxLagSource;
	}

	public double getEpsilon() {
		return epsilon;
	}

	public void setEpsilon(double epsilon) {
		this.epsilon = epsilon;
	}

	public double getEpsilon2() {
		return epsilon2;
	}

	public void setEpsilon2(double epsilon) {
		this.epsilon2 = epsilon;
	}

	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
	
	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
	
	public JobType getJobType() {
		return this.jobType;
	}

	public void setNumberOfTimePoints(int n) {
		this.numberOfTimePoints = n;
	}

	public int getNumberOfTimePoints() {
		return this.numberOfTimePoints;
	}

	public void setNumberOfTimeSeries(int n) {
		this.numberOfTimeSeries = n;
	}

	public int getNumberOfTimeSeries() {
		return this.numberOfTimeSeries;
	}

	public Set<FieldID> getGlobalTargetList() {
		return globalTargetList;
	}

	public void setGlobalTargetList(Set<FieldID> globalTargetList) {
		this.globalTargetList = globalTargetList;
	}

	public int getModelsPerJob() {
		return modelsPerJob;
	}

	public void setModelsPerJob(int modelsPerJob) {
		this.modelsPerJob = modelsPerJob;
	}
	
	/**
	 * Example: jobID 3 and not a task-parallel mapper gives "TCMXML3"; jobID 0, or any mapper,
	 * gives plain "TCMXML".
	 */
	public String getTCMXMLContainerName() {
		String name = "TCMXML";
		// if current node is a worker node and not task parallel
		// mapper, add job ID to the name
		if (this.isWorker() && !isTaskParallelMapper()) {
			name += this.jobID;
		}
		return name;
	}
	
	public void setJobID(int jobID) {
		this.jobID = jobID;
	}

	public int getJobID() {
		return this.jobID;
	}
	
	public boolean isWorker() {
		// Any nonzero jobID counts, including negative ones.
		return jobID != 0;
	}

	public boolean isDataEncoded() {
		return isDataEncoded;
	}

	public void setDataEncoded(boolean isDataEncoded) {
		this.isDataEncoded = isDataEncoded;
	}

	/**
	 * Keeps the caller's list reference, not a copy.
	 */
	public void setDimensionMetricFieldIndex(List<Integer> dimFieldList, int metricField) {
		this.metricFieldIndex = metricField;
		this.dimFieldIndexList = dimFieldList;
	}

	public List<Integer> getDimFieldIndexList() {
		return dimFieldIndexList;
	}

	public int getMetricFieldIndex() {
		return metricFieldIndex;
	}

	/**
	 * Builds the dimension indexes followed by the metric index. Example: dims [2, 5] and metric 7
	 * give [2, 5, 7]. A null or empty list gives just [7].
	 */
	public int[] getDimensionMetricFieldIndex() {
		int[] d = new int[1];
		if (dimFieldIndexList != null) {
			int s = dimFieldIndexList.size();
			d = new int[s+1];
			for (int i=0;i<s;++i) {
				d[i] = dimFieldIndexList.get(i).intValue();
			}
		}
		// The metric index always goes in the last slot, whatever the list size.
		d[d.length-1] = metricFieldIndex;
		//times field is not returned
		return d;
	}
	
	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}
	
	public void setValuesFieldIndex(int valuesFieldIndex) {
		this.valuesFieldIndex = valuesFieldIndex;
	}

	public boolean isExportCovarianceMatrix() {
		return exportCovarianceMatrix;
	}

	public void setExportCovarianceMatrix(boolean exportCovarianceMatrix) {
		this.exportCovarianceMatrix = exportCovarianceMatrix;
	}
	
	public boolean isExportTop23() {
		return exportTop23;
	}

	public void setExportTop23(boolean exportTop23) {
		this.exportTop23 = exportTop23;
	}
	
	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}

	public boolean hasValidModel() {
		return hasValidModel;
	}

	public void setHasValidModel(boolean hasValidModel) {
		this.hasValidModel = hasValidModel;
	}

	public boolean isUseTaskParallel() {
		return useTaskParallel;
	}

	/**
	 * Set the way data will be parallelized.
	 * 
	 * @param useTaskParallel whether task parallel is used
	 */
	public void setParallelType(boolean useTaskParallel) {
		this.useTaskParallel = useTaskParallel;
	}

	public boolean isTaskParallelMapper() {
		return isTaskParallelMapper;
	}

	public void setTaskParallelMapper(boolean isTaskParallelMapper) {
		this.isTaskParallelMapper = isTaskParallelMapper;
	}

	public int getFirstTarget() {
		// Example: jobID 3 with 100 models per job gives 200, and jobID 1 gives 0. jobID 0 gives
		// -modelsPerJob.
		return (jobID - 1)*modelsPerJob;
	}
}
