package com.qualara.ac.generalizedlinear.estimation;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ParamNames;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One iteratively reweighted least-squares pass of a generalized linear model over the data: at
 * the current coefficients it accumulates the weighted cross products of the design and the working
 * response, X'WX and X'Wz, and the deviance and Pearson chi-square. Without coefficients the pass
 * starts from the target moved into the range of the mean.
 * <p>
 * The director sends an instance with the model and the coefficients as the mappers' shared data;
 * the mappers add their records, encoded with the model's variables, the reducer merges them, and computeAfterMR sweeps the cross
 * products into the next coefficients and the inverse of X'WX.
 */
public class EstimationMRResult extends GLEMRResult implements IteratorUpdatable {

	// the model
	private LiteDesignMatrix design = new LiteDesignMatrix();
	private double[] beta = null;
	private String distribution = ParamNames.DIST_ENUM_NORMAL;
	private String link = ParamNames.LINKFUN_ENUM_IDENTIFY;
	private double linkParam = 1.0;
	private double distParam = 1.0;
	private int freqWeight = -1;
	private int regrWeight = -1;
	private int offset = -1;
	private double offsetValue = 0.0;
	private int trials = -1;
	private double tolerance = 1e-12;
	private VarList varList = new VarList();

	// the sums over the records
	private DenseSymMatrix crossProducts = null;
	private double deviance = 0.0;
	private double pearson = 0.0;
	private double sumFreq = 0.0;
	private boolean swept = false;
	private CCBitSet redundancy = new CCBitSet();

	public EstimationMRResult() {
	}

	/**
	 * @param beta the current coefficients, or null for the first pass
	 */
	public EstimationMRResult(LiteDesignMatrix design, double[] beta, GLESettings settings, VarList varList) {
		this.design = design;
		this.varList = varList;
		this.beta = beta;
		distribution = settings.getDistribution();
		link = settings.getLinkFunction();
		linkParam = ParamNames.LINKFUN_ENUM_NEG_BINOMIAL.equals(link) ? settings.getNegBinomAncillary()
				: settings.getLinkParam();
		distParam = ParamNames.DIST_ENUM_TWEEDIE.equals(distribution) ? settings.getTweedieParam()
				: settings.getNegBinomAncillary();
		freqWeight = settings.getFrequencyWeightVar();
		regrWeight = settings.getRegrWeightVar();
		offset = settings.getOffsetField();
		offsetValue = settings.getOffsetValue();
		trials = settings.getTrialsField();
		tolerance = settings.getSingularityTolerance();
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		int p = design.getNParameters();
		if (crossProducts == null) {
			crossProducts = new DenseSymMatrix(p + 1);
		}
		double[] row = new double[p + 1];
		while (iter.hasNext()) {
			double[] record = iter.next();
			if (!design.expandRowXY(record, row)) {
				continue;
			}
			double f = freqWeight == -1 ? 1.0 : record[freqWeight];
			double m = trials == -1 ? 1.0 : record[trials];
			double a = f * (regrWeight == -1 ? 1.0 : record[regrWeight]) * m;
			double y = row[p] / m;
			double off = offset == -1 ? offsetValue : record[offset];
			double eta;
			double mu;
			if (beta == null) {
				mu = GLEUtility.initialMean(distribution, y, m);
				eta = GLEUtility.link(link, linkParam, mu);
			} else {
				eta = off;
				for (int j = 0; j < p; j++) {
					eta += row[j] * beta[j];
				}
				mu = GLEUtility.clampMean(distribution, GLEUtility.inverseLink(link, linkParam, eta));
			}
			double dEtaDMu = GLEUtility.linkDerivative(link, linkParam, mu);
			double v = GLEUtility.variance(distribution, distParam, mu);
			double w = a / (dEtaDMu * dEtaDMu * v);
			row[p] = eta - off + (y - mu) * dEtaDMu;
			crossProducts.updateXX(row, w);
			deviance += a * GLEUtility.deviance(distribution, distParam, y, mu);
			pearson += a * (y - mu) * (y - mu) / v;
			sumFreq += f;
		}
	}

