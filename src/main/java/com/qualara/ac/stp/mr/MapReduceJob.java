package com.qualara.ac.stp.mr;

/**
 * The map-reduce jobs of the STP engine, in the order the director runs them, each the job of the
 * PPM engine that does its work.
 */
public enum MapReduceJob {
	MISSING_VALUE_DETECTING(com.qualara.ac.ppm.mr.MapReduceJob.MISSING_DETECTING),
	FIT_REGRESSION_MODEL(com.qualara.ac.ppm.mr.MapReduceJob.FIT_REGRESSION),
	FIT_AR_MODEL(com.qualara.ac.ppm.mr.MapReduceJob.FIT_AR_MODEL),
	FIT_MODEL_CHECK_GOODNESS(com.qualara.ac.ppm.mr.MapReduceJob.ESTIMATE_COVARIANCE),
	REFIT_AR_MODEL(com.qualara.ac.ppm.mr.MapReduceJob.REFIT_AR_MODEL),
	REFIT_REGRESSION_MODEL(com.qualara.ac.ppm.mr.MapReduceJob.REFIT_REGRESSION),
	MODEL_TEST(com.qualara.ac.ppm.mr.MapReduceJob.MODEL_TEST),
	TRAINING_INST(com.qualara.ac.ppm.mr.MapReduceJob.TRAINING_INST),
	POST_ESTIMATION(com.qualara.ac.ppm.mr.MapReduceJob.POST_ESTIMATION);

	private final com.qualara.ac.ppm.mr.MapReduceJob ppmJob;

	MapReduceJob(com.qualara.ac.ppm.mr.MapReduceJob ppmJob) {
		this.ppmJob = ppmJob;
	}

	/** @return the PPM job that does the work of this job */
	public com.qualara.ac.ppm.mr.MapReduceJob getPPMJob() {
		return ppmJob;
	}

	/** @return the job of the name, or null for a name that is no job */
	public static MapReduceJob fromString(String name) {
		for (MapReduceJob job : values()) {
			if (job.name().equals(name)) {
				return job;
			}
		}
		return null;
	}
}
