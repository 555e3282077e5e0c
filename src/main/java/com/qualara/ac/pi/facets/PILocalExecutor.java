/*
 * Runs predictor importance in one process. It reads the model PMML from the input container, runs
 * one PIMapper over the record channel, passes that single result to a PIReducer, checks the
 * reduced counts, and writes the PMML with the importance values to the output containers. The
 * same PIPMMLHandler is used to read and then to write, so readPMML runs before writePMML.
 */
package com.qualara.ac.pi.facets;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.pi.evaluation.PIAnalysisSummary;
import com.qualara.ac.pi.evaluation.PIValues;
import com.qualara.ac.pi.i18n.Messages;
import com.qualara.ac.pi.pmml.PIPMMLHandler;
import com.qualara.ac.pi.serialize.PIReduceResult;
import com.qualara.ac.pi.settings.PISettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs predictor importance in this process: the map step over all the records, the reduce step
 * over its result, and the PMML with the importance values into the output containers, with the
 * checks of the director.
 */
public class PILocalExecutor {

	private final ComponentContext context;
	private final RecordChannel recordChannel;
	private final VarList varList;
	private final ReadableContainer inputContainer;
	private final List<ReadableContainer> outputContainers;

	public PILocalExecutor(ComponentContext context, RecordChannel recordChannel, VarList varList,
			ReadableContainer inputContainer, List<ReadableContainer> outputContainers, PISettings settings) {
		this.context = context;
		this.recordChannel = recordChannel;
		this.varList = varList;
		this.inputContainer = inputContainer;
		this.outputContainers = outputContainers;
	}

	/** @throws ACException if fewer than two record pairs are valid */
	public void run() {
		PIPMMLHandler pmmlHandler = new PIPMMLHandler(context, inputContainer, outputContainers);
		pmmlHandler.readPMML();
		PIMapper mapper = new PIMapper(context, recordChannel, varList);
		mapper.setInput(pmmlHandler.getPMML());
		mapper.run();
		// The reducer takes a list of map results; here the list holds only the local mapper's
		// result.
		List<ACSerializable> mapResults = new ArrayList<ACSerializable>();
		mapResults.add(mapper.getResult());
		PIReducer reducer = new PIReducer();
		reducer.setInput(mapResults);
		reducer.run();
		PIReduceResult result = (PIReduceResult) reducer.getResult();
		PIAnalysisSummary summary = (PIAnalysisSummary) result.getSerializableData(PIAnalysisSummary.class);
		// The pair count is a double and is truncated before the check, so at least two complete
		// pairs are required.
		if ((long) summary.getNumOfRecordPairs() < 2) {
			throw new ACException(Messages.NoEnoughValidRecords);
		}
		// Records skipped for a missing predictor value cause only a warning, not an error.
		if (summary.getNumOfFilteredRecords() > 0) {
			new ACMessageService(context.getMessageService()).sendWarningMessage(Messages.IgnoreMissingValueRecord);
		}
		// The importance values must be set before writePMML, because writePMML reads them.
		pmmlHandler.setPIValues((PIValues) result.getSerializableData(PIValues.class));
		pmmlHandler.writePMML();
	}
}
