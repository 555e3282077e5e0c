package com.qualara.ac.svm.admmhelper;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;

/**
 * Reads what an ADMM mapper hands to the SVM mapper as its client.
 */
public class ADMMHelper {

	/**
	 * Adds the statistics of each record of the channel to those read so far.
	 *
	 * @param settings the settings of the run, unused by the sums
	 * @param previous the statistics read so far, or null
	 * @return the statistics with the channel's added
	 */
	public static SVMAccumStats extractResultFromADMMMapper(RecordIterator records, SVMSettings settings,
			SVMAccumStats previous) {
		SVMAccumStats result = previous == null ? new SVMAccumStats() : previous;
		while (records.hasNext()) {
			result.merge(ACSerializationUtils.readObject(SVMAccumStats.class, records.next()));
		}
		return result;
	}
}
