package com.qualara.ac.stp.mr;

import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;

/**
 * Builds the finalizer of each STP job: that of the PPM job doing its work.
 */
public class STPMapReduceFactory {

	public static Finalizer createFinalizer(String jobName) {
		MapReduceJob job = MapReduceJob.fromString(jobName);
		return PPMMapReduceFactory.createFinalizer(job != null ? job.getPPMJob().name() : jobName);
	}
}
