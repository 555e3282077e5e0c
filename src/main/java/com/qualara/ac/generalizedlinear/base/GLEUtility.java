/*
 * Supplies the per-record formulas of an iteratively reweighted fit: the link g, its inverse and
 * derivative, the variance function and unit deviance of each distribution, and starting and
 * clamped means. Distributions and links are chosen by their parameter strings. linkType maps link
 * names to the library's enum, and because the log-complement link has no value there, checkModel,
 * inverseLink, link and linkDerivative handle it by hand. variance and deviance treat an
 * unrecognised distribution as normal, while initialMean and clampMean treat it like the
 * positive-mean ones.
 */
package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.ac.generalizedlinear.settings.ParamNames;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Helpers of the generalized linear engine: the shared data of a plan, and the link functions and
 * distributions of the models (named by the values of {@link ParamNames}).
 */
public class GLEUtility {

	/**
	 * The smallest distance a clamped mean keeps from 0, and for the binomial also from 1.
	 */
	private static final double EPS = 1e-10;
	/**
	 * Used only by the probit branches of link and linkDerivative.
	 */
	private static final NormalDistribution STANDARD_NORMAL = new NormalDistribution(0.0, 1.0);

	/**
	 * @return the shared data of a plan, by name
	 */
	public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
		return ACMapReduceUtils.generateSharedData(name, data);
	}

	/**
	 * @return whether the distribution's mean lies in (0, 1)
	 */
	public static boolean isBinomial(String distribution) {
		return ParamNames.DIST_ENUM_BINOMIAL.equals(distribution);
	}

	/**
	 * Checks that the distribution and link are ones the engine estimates.
	 */
	public static void checkModel(String distribution, String link) {
		// Accepts exactly the seven distributions listed; any other value fails with a settings
		// error naming it.
		boolean knownDist = distribution.equals(ParamNames.DIST_ENUM_NORMAL) || isBinomial(distribution)
				|| distribution.equals(ParamNames.DIST_ENUM_POISSON) || distribution.equals(ParamNames.DIST_ENUM_GAMMA)
				|| distribution.equals(ParamNames.DIST_ENUM_INVER_GAUSS)
				|| distribution.equals(ParamNames.DIST_ENUM_NEG_BINOMIAL)
				|| distribution.equals(ParamNames.DIST_ENUM_TWEEDIE);
		if (!knownDist) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "distribution", distribution);
		}
		// The log-complement link is accepted even though linkType returns null for it.
		if (linkType(link) == null && !ParamNames.LINKFUN_ENUM_LOG_COMPL.equals(link)) {
			throw new ACException(ACMessages.SETTINGS_ERROR, "linkFunction", link);
		}
	}

	private static LinkFunctionType linkType(String link) {
		if (ParamNames.LINKFUN_ENUM_IDENTIFY.equals(link)) {
			return LinkFunctionType.IDENTITY;
		} else if (ParamNames.LINKFUN_ENUM_LOG.equals(link)) {
			return LinkFunctionType.LOG;
		} else if (ParamNames.LINKFUN_ENUM_LOGIT.equals(link)) {
			return LinkFunctionType.LOGIT;
		} else if (ParamNames.LINKFUN_ENUM_PROBIT.equals(link)) {
			return LinkFunctionType.PROBIT;
		} else if (ParamNames.LINKFUN_ENUM_COMPL_LOGLOG.equals(link)) {
			return LinkFunctionType.CLOGLOG;
		} else if (ParamNames.LINKFUN_ENUM_NEG_LOGLOG.equals(link)) {
			return LinkFunctionType.LOGLOG;
		} else if (ParamNames.LINKFUN_ENUM_POWER.equals(link)) {
			return LinkFunctionType.POWER;
		} else if (ParamNames.LINKFUN_ENUM_ODDS_POWER.equals(link)) {
			return LinkFunctionType.ODDS_POWER;
		} else if (ParamNames.LINKFUN_ENUM_NEG_BINOMIAL.equals(link)) {
			return LinkFunctionType.NEG_BINOMIAL;
		}
		// Null for the log-complement link and for any unknown name.
		return null;
	}

	/** @return mu = g^-1(eta) */
	public static double inverseLink(String link, double param, double eta) {
		// The log-complement link has eta = log(1 - mu), so mu = 1 - exp(eta); for example, eta =
		// log 0.5 gives mu = 0.5.
		if (ParamNames.LINKFUN_ENUM_LOG_COMPL.equals(link)) {
			return 1.0 - Math.exp(eta);
		}
		// Every mapped link is inverted by the library's link function built for that type and
		// parameter.
		return LinkFunctionFactory.createLinkFunction(linkType(link), param).getInverseValue(eta);
	}

	/** @return eta = g(mu) */
	public static double link(String link, double param, double mu) {
		// Names that linkType does not map become UNKNOWN and so reach the default branch.
		switch (linkType(link) == null ? LinkFunctionType.UNKNOWN : linkType(link)) {
		case IDENTITY:
			return mu;
		case LOG:
			return Math.log(mu);
		case LOGIT:
			return Math.log(mu / (1.0 - mu));
		case PROBIT:
			return STANDARD_NORMAL.inverseCumulativeProbability(mu);
		case CLOGLOG:
			return Math.log(-Math.log(1.0 - mu));
		case LOGLOG:
			return -Math.log(-Math.log(mu));
		case POWER:
			// A power of 0 means the log link; otherwise eta = mu^param, so param 0.5 and mu 4
			// give 2.
			return param == 0.0 ? Math.log(mu) : Math.pow(mu, param);
		case ODDS_POWER:
			// A parameter of 0 reduces to the logit; param 1 and mu 0.5 give (1 - 1) / 1 = 0.
			return param == 0.0 ? Math.log(mu / (1.0 - mu)) : (Math.pow(mu / (1.0 - mu), param) - 1.0) / param;
		case NEG_BINOMIAL:
			// With ancillary k, eta = log(mu / (mu + 1/k)); k = 1 and mu = 1 give log 0.5.
			return Math.log(mu / (mu + 1.0 / param));
		default:
			// Covers the log-complement link, eta = log(1 - mu), and any unmapped name.
			return Math.log(1.0 - mu);
		}
	}

	/** @return g'(mu) = d eta / d mu */
	public static double linkDerivative(String link, double param, double mu) {
		// Each branch is the derivative of the matching branch in link; for example, logit at mu
		// 0.5 gives 1 / 0.25 = 4.
		switch (linkType(link) == null ? LinkFunctionType.UNKNOWN : linkType(link)) {
		case IDENTITY:
			return 1.0;
		case LOG:
			return 1.0 / mu;
		case LOGIT:
			return 1.0 / (mu * (1.0 - mu));
		case PROBIT:
			// The probit slope is 1 over the standard normal density at the quantile of mu.
			return 1.0 / STANDARD_NORMAL.density(STANDARD_NORMAL.inverseCumulativeProbability(mu));
		case CLOGLOG:
			return -1.0 / ((1.0 - mu) * Math.log(1.0 - mu));
		case LOGLOG:
			return -1.0 / (mu * Math.log(mu));
		case POWER:
			// param 0.5 and mu 4 give 0.5 * 4^-0.5 = 0.25.
			return param == 0.0 ? 1.0 / mu : param * Math.pow(mu, param - 1.0);
		case ODDS_POWER:
			return param == 0.0 ? 1.0 / (mu * (1.0 - mu))
					: Math.pow(mu / (1.0 - mu), param - 1.0) / ((1.0 - mu) * (1.0 - mu));
		case NEG_BINOMIAL:
			return 1.0 / mu - 1.0 / (mu + 1.0 / param);
		default:
			// The derivative of log(1 - mu), for the log-complement link.
			return -1.0 / (1.0 - mu);
		}
	}

	/**
	 * @param param the negative binomial's ancillary parameter k or the Tweedie power p
	 * @return the variance function V(mu)
	 */
	public static double variance(String distribution, double param, double mu) {
		// The normal and any unrecognised name fall through to a constant variance of 1.
		if (ParamNames.DIST_ENUM_POISSON.equals(distribution)) {
			return mu;
		} else if (isBinomial(distribution)) {
			return mu * (1.0 - mu);
		} else if (ParamNames.DIST_ENUM_GAMMA.equals(distribution)) {
			return mu * mu;
		} else if (ParamNames.DIST_ENUM_INVER_GAUSS.equals(distribution)) {
			return mu * mu * mu;
		} else if (ParamNames.DIST_ENUM_NEG_BINOMIAL.equals(distribution)) {
			// k = 0.5 and mu = 2 give 2 + 0.5 * 4 = 4.
			return mu + param * mu * mu;
		} else if (ParamNames.DIST_ENUM_TWEEDIE.equals(distribution)) {
			// The Tweedie power p: p = 1.5 and mu = 4 give 8.
			return Math.pow(mu, param);
		}
		return 1.0;
	}

	/**
	 * @return the unit deviance d(y, mu), whose weighted sum is the model's deviance
	 */
	public static double deviance(String distribution, double param, double y, double mu) {
		if (ParamNames.DIST_ENUM_POISSON.equals(distribution)) {
			// ylog makes y = 0 contribute 0, so y = 0 and mu = 3 give 2 * 3 = 6.
			return 2.0 * (ylog(y, y / mu) - (y - mu));
		} else if (isBinomial(distribution)) {
			// For y = 1 the second term vanishes, and for y = 0 the first.
			return 2.0 * (ylog(y, y / mu) + ylog(1.0 - y, (1.0 - y) / (1.0 - mu)));
		} else if (ParamNames.DIST_ENUM_GAMMA.equals(distribution)) {
			// The gamma and inverse Gaussian deviances are finite only for y > 0, because of
			// log(y/mu) and the division by y.
			return 2.0 * (-Math.log(y / mu) + (y - mu) / mu);
		} else if (ParamNames.DIST_ENUM_INVER_GAUSS.equals(distribution)) {
			return (y - mu) * (y - mu) / (y * mu * mu);
		} else if (ParamNames.DIST_ENUM_NEG_BINOMIAL.equals(distribution)) {
			return 2.0 * (ylog(y, y / mu) - (y + 1.0 / param) * Math.log((1.0 + param * y) / (1.0 + param * mu)));
		} else if (ParamNames.DIST_ENUM_TWEEDIE.equals(distribution)) {
			double p = param;
			// Finite only for p other than 1 and 2, where the denominators vanish.
			return 2.0 * (Math.pow(y, 2.0 - p) / ((1.0 - p) * (2.0 - p)) - y * Math.pow(mu, 1.0 - p) / (1.0 - p)
					+ Math.pow(mu, 2.0 - p) / (2.0 - p));
		}
		// The normal case and any other name: the squared residual.
		return (y - mu) * (y - mu);
	}

	/**
	 * @return the starting mean of a record: the target moved into the inside of the mean's range
	 */
	public static double initialMean(String distribution, double y, double trials) {
		if (isBinomial(distribution)) {
			// Pulls a proportion away from 0 and 1: with 10 trials, y = 0 gives 0.5/11 ≈ 0.045 and
			// y = 1 gives 10.5/11 ≈ 0.955.
			return (trials * y + 0.5) / (trials + 1.0);
		} else if (ParamNames.DIST_ENUM_NORMAL.equals(distribution)) {
			return y;
		}
		// Other distributions add 0.5, so a zero count starts at 0.5, where the log of the mean is
		// finite.
		return y + 0.5;
	}

	/**
	 * @return the mean kept inside the range where the variance and link are defined
	 */
	public static double clampMean(String distribution, double mu) {
		if (isBinomial(distribution)) {
			// Binomial means are held within [1e-10, 1 - 1e-10].
			return Math.min(Math.max(mu, EPS), 1.0 - EPS);
		} else if (ParamNames.DIST_ENUM_NORMAL.equals(distribution)) {
			return mu;
		}
		// All other non-normal means are kept at or above 1e-10.
		return Math.max(mu, EPS);
	}

	private static double ylog(double y, double ratio) {
		// Takes 0 * log(0) as 0, where the product would otherwise be NaN.
		return y == 0.0 ? 0.0 : y * Math.log(ratio);
	}
}
