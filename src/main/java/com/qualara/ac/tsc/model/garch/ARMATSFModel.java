package com.qualara.ac.tsc.model.garch;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ARMA model that the GARCH builder outputs when the residuals of the ARMA model of the mean
 * show no serial correlation: a copy of that model's forecast state, with its estimation.
 */
public class ARMATSFModel extends TSFModel {

	public ARMATSFModel(EstimationInfo info, TSFModel forecastState) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			forecastState.writeObject(new DataOutputStream(bytes));
			readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		setEstimationInfo(info);
	}
}
