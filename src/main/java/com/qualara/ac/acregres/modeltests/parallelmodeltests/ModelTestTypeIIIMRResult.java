package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Wald tests of model effects: for each effect, that all its parameters are 0, with the statistic
 * b' V^- b over the effect's estimates b and their covariance block V, its degrees of freedom the
 * rank of V and its significance from the chi-square distribution. Each task tests a part of the
 * effects; merging joins the parts.
 */
public class ModelTestTypeIIIMRResult implements ACSerializable {

	private static final double TOLERANCE = 1.0e-12;

	private ModelTestTypeIIISharedData sharedData = null;
	private ModelEffectsTypeIIIList effects = null;

	private List<Integer> testedEffects = new ArrayList<Integer>();
	private List<Double> chiSquares = new ArrayList<Double>();
	private List<Double> dfs = new ArrayList<Double>();
	private List<Double> pValues = new ArrayList<Double>();

	public ModelTestTypeIIIMRResult() {
	}

	public ModelTestTypeIIIMRResult(ModelTestTypeIIISharedData sharedData, ModelEffectsTypeIIIList effects) {
		this.sharedData = sharedData;
		this.effects = effects;
	}

	/**
	 * @param sharedData the serialized {@link ModelTestTypeIIISharedData}
	 */
	public ModelTestTypeIIIMRResult(DataInput sharedData, ModelEffectsTypeIIIList effects) {
		try {
			this.sharedData = (ModelTestTypeIIISharedData) new ModelTestTypeIIISharedData().readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		this.effects = effects;
	}

	/** Tests each effect of the list. */
	public void testModelEffect() {
		List<ModelEffect> modelEffects = sharedData.getModelEffect();
		int[] offsets = new int[modelEffects.size() + 1];
		for (int i = 0; i < modelEffects.size(); i++) {
			offsets[i + 1] = offsets[i] + modelEffects.get(i).getNParams();
		}
		double[] b = sharedData.getEstimates();
		DenseSymMatrix cov = sharedData.getCovariance();
		for (int effect : effects.getEffectIndexes()) {
			int start = offsets[effect];
			int n = offsets[effect + 1] - start;
			// [V b; b' 0] swept on V leaves -b' V^- b in the last corner
			DenseSymMatrix m = new DenseSymMatrix(n + 1);
			for (int i = 0; i < n; i++) {
				for (int j = 0; j <= i; j++) {
					m.setElem(i, j, cov.getElem(start + i, start + j));
				}
				m.setElem(n, i, b[start + i]);
			}
			CCBitSet swept = new CCBitSet();
			m.sweepOnMany(n, TOLERANCE, false, swept, null, false, null);
			int df = 0;
			for (int i = 0; i < n; i++) {
				if (swept.get(i)) {
					df++;
				}
			}
			double chi = -m.getElem(n, n);
			testedEffects.add(effect);
			chiSquares.add(chi);
			dfs.add((double) df);
			pValues.add(df > 0 ? 1.0 - DistributionFunctions.cdfChi(chi, df) : Double.NaN);
		}
	}

	/** Adds the tests of another task to these. */
	public void merge(ModelTestTypeIIIMRResult other) {
		testedEffects.addAll(other.testedEffects);
		chiSquares.addAll(other.chiSquares);
		dfs.addAll(other.dfs);
		pValues.addAll(other.pValues);
	}

	public ModelTestTypeIIISharedData getSharedData() {
		return sharedData;
	}

	public ModelEffectsTypeIIIList getEffects() {
		return effects;
	}

	public List<Integer> getTestedEffects() {
		return testedEffects;
	}

	public List<Double> getChiSquares() {
		return chiSquares;
	}

	public List<Double> getDFs() {
		return dfs;
	}

	public List<Double> getPValues() {
		return pValues;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeIntList(testedEffects, dataOutput);
		ACSerializationUtils.writeDoubleList(chiSquares, dataOutput);
		ACSerializationUtils.writeDoubleList(dfs, dataOutput);
		ACSerializationUtils.writeDoubleList(pValues, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		testedEffects = ACSerializationUtils.readIntArrayList(dataInput);
		chiSquares = ACSerializationUtils.readDoubleArrayList(dataInput);
		dfs = ACSerializationUtils.readDoubleArrayList(dataInput);
		pValues = ACSerializationUtils.readDoubleArrayList(dataInput);
		return this;
	}
}
