package com.qualara.ac.linear.admm.mapper;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.linear.base.LinearUtils;
import com.qualara.ac.linear.hessianmatrix.HessianMatResult;
import com.qualara.ac.linear.settings.FieldSettings;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The linear engine as the client of an ADMM estimation: for the least-squares objective
 * f(x) = 1/2 sum w (y - a'x)^2 of its data block it gives the value, gradient and Hessian at the
 * point that ADMM sends, and the minimizer of f(x) + rho/2 |x - z + u|^2.
 * <p>
 * ADMM sends one record on "ToClientRecordChannel" holding the block offset, rho, x, z and u; the
 * answer is one record on "ToADMMRecordChannel" holding f(x), the gradient, the Hessian and the
 * minimizer.
 */
public class ADMMMapComponent {

	private boolean useADMM = false;
	private double rho;
	private double[] x;
	private double[] z;
	private double[] u;
	private ACSerializable results;

	/**
	 * Reads the point ADMM sends; from then on the map component runs as ADMM client.
	 */
	public void getEstimationSharedData(RecordChannel channel) {
		try {
			DataInput in = ACSerializationUtils.createDataInput(channel.getRecordIterator().next());
			in.readInt();
			rho = in.readDouble();
			x = ACSerializationUtils.readDoubleArray(in);
			z = ACSerializationUtils.readDoubleArray(in);
			u = ACSerializationUtils.readDoubleArray(in);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		useADMM = true;
	}

	public boolean getUseADMM() {
		return useADMM;
	}

	/**
	 * @param sharedData the design matrix, or null to build the main-effects design from the
	 *        parameters
	 */
	public void runMapper(DataInput sharedData, RecordIterator dataIter, MutableParameters parameters,
			VarList varList) {
		FieldSettings fieldSettings = new FieldSettings();
		fieldSettings.parseParameters(parameters, varList);
		if (sharedData == null) {
			LiteDesignMatrix design = new LiteDesignMatrix(
					LinearUtils.createModelEffects(fieldSettings, varList, new ArrayList<String>()),
					fieldSettings.getRegSettings().getDependent());
			sharedData = new DataInputStream(new ByteArrayInputStream(bytes(design)));
		}
		HessianMatResult crossProducts = new HessianMatResult(fieldSettings.getRegSettings(), sharedData);
		crossProducts.updateForIterator(new FilterRecordIterator(dataIter, varList));
		DenseSymMatrix m = crossProducts.getXZWXZMat();
		final int p = m.getNRows() - 1;
		if (x.length != p) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "numOfParameters");
		}
		final DenseSymMatrix hessian = m.extractFirstNRows();
		double[] xy = m.extractPartOfLastRow(0, p);
		final double[] gradient = new double[p];
		double quad = 0.0;
		double lin = 0.0;
		for (int i = 0; i < p; i++) {
			for (int j = 0; j < p; j++) {
				gradient[i] += hessian.getElem(i, j) * x[j];
			}
			quad += x[i] * gradient[i];
			lin += x[i] * xy[i];
			gradient[i] -= xy[i];
		}
		final double objective = 0.5 * (m.getElem(p, p) - 2 * lin + quad);
		// (H + rho I) x = X'y + rho (z - u)
		DenseSymMatrix system = new DenseSymMatrix(p);
		hessian.copyTo(system);
		system.addConstToDiagonal(rho);
		double[] rhs = new double[p];
		for (int i = 0; i < p; i++) {
			rhs[i] = xy[i] + rho * (z[i] - u[i]);
		}
		final double[] minimizer = new double[p];
		system.lTChol(1e-12, 1e-4, null, false);
		system.lTSubstitute(rhs, minimizer);
		results = new ACSerializable() {
			@Override
			public void writeObject(DataOutput out) throws IOException {
				out.writeDouble(objective);
				ACSerializationUtils.writeDoubleArray(gradient, out);
				ACSerializationUtils.writeDenseSymMatrix(hessian, out);
				ACSerializationUtils.writeDoubleArray(minimizer, out);
			}

			@Override
			public Object readObject(DataInput in) throws IOException {
				return this;
			}
		};
	}

	/** @return the answer to ADMM */
	public RecordChannel getResults() {
		return ComponentUtils.asRecordChannel("ToADMMRecordChannel", results);
	}

	private static byte[] bytes(ACSerializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			object.writeObject(new DataOutputStream(bytes));
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}
}
