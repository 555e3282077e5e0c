/*
 * Drives the fit through three calls, in order. getExecutionPlan tags the shared parameters with
 * the DATA_PREP job. consumeReducerResults merges the reduced time-point collectors into the
 * collector field and checks them. export then writes the StatXML from that collector, so export
 * needs consumeReducerResults to have run first. For each group, writeStatXML calls fit, which
 * starts from initialTheta and climbs the log-likelihood with Newton steps built from derivatives
 * and invertNegative; the final inverse gives the covariance behind the standard errors. All
 * parameters live on the log-time scale as (m, ln s), with z = (ln t - m) / s.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector.Partition;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector.TimePoint;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramdistfit.enums.ModelSelectionCriterion;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.ac.paramdistfit.settings.PDFSettings.Distribution;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.format.FormatWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Runs the parametric distribution fit for the director: one DATA_PREP job collects the weighted
 * time points of each group; the distribution is fitted to each group by maximum likelihood
 * (failures add ln f(t), right censorings ln S(t), left censorings ln F(t), interval censorings
 * ln(S(from) - S(to)), and a truncation takes off ln S(truncation)), and exported as StatXML.
 */
public class PDFController {

	private static final Logger log = Logger.getLogger(PDFController.class);

	/** The result of the fit of one distribution to one group. */
	static class Fit {
		Distribution dist;
		/** (m, ln s), or (m) for the exponential */
		double[] theta;
		double[][] cov;
		double logLik;
		int iterations;
		boolean converged;

		/**
		 * Location on the log-time scale; for the exponential it is minus the log of the rate, as
		 * writeParameters undoes it.
		 */
		double m() {
			return theta[0];
		}

		/**
		 * A one-parameter theta has the scale fixed at 1, which is how the exponential is fitted.
		 */
		double s() {
			return theta.length > 1 ? Math.exp(theta[1]) : 1;
		}

		/**
		 * k is the number of free parameters and n the total group weight; for k = 2, logLik =
		 * -100 and n = 50 this gives AIC 204 and BIC 2 ln 50 + 200, about 207.8.
		 */
		double criterion(ModelSelectionCriterion c, double n) {
			int k = theta.length;
			return (c == ModelSelectionCriterion.BIC ? k * Math.log(n) : 2 * k) - 2 * logLik;
		}
	}

	private final ContainerService containerService;
	private final List<ReadableContainer> outputContainers;
	private final PDFSettings settings;
	private final VarList varList;
	private final MutableParameters parameters;
	/**
	 * Moves to Finished only once consumeReducerResults has merged and checked every group.
	 */
	private State state = State.Initialized;
	/**
	 * Null until consumeReducerResults fills it; writeStatXML reads it, so export must come after.
	 */
	private TimePointsCollector collector = null;

	public PDFController(ContainerService containerService, MessageService messageService,
			List<ReadableContainer> outputContainers, ApplicationInfo applicationInfo, DataModel dataModel,
			PDFSettings settings, VarList varList, MutableParameters parameters) {
		this.containerService = containerService;
		this.outputContainers = outputContainers;
		this.settings = settings;
		this.varList = varList;
		this.parameters = parameters;
	}

	/** @return the plan of the job, which the map and reduce steps read from "jobType" */
	public ExecutionPlan getExecutionPlan() {
		// The same parameters object goes into the plan, so the job type set here is what both
		// streams see.
		parameters.setParameter(Parameter.makeStringParam("jobType", MapReduceJob.DATA_PREP.name()));
		return new PDFPlan(parameters);
	}