	@Override
	public void merge(GLEMRResult other) {
		EstimationMRResult o = (EstimationMRResult) other;
		if (crossProducts == null) {
			crossProducts = o.crossProducts;
		} else if (o.crossProducts != null) {
			crossProducts.computeAXpY(1.0, o.crossProducts);
		}
		deviance += o.deviance;
		pearson += o.pearson;
		sumFreq += o.sumFreq;
	}

	/**
	 * Sweeps the cross products: the coefficients of the weighted regression of the working response
	 * on the design are the next coefficients, and the swept block is minus the inverse of X'WX.
	 */
	@Override
	public void computeAfterMR() {
		if (swept || crossProducts == null) {
			return;
		}
		redundancy = new CCBitSet();
		crossProducts.sweepOnMany(design.getNParameters(), tolerance, false, redundancy, null, false, null);
		swept = true;
	}

	/** @return the variables, with the categories that the design's columns stand for */
	public VarList getVarList() {
		return varList;
	}

	/** @return the coefficients after the sweep, 0 for a redundant one */
	public double[] getNewBeta() {
		int p = design.getNParameters();
		double[] b = crossProducts.extractPartOfLastRow(0, p);
		for (int j = 0; j < p; j++) {
			if (!redundancy.get(j)) {
				b[j] = 0.0;
			}
		}
		return b;
	}

	/** @return the inverse of X'WX after the sweep, rows and columns of redundant ones 0 */
	public DenseSymMatrix getInverseHessian() {
		DenseSymMatrix h = crossProducts.extractFirstNRows();
		h.changeSign();
		h.zeroOutRedundant(redundancy);
		return h;
	}

	public CCBitSet getRedundancy() {
		return redundancy;
	}

	public double getDeviance() {
		return deviance;
	}

	public double getPearson() {
		return pearson;
	}

	/** @return the sum of the frequency weights of the records */
	public double getSumFreq() {
		return sumFreq;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		design.writeObject(out);
		ACSerializationUtils.writeDoubleArray(beta, out);
		ACSerializationUtils.writeString(distribution, out);
		ACSerializationUtils.writeString(link, out);
		out.writeDouble(linkParam);
		out.writeDouble(distParam);
		out.writeInt(freqWeight);
		out.writeInt(regrWeight);
		out.writeInt(offset);
		out.writeDouble(offsetValue);
		out.writeInt(trials);
		out.writeDouble(tolerance);
		varList.writeObject(out);
		out.writeBoolean(crossProducts != null);
		if (crossProducts != null) {
			ACSerializationUtils.writeDenseSymMatrix(crossProducts, out);
		}
		out.writeDouble(deviance);
		out.writeDouble(pearson);
		out.writeDouble(sumFreq);
		out.writeBoolean(swept);
		out.writeInt(redundancy.size());
		for (int i = 0; i < redundancy.size(); i++) {
			out.writeBoolean(redundancy.get(i));
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		design = (LiteDesignMatrix) new LiteDesignMatrix().readObject(in);
		beta = ACSerializationUtils.readDoubleArray(in);
		distribution = ACSerializationUtils.readString(in);
		link = ACSerializationUtils.readString(in);
		linkParam = in.readDouble();
		distParam = in.readDouble();
		freqWeight = in.readInt();
		regrWeight = in.readInt();
		offset = in.readInt();
		offsetValue = in.readDouble();
		trials = in.readInt();
		tolerance = in.readDouble();
		varList = (VarList) new VarList().readObject(in);
		crossProducts = in.readBoolean() ? ACSerializationUtils.readDenseSymMatrix(in) : null;
		deviance = in.readDouble();
		pearson = in.readDouble();
		sumFreq = in.readDouble();
		swept = in.readBoolean();
		redundancy = new CCBitSet();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			redundancy.append(in.readBoolean());
		}
		return this;
	}
}
