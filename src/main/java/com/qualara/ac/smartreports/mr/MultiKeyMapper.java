package com.qualara.ac.smartreports.mr;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an SRMapper in a map component and keys its result for the reducers.
 */
public class MultiKeyMapper {

	/** the key of the single mapper result */
	public static final String RESULT_KEY = "1";

	private final SRMapper mapper = new SRMapper();

	/**
	 * @param sharedData the shared var list of the job, or null to use varList
	 */
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		if (sharedData != null) {
			varList = new VarList();
			try {
				varList.readObject(sharedData);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
		}
		mapper.initialize(parameters, varList, new ProgressListener(), new CancelInfo());
	}

	public void processRecords(RecordIterator records) {
		mapper.processRecords(records);
	}

	public Map<String, ACSerializable> getMapperResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		result.put(RESULT_KEY, mapper.getResult());
		return result;
	}
}