	/**
	 * Takes the sum of the collectors of the job; the analysis is finished then.
	 *
	 * @throws ACException if a group has more distinct time points than allowed, or no group has
	 *             a failure
	 */
	public void consumeReducerResults(RecordIterator reducerResults) {
		// A fresh collector on each call, so an earlier call's results are replaced, not added to.
		collector = new TimePointsCollector();
		try {
			while (reducerResults.hasNext()) {
				collector.mergeFrom(ACSerializationUtils.createDataInput(reducerResults.next()));
			}
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		boolean anyFailure = false;
		for (Partition partition : collector.getPartitions()) {
			SortedMap<TimePoint, Double> points = collector.getTimePoints(partition);
			// The limit applies to each group on its own and counts distinct time points, not
			// weight.
			if (points.size() > settings.getMaxNumObservedTimePoints()) {
				throw new ACException(Messages.TOO_MANY_OBS_TIME, settings.getMaxNumObservedTimePoints());
			}
			// Only one group needs a failure weight above zero; groups without one are skipped
			// with a warning at export.
			anyFailure |= numFailures(points) > 0;
		}
		if (!anyFailure) {
			throw new ACException(Messages.ERROR_FAILURE_ZERO_PDF);
		}
		state = State.Finished;
	}

	public State getState() {
		return state;
	}

	/** Adds the StatXML container of the fitted distributions to the output containers. */
	public void export() {
		outputContainers.add(XMLHelper.writeStatXML2Container(containerService, new FormatWriter<XMLStreamWriter>() {
			@Override
			public void write(XMLStreamWriter writer) {
				try {
					writeStatXML(writer);
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
				}
			}
		}));
	}

	private void writeStatXML(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("StatXML");
		w.writeStartElement("ParametricDistributionFit");
		w.writeAttribute("discarded", Double.toString(collector.getNumDiscarded()));
		// Chooses between the group-naming and the plain warning messages in warn.
		boolean grouped = settings.getGroupFieldIndexes() != null;
		for (Partition partition : collector.getPartitions()) {
			String group = label(partition.group, settings.getGroupFieldIndexes());
			SortedMap<TimePoint, Double> points = collector.getTimePoints(partition);
			// The total weight of the group, used as the n of BIC and of the selection criterion.
			double total = 0;
			for (Double weight : points.values()) {
				total += weight;
			}
			w.writeStartElement("Partition");
			XMLHelper.writeAttributeIfNotEmpty(w, "group", group);
			w.writeAttribute("total", Double.toString(total));
			w.writeAttribute("events", Double.toString(numFailures(points)));
			// With no failure weight there is nothing to fit, so the Partition element is closed
			// with only its counts.
			if (numFailures(points) == 0) {
				PDFParameterParser.warn(Messages.WARNING_FAILURE_ZERO_PDF, group);
				w.writeEndElement();
				continue;
			}
			Fit fit = null;
			if (settings.getDistribution() != null) {
				// A distribution named in the settings is fitted from the user's initial values
				// and written even when it did not converge, with a warning.
				fit = fit(settings.getDistribution(), points, settings.getInitialValues());
				if (!fit.converged) {
					warn(grouped, Messages.MLE_NOT_CONVERGE_GROUP, Messages.MLE_NOT_CONVERGE, group);
				}
			} else {
				List<Fit> candidates = new ArrayList<Fit>();
				// For the automatic choice, every distribution is fitted from the moment start;
				// only converged fits compete, the smaller criterion wins, and a tie keeps the
				// earlier one. All candidates, converged or not, are written with their criteria.
				for (Distribution dist : Distribution.values()) {
					Fit candidate = fit(dist, points, null);
					candidates.add(candidate);
					if (candidate.converged && (fit == null || candidate.criterion(settings.getDistSelCriterion(),
							total) < fit.criterion(settings.getDistSelCriterion(), total))) {
						fit = candidate;
					}
				}
				for (Fit candidate : candidates) {
					w.writeStartElement("Candidate");
					w.writeAttribute("distribution", candidate.dist.toString());
					writeCriteria(w, candidate, total);
					w.writeEndElement();
				}
				if (fit == null) {
					warn(grouped, Messages.NO_DIST_SELECT_GROUP, Messages.NO_DIST_SELECT, group);
					w.writeEndElement();
					continue;
				}
			}
			// A null covariance means -H was not positive definite at the end; the fit is still
			// written, without standard errors.
			if (fit.cov == null) {
				warn(grouped, Messages.ALG_MLE_HESSIAN_NON_PD_GROUP, Messages.ALG_MLE_HESSIAN_NON_PD, group);
			}
			w.writeStartElement("Distribution");
			w.writeAttribute("name", fit.dist.toString());
			w.writeAttribute("converged", Boolean.toString(fit.converged));
			w.writeAttribute("iterations", Integer.toString(fit.iterations));
			writeCriteria(w, fit, total);
			writeParameters(w, fit);
			w.writeEndElement();
			// The function values go inside the Partition, after the Distribution element.
			writeFunctions(w, fit, points);
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	private static void warn(boolean grouped, Messages groupMsg, Messages msg, String group) {
		if (grouped) {
			PDFParameterParser.warn(groupMsg, group);
		} else {
			PDFParameterParser.warn(msg);
		}
	}

	/**
	 * n is the total group weight, as in the selection, so the written values match those that
	 * chose the fit.
	 */
	private static void writeCriteria(XMLStreamWriter w, Fit fit, double n) throws XMLStreamException {
		w.writeAttribute("logLikelihood", Double.toString(fit.logLik));
		w.writeAttribute("AIC", Double.toString(fit.criterion(ModelSelectionCriterion.AIC, n)));
		w.writeAttribute("BIC", Double.toString(fit.criterion(ModelSelectionCriterion.BIC, n)));
	}

	/**
	 * Writes the parameters with their standard errors, by the delta method from the covariance of
	 * (m, ln s): a parameter e^(+-m) or e^(+-ln s) has the standard error of its exponent times
	 * itself.
	 */
	private static void writeParameters(XMLStreamWriter w, Fit fit) throws XMLStreamException {
		// Standard errors of m and ln s come from the diagonal of the covariance. They are NaN
		// when it is missing, and for ln s also when the distribution has only m.
		double seM = fit.cov == null ? Double.NaN : Math.sqrt(fit.cov[0][0]);
		double seLogS = fit.cov == null || fit.theta.length < 2 ? Double.NaN : Math.sqrt(fit.cov[1][1]);
		switch (fit.dist) {
		case EXPONENTIAL:
			// rate = e^-m, so its standard error is the rate times that of m.
			writeParameter(w, "rate", Math.exp(-fit.m()), Math.exp(-fit.m()) * seM);
			break;
		case LOGNORMAL:
			writeParameter(w, "mu", fit.m(), seM);
			writeParameter(w, "sigma", fit.s(), fit.s() * seLogS);
			break;
		default:
			writeParameter(w, "scale", Math.exp(fit.m()), Math.exp(fit.m()) * seM);
			// shape = 1/s = e^-(ln s); for s = 2 and a standard error of ln s of 0.1, the shape is
			// 0.5 with standard error 0.05.
			writeParameter(w, "shape", 1 / fit.s(), seLogS / fit.s());
		}
	}

	private static void writeParameter(XMLStreamWriter w, String name, double estimate, double stdError)
			throws XMLStreamException {
		w.writeStartElement("Parameter");
		w.writeAttribute("name", name);
		w.writeAttribute("estimate", Double.toString(estimate));
		XMLHelper.writeAttributeIfNotMissing(w, "stdError", stdError);
		w.writeEndElement();
	}

	/** Writes the functions that the settings ask for at each distinct time of the group. */
	private void writeFunctions(XMLStreamWriter w, Fit fit, SortedMap<TimePoint, Double> points)
			throws XMLStreamException {
		// When no function is asked for, the loop is skipped and the Partition holds only its
		// Distribution.
		if (!settings.isOutSurvivalFunc() && !settings.isOutProbDensityFunc() && !settings.isOutCumDistFunc()
				&& !settings.isOutHazardFunc()) {
			return;
		}
		double last = Double.NaN;
		for (TimePoint p : points.keySet()) {
			// A time equal to the one just written is skipped, so a run of points sharing an end
			// time writes one Time element. Non-positive times are skipped because their log is
			// undefined.
			if (p.to == last || p.to <= 0) {
				continue;
			}
			last = p.to;
			double z = (Math.log(p.to) - fit.m()) / fit.s();
			double survival = fit.dist.survival(z);
			// Density of t from that of z: f(t) = f(z) / (s t), the Jacobian of z = (ln t - m) /
			// s.
			double pdf = Math.exp(fit.dist.logDensity(z)) / (fit.s() * p.to);
			w.writeStartElement("Time");
			w.writeAttribute("value", Double.toString(p.to));
			if (settings.isOutSurvivalFunc()) {
				w.writeAttribute("survival", Double.toString(survival));
			}
			if (settings.isOutProbDensityFunc()) {
				w.writeAttribute("pdf", Double.toString(pdf));
			}
			if (settings.isOutCumDistFunc()) {
				w.writeAttribute("cdf", Double.toString(1 - survival));
			}
			if (settings.isOutHazardFunc()) {
				// Hazard is density over survival at the same time.
				w.writeAttribute("hazard", Double.toString(pdf / survival));
			}
			w.writeEndElement();
		}
	}

	/**
	 * Pairs each group value with the name of its group field: fields A and B with values 1 and x
	 * give A:1,B:x. indexes must be at least as long as values.
	 */
	private String label(List<DataVal> values, int[] indexes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(varList.getVar(indexes[i]).getName()).append(":").append(values.get(i));
		}
		return sb.toString();
	}

	/** @return the weight of the failures, the left and the interval censorings */
	private static double numFailures(SortedMap<TimePoint, Double> points) {
		double n = 0;
		for (Map.Entry<TimePoint, Double> e : points.entrySet()) {
			if (e.getKey().status != StatusType.RightCensored) {
				n += e.getValue();
			}
		}
		return n;
	}

	/** @return the log-likelihood of the time points at (m, ln s) */
	static double logLikelihood(Distribution dist, double[] theta, SortedMap<TimePoint, Double> points) {
		// With one parameter, s is 1, matching Fit.s().
		double m = theta[0];
		double s = theta.length > 1 ? Math.exp(theta[1]) : 1;
		double ll = 0;
		for (Map.Entry<TimePoint, Double> e : points.entrySet()) {
			TimePoint p = e.getKey();
			double z = (Math.log(p.to) - m) / s;
			double term;
			switch (p.status) {
			case Failure:
				// Log of the time density f(z) / (s t), the same change of variables as in
				// writeFunctions.
				term = dist.logDensity(z) - Math.log(s) - Math.log(p.to);
				break;
			case RightCensored:
				term = Math.log(dist.survival(z));
				break;
			case LeftCensored:
				// ln F(t), with F = 1 - S.
				term = Math.log(1 - dist.survival(z));
				break;
			default:
				// Interval censoring uses the probability of failing between from and to, S(from)
				// - S(to).
				term = Math.log(dist.survival((Math.log(p.from) - m) / s) - dist.survival(z));
			}
			// A NaN or non-positive truncation time means there is none; otherwise the term is
			// conditioned on surviving to it.
			if (!Double.isNaN(p.truncation) && p.truncation > 0) {
				term -= Math.log(dist.survival((Math.log(p.truncation) - m) / s));
			}
			// Each term counts as many times as the weight of its time point.
			ll += e.getValue() * term;
		}
		return ll;
	}

	/**
	 * Fits the distribution by Newton-Raphson on (m, ln s), with numerical derivatives and step
	 * halving, until the changes of the parameters and of the log-likelihood are within the criteria
	 * of the settings, or the iterations run out.
	 *
	 * @param init the initial parameters as put out, or null to start from the moments of the log
	 *            times
	 */
	Fit fit(Distribution dist, SortedMap<TimePoint, Double> points, List<Double> init) {
		Fit fit = new Fit();
		fit.dist = dist;
		fit.theta = initialTheta(dist, points, init);
		fit.logLik = logLikelihood(dist, fit.theta, points);
		int k = fit.theta.length;
		// iterations counts accepted steps: the increment runs after a converging step before the
		// loop test stops it, and a break skips it.
		for (fit.iterations = 0; fit.iterations < settings.getMaxIter() && !fit.converged; fit.iterations++) {
			double[] g = new double[k];
			double[][] h = new double[k][k];
			derivatives(dist, fit.theta, points, g, h);
			// The Newton direction is inv(-H) g; when -H is not positive definite, a gradient step
			// of 0.1 g is taken instead.
			double[][] inv = invertNegative(h);
			double[] d = new double[k];
			for (int i = 0; i < k; i++) {
				for (int j = 0; j < k; j++) {
					d[i] += inv == null ? (i == j ? 0.1 * g[j] : 0) : inv[i][j] * g[j];
				}
			}
			double step = 1;
			double[] next = new double[k];
			double ll = Double.NEGATIVE_INFINITY;
			// Halves up to 40 times, down to a step of 2^-39, until the log-likelihood is a number
			// and not below the current one.
			for (int half = 0; half < 40; half++, step /= 2) {
				for (int i = 0; i < k; i++) {
					next[i] = fit.theta[i] + step * d[i];
				}
				ll = logLikelihood(dist, next, points);
				if (!Double.isNaN(ll) && ll >= fit.logLik) {
					break;
				}
			}
			// No acceptable step was found, so the fit stops where it is, not converged.
			if (Double.isNaN(ll) || ll < fit.logLik) {
				break;
			}
			double paramChange = 0;
			for (int i = 0; i < k; i++) {
				double change = Math.abs(next[i] - fit.theta[i]);
				// A relative change divides by the old value, floored at 1e-10 so a parameter near
				// 0 does not divide by 0.
				paramChange = Math.max(paramChange, settings.isUseRelativeParamChange()
						? change / Math.max(Math.abs(fit.theta[i]), 1e-10) : change);
			}
			double llChange = Math.abs(ll - fit.logLik);
			if (settings.isUseRelativeObjFunChange()) {
				llChange /= Math.max(Math.abs(fit.logLik), 1e-10);
			}
			fit.theta = next;
			fit.logLik = ll;
			// a criterion of 0 is not used; every criterion used must be met
			double paramCrit = settings.getParamConvergCriterion();
			double llCrit = settings.getObjFunConvergCriterion();
			// With paramCrit 1e-6 and llCrit 0, only the parameter change is tested; with both at
			// 0 the fit never converges and runs all iterations.
			fit.converged = (paramCrit > 0 || llCrit > 0) && (paramCrit <= 0 || paramChange < paramCrit)
					&& (llCrit <= 0 || llChange < llCrit);
		}
		double[] g = new double[k];
		double[][] h = new double[k][k];
		// The covariance comes from the observed information at the final theta, even if the loop
		// stopped early.
		derivatives(dist, fit.theta, points, g, h);
		fit.cov = invertNegative(h);
		log.debug(dist + ": " + fit.logLik + " after " + fit.iterations + " iterations");
		return fit;
	}

	private static double[] initialTheta(Distribution dist, SortedMap<TimePoint, Double> points, List<Double> init) {
		int k = dist.numParams();
		double[] theta = new double[k];
		if (init != null) {
			// Initial values come as writeParameters puts them out and are mapped back. A rate r
			// gives m = -ln r. A scale and shape give m = ln scale and ln s = -ln shape, so 10 and
			// 2 give 2.303 and -0.693. For the lognormal, m = mu and ln s = ln sigma.
			boolean logScale = dist != Distribution.LOGNORMAL;
			theta[0] = dist == Distribution.EXPONENTIAL ? -Math.log(init.get(0))
					: logScale ? Math.log(init.get(0)) : init.get(0);
			if (k > 1) {
				theta[1] = logScale ? -Math.log(init.get(1)) : Math.log(init.get(1));
			}
			return theta;
		}
		double sw = 0, sy = 0, syy = 0;
		for (Map.Entry<TimePoint, Double> e : points.entrySet()) {
			TimePoint p = e.getKey();
			// An interval censoring counts at its midpoint; other points count at their end time.
			double t = p.status == StatusType.IntervalCensored ? (p.from + p.to) / 2 : p.to;
			// Non-positive times have no log and are left out of the moments.
			if (t > 0) {
				double y = Math.log(t);
				sw += e.getValue();
				sy += e.getValue() * y;
				syy += e.getValue() * y * y;
			}
		}
		// m starts at the weighted mean of the log times and s at their standard deviation: log
		// times 0 and 2 with weight 1 each give m = 1, variance 1 and ln s = 0.
		theta[0] = sy / sw;
		if (k > 1) {
			double var = syy / sw - theta[0] * theta[0];
			// A variance at or near 0 starts s at 1 instead of taking ln 0.
			theta[1] = var > 1e-12 ? 0.5 * Math.log(var) : 0;
		}
		return theta;
	}

	/** Central differences of the log-likelihood: the gradient g and the Hessian h. */
	private static void derivatives(Distribution dist, double[] theta, SortedMap<TimePoint, Double> points,
			double[] g, double[][] h) {
		int k = theta.length;
		// Step of 1e-4 on m and ln s; each call costs 1 + 2k + 2k(k - 1) log-likelihood
		// evaluations, which is 9 for k = 2.
		double eps = 1e-4;
		double f0 = logLikelihood(dist, theta, points);
		for (int i = 0; i < k; i++) {
			double[] plus = theta.clone();
			double[] minus = theta.clone();
			plus[i] += eps;
			minus[i] -= eps;
			double fp = logLikelihood(dist, plus, points);
			double fm = logLikelihood(dist, minus, points);
			g[i] = (fp - fm) / (2 * eps);
			// Second difference on the diagonal, reusing fp and fm from the gradient.
			h[i][i] = (fp - 2 * f0 + fm) / (eps * eps);
			for (int j = 0; j < i; j++) {
				double[] pp = theta.clone(), pm = theta.clone(), mp = theta.clone(), mm = theta.clone();
				pp[i] += eps; pp[j] += eps;
				pm[i] += eps; pm[j] -= eps;
				mp[i] -= eps; mp[j] += eps;
				mm[i] -= eps; mm[j] -= eps;
				// Four-point cross difference, written to both halves so h stays symmetric.
				h[i][j] = h[j][i] = (logLikelihood(dist, pp, points) - logLikelihood(dist, pm, points)
						- logLikelihood(dist, mp, points) + logLikelihood(dist, mm, points)) / (4 * eps * eps);
			}
		}
	}

	/** @return the inverse of -h, a 1x1 or 2x2 matrix, or null when -h is not positive definite */
	private static double[][] invertNegative(double[][] h) {
		if (h.length == 1) {
			// For one parameter the inverse is -1/h, defined only when h is negative.
			return -h[0][0] > 0 ? new double[][] { { -1 / h[0][0] } } : null;
		}
		// Only h[0][1] is read, relying on the symmetry that derivatives gives h.
		double a = -h[0][0], b = -h[0][1], d = -h[1][1];
		double det = a * d - b * b;
		// Positive definite by the leading minors: a > 0 and ad - b^2 > 0.
		if (!(a > 0 && det > 0)) {
			return null;
		}
		// Inverse of [[a, b], [b, d]]: a = 4, b = 1 and d = 2 give det 7 and [[2/7, -1/7], [-1/7,
		// 4/7]].
		return new double[][] { { d / det, -b / det }, { -b / det, a / det } };
	}
}
