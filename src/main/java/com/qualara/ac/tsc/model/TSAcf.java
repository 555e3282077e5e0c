/*
 * Computes sample autocorrelations, partial autocorrelations and cross-correlations of a
 * TSDataSeries over a TSSpan, a Ljung-Box portmanteau statistic, an AR least-squares fit, a choice
 * among no transform, log and square root, and an extended-ACF order identification. Results go
 * into caller-supplied VADouble buffers or one-element arrays, and the int returns count the
 * leading lags that were filled. AcfNonMiss and AcfMiss feed PAcfNonMiss, PAcfMiss and LjungBox,
 * and PAcfMiss falls back to AcfMissTaper, which smooths autocovariances through Taper. CovAsVect
 * packs cross-products that LsFit sweeps, and LsFit is reused by BCTransform and by EacfImp, whose
 * indicator table IdentEacf scans to pick (p, q).
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.acmath.util.Complex;
import com.qualara.ac.tsc.model.arima.AMPowers;
import com.qualara.math.MissingValue;

@FromCppClass("TSAcf")
public class TSAcf {
    /**
     * Caps the lag count, then picks one of four estimators by whether every value in useSpan is
     * present and by partial. A lag count of 0 means 25, counts above 25 become 25, and the count
     * is further cut to seriesLength - 5; e.g. a 20-point span asking for 0 lags gets 15, while a
     * span of 5 or fewer gets none, leaving corrArr empty and returning 0. The standard errors the
     * estimators produce are discarded.
     */
    int AcfOrPacf(final TSDataSeries series, final TSSpan useSpan,
        int corrLength, final VADouble corrArr, boolean partial)
    {
        int retCode = 0;

        int seriesLength = useSpan.Length();
        corrArr.resize(0);

        if (corrLength == 0 || corrLength > 25) {
            corrLength = 25;
        }

        if (seriesLength > 5) {
            if (corrLength > seriesLength - 5) {
                corrLength = seriesLength - 5;
            }
        } else {
            corrLength = 0;
        }

        if (corrLength > 0) {
            // A full non-missing count routes to the plain estimators, which never test values for
            // missingness.
            if (series.NonMissingCount(useSpan) == seriesLength) {
                if (partial) {
                    final double[] se = new double[1];
                    retCode = PAcfNonMiss(series, useSpan, corrLength, corrArr, se);
                } else {
                    final VADouble seArr = new VADouble();
                    retCode = AcfNonMiss(series, useSpan, corrLength, corrArr, seArr);
                }
            } else {
                if (partial) {
                    final double[] se = new double[1];
                    retCode = PAcfMiss(series, useSpan, corrLength, corrArr, se);
                } else {
                    final VADouble seArr = new VADouble();
                    retCode = AcfMiss(series, useSpan, corrLength, corrArr, seArr);
                }
            }
        }

        return retCode;
    }

    /**
     * Returns how many lags entered Q, or 0 when the test cannot run, in which case degFreedom is
     * 0 and statLB and pValue stay NaN. It runs only when nonMiss > k > nParameters. AcfMiss is
     * asked for k + 1 entries so lags 1..k follow lag 0; if it yields fewer, Q sums only the lags
     * returned, while degFreedom stays k - nParameters. Example: n = 100, k = 10, nParameters = 2
     * gives 8 degrees of freedom.
     */
    public static int LjungBox(final TSDataSeries series, final TSSpan useSpan,
          final int nParameters, int k,
          final int[] degFreedom, final double[] statLB, final double[] pValue)
    {
        degFreedom[0] = 0;
        statLB[0] = Double.NaN;
        pValue[0] = Double.NaN;

        int kPossible = 0;
        final int nonMiss = series.NonMissingCount(useSpan);
        if (nonMiss > k && k > nParameters)
        {
            final VADouble corrArr = new VADouble();
            final VADouble seArr = new VADouble();
            final int nCoeffs = AcfMiss(series, useSpan, k + 1, corrArr, seArr);
            if (nCoeffs > 1)
            {
                statLB[0] = 0.0;
                // The sum starts at lag 1 because lag 0 is always 1, and nonMiss - j stays
                // positive since j <= k < nonMiss.
                for (int j = 1; j < nCoeffs; j++)
                    statLB[0] += corrArr.get(j) * corrArr.get(j) / (nonMiss - j);

                // Ljung-Box Q = n(n+2) * sum r_j^2/(n-j). The product is formed in double, so
                // large n cannot overflow int.
                statLB[0] *= (double)nonMiss * (nonMiss + 2);
                degFreedom[0] = k - nParameters;
                // Upper-tail probability, taken as 1 minus the CdfChi value at Q with degFreedom
                // degrees of freedom.
                pValue[0] = 1.0 - TSCommonMath.CdfChi(statLB[0], degFreedom[0]);
                kPossible = nCoeffs - 1;
            }
        }
        return kPossible;
    }

    /**
     * Assumes no missing values in useSpan. r_k is the sum of (x_t - mean)(x_{t+k} - mean) over
     * the overlap divided by the total sum of squared deviations, for k below corrLength after
     * capping it to the span length. Returns corrLength when filled, 1 when only lag 0 is asked,
     * and 0 for constant or zero-variance data, with every entry then NaN.
     */
    static int AcfNonMiss(final TSDataSeries series, final TSSpan useSpan,
        int corrLength, final VADouble corrArr, final VADouble seArr)
    {
        final int length = useSpan.Length();
        if (corrLength > length)
            corrLength = length;

        final int begin = useSpan.Begin();
        final int end = useSpan.End();

        // Both buffers are pre-filled with NaN, so an early return leaves no stale values from an
        // earlier call.
        corrArr.resize(corrLength);
        corrArr.fill(Double.NaN);
        seArr.resize(corrLength);
        seArr.fill(Double.NaN);

        if (series.IsConstant(useSpan)) {
            return 0;
        }

         double ssq = 0.0;
         final double mean = Mean(series, useSpan);
         for (int t = begin; t < end; t++) {
             ssq += (series.get(t) - mean) * (series.get(t) - mean);
         }

         if (ssq <= 0.0) {
             return 0;
         }

         corrArr.set(0, 1.0);
         seArr.set(0, 0.0);

         if (corrLength == 1) {
             return 1;
         }

         for (int k = 1; k < corrLength; k++) {
             double xProd = 0.0;
             for (int t = begin; t < end - k; t++) {
                 xProd += (series.get(t) - mean) * (series.get(t + k) - mean);
             }

             // Clamping keeps the ratio within [-1, 1] even if rounding pushes |xProd| past ssq.
             if (xProd < -ssq) {
                 corrArr.set(k, -1.0);
             } else if (xProd > ssq) {
                 corrArr.set(k, 1.0);
             } else {
                 corrArr.set(k, xProd / ssq);
             }
         }

         // Lag 1 uses sqrt(1/n); lag k adds twice the squared correlations of lags 1..k-1. Example
         // n = 100, r1 = 0.5: se1 = 0.1 and se2 = sqrt((1 + 0.5) / 100), about 0.122.
         seArr.set(1, Math.sqrt(1.0 / length));
         for (int k = 2; k < corrLength; k++) {
             double sum = 0.0;
             for (int t = 1; t < k; t++) {
                 sum += corrArr.get(t) * corrArr.get(t);
             }

             seArr.set(k, Math.sqrt(1.0 / length * (1.0 + 2.0 * sum)));
         }

         return corrLength;
    }

    /**
     * Partial autocorrelations by the Durbin-Levinson recursion on the AcfNonMiss correlations.
     * phi holds the AR coefficients of the current order and psi a copy of the previous order, so
     * the update reads old values. Entry 0 is 1 and entry 1 equals r1, and sterr gets
     * sqrt(1/length). Returns pCorrLength, 0 if the ACF could not be formed, or k + 1 when a zero
     * denominator stops the recursion with later entries left NaN.
     */
    static int PAcfNonMiss(final TSDataSeries series, final TSSpan useSpan,
        int pCorrLength, final VADouble pCorrArr, final double[] sterr)
    {
        final int begin = useSpan.Begin();
        final int end = useSpan.End();
        final int length = useSpan.Length();

        if (pCorrLength > length) {
            pCorrLength = length;
        }

        pCorrArr.resize(pCorrLength);
        pCorrArr.fill(Double.NaN);

        final double[] phi = ArrayUtils.newArray(0.0, pCorrLength);
        final double[] psi = ArrayUtils.newArray(0.0, pCorrLength);


        double numerator;
        double denominator;

        final VADouble corrArr = new VADouble();
        final VADouble seArr = new VADouble();
        final int nAcfEval = AcfNonMiss(series, useSpan, pCorrLength, corrArr, seArr);
        if (nAcfEval == 0) {
            return 0;
        }

        sterr[0] = Math.sqrt(1.0 / length);

        pCorrArr.set(0, corrArr.get(0));

        if (pCorrLength == 1) {
            return 1;
        }

        pCorrArr.set(1, corrArr.get(1));
        phi[0] = corrArr.get(1);

        // Example with r1 = 0.5 and r2 = 0.25: at k = 1 the numerator is 0.25 - 0.5 * 0.5 = 0 and
        // the denominator 1 - 0.25 = 0.75, so lag 2 gets 0.
        for (int k = 1; k < pCorrLength - 1; k++) {
            ArrayUtils.assign(psi, phi);

            numerator = 0.0;
            denominator = 0.0;
            for (int j = 0; j < k; j++) {
                numerator   += phi[j] * corrArr.get(k - j);
                denominator += phi[j] * corrArr.get(j + 1);
            }

            numerator =  corrArr.get(k + 1) - numerator;
            denominator = 1.0 - denominator;

            if (denominator == 0.0) {
                return k + 1;
            } else if (Math.abs(numerator) >= Math.abs(denominator)) {
                if ((numerator > 0 && denominator > 0)
                    || (numerator < 0 && denominator < 0))
                {
                    pCorrArr.set(k + 1, 1.0);
                } else {
                    pCorrArr.set(k + 1, -1.0);
                }
            } else {
                pCorrArr.set(k + 1, numerator / denominator);
            }

            phi[k] = pCorrArr.get(k + 1);
            // phi_j = psi_j - phi_k * psi_{k-1-j}, reading the copy taken at the top of this
            // iteration so earlier writes to phi do not feed back.
            for (int j = 0; j < k; j++) {
                phi[j] = psi[j] - phi[k] * psi[k - j - 1];
            }
        }

        return pCorrLength;
    }

    /**
     * ACF for series with gaps. TSInitEndMissing is given a fresh copy of the span, so changes it
     * makes do not reach the caller's span, and if it leaves skip false the plain AcfNonMiss runs
     * on that copy. Otherwise the variance is averaged over present points and each lag's
     * cross-product over pairs where both ends are present, then the ratio is clamped to [-1, 1].
     * A lag with no complete pair stays NaN.
     */
    public static int AcfMiss(final TSDataSeries series, final TSSpan span,
    final int corrLength, final VADouble corrArr, final VADouble seArr)
    {
        boolean[] skip = { false };
        final TSSpan useSpan = new TSSpan(span.Begin(), span.Length(), span.Horizon());
        MissingPattern.TSInitEndMissing(series, useSpan, skip);

        final int length = useSpan.Length();
        int corrLength2 = corrLength;
        if (corrLength2 > length)
            corrLength2 = length;

        if (!skip[0]) {
            return AcfNonMiss(series, useSpan, corrLength2, corrArr, seArr);
        }

        final int begin = useSpan.Begin();
        final int end = useSpan.End();

        corrArr.resize(corrLength2);
        corrArr.fill(Double.NaN);
        seArr.resize(corrLength2);
        seArr.fill(Double.NaN);

        final double mean = Mean(series, useSpan);
        if (series.IsConstant(useSpan)) {
            return 0;
        }

        double ssq = 0.0;
        int nNonMiss = 0;
        for (int t = begin; t < end; t++)
        {
            if (!series.IsMissing(t)) {
                nNonMiss++;
                ssq += (series.get(t) - mean) * (series.get(t) - mean);
            }
        }

        if (ssq <= 0.0) {
            return 0;
        }

        // Dividing by counts turns both sums into averages, so lags with fewer complete pairs stay
        // on the same scale; e.g. 40 pairs summing to 8 average 0.2, which against an average
        // variance of 0.5 gives r = 0.4.
        ssq /= nNonMiss;
        corrArr.set(0, 1.0);
        seArr.set(0, 0.0);
        if (corrLength2 == 1) {
            return 1;
        }

        for (int k = 1; k < corrLength2; k++)
        {
            double xProd = 0.0;
            int xProdNonMiss = 0;
            for (int t = begin; t < end - k; t++) {
                if (!series.IsMissing(t) && !series.IsMissing(t + k)) {
                    xProd += (series.get(t) - mean) * (series.get(t + k) - mean);
                    xProdNonMiss++;
                }
            }

            if (xProdNonMiss != 0) {
                xProd /= xProdNonMiss;
                if (xProd < -ssq) {
                    corrArr.set(k, -1.0);
                } else if (xProd > ssq) {
                    corrArr.set(k, 1.0);
                } else {
                    corrArr.set(k, xProd / ssq);
                }
            }
        }

        // number of leading lags with a computed correlation
        int upMiss = 0;
        for (; upMiss < corrLength2; upMiss++) {
            if (corrArr.isMissing(upMiss)) {
                break;
            }
        }
        // The no-gap formula is inflated by length / nNonMiss; e.g. length 100 with 80 present
        // gives se1 = sqrt(100 / 6400) = 0.125. NaN lags contribute 0 to the later sums.
        seArr.set(1, corrArr.isMissing(1) ? Double.NaN
                                        : Math.sqrt((double)length / (nNonMiss * nNonMiss)));
        for (int k = 2; k < corrLength2; k++)
        {
            if (!corrArr.isMissing(k)) {
                double sum = 0.0;
                for (int t = 1; t < k; t++) {
                    sum += corrArr.isMissing(t) ? 0 : corrArr.get(t) * corrArr.get(t);
                }

                final double ratio = (double)length / nNonMiss;
                seArr.set(k, Math.sqrt((1.0 / length) * (ratio * ratio + 2.0 * sum)));
            }
        }

        // upMiss, not corrLength2, is returned, so a count-based caller reads only the leading
        // computed lags, even if later lags hold values.
        return upMiss;
    }

    /**
     * PACF for series with gaps, running the Durbin-Levinson recursion on AcfMiss correlations for
     * as many lags as AcfMiss computed. If a step has |numerator| > |denominator| or a zero
     * denominator, all output is reset and the recursion restarts on the tapered correlations from
     * AcfMissTaper; a failure there returns k + 1 with later lags NaN. When skip stays false the
     * whole job goes to PAcfNonMiss.
     */
    static int PAcfMiss(final TSDataSeries series, final TSSpan span, int pCorrLength,
        final VADouble pCorrArr, final double[] sterr)
    {
        boolean[] skip = { false };
        final TSSpan useSpan = new TSSpan(span.Begin(), span.Length(), span.Horizon());
        MissingPattern.TSInitEndMissing(series, useSpan, skip);

        final int length = useSpan.Length();
        // nNonMiss is counted on the adjusted span and later sets sterr = sqrt(1/nNonMiss).
        final int nNonMiss = series. NonMissingCount(useSpan);
        if (pCorrLength > length) {
            pCorrLength = length;
        }

        if (!skip[0]) {
            return PAcfNonMiss(series, useSpan, pCorrLength, pCorrArr, sterr);
        }

        final int begin = useSpan.Begin();
        final int end = useSpan.End();

        pCorrArr.resize(pCorrLength);
        pCorrArr.fill(Double.NaN);

        sterr[0] = Double.NaN;

        final double[] phi = ArrayUtils.newArray(0.0, pCorrLength);
        final double[] psi = ArrayUtils.newArray(0.0, pCorrLength);

        boolean taperUse = false;

        double numerator;
        double denominator;

        final VADouble corrArr = new VADouble();
        final VADouble seArr = new VADouble();
        final int nAcfEval = AcfMiss(series, useSpan, pCorrLength, corrArr, seArr);
        if (0 == nAcfEval)
        {
            return 0;
        }
        else
        {
            pCorrArr.set(0, corrArr.get(0));
            sterr[0] = Math.sqrt(1.0 / nNonMiss);
            if (nAcfEval == 1) // only found lag zero
                return 1;

            phi[0] = corrArr.get(1);
            pCorrArr.set(1, corrArr.get(1));
            // The bound nAcfEval - 1 keeps k + 1 within the lags AcfMiss returned.
            for (int k = 1; k < nAcfEval - 1; k++)
            {
                ArrayUtils.assign(psi, phi);

                numerator = 0.0;
                denominator = 0.0;
                for (int j = 0; j < k; j++)
                {
                    numerator += phi[j] * corrArr.get(k - j);
                    denominator += phi[j] * corrArr.get(j + 1);
                }
                numerator = corrArr.get(k + 1) - numerator;
                denominator = 1.0 - denominator;

                if ((Math.abs(numerator) > Math.abs(denominator)) || denominator == 0.0)
                {
                    taperUse = true;
                    break;
                }
                else
                {
                    pCorrArr.set(k + 1, numerator / + denominator);
                    phi[k] = pCorrArr.get(k + 1);
                    for (int j = 0; j < k; j++)
                    {
                        phi[j] = psi[j] - phi[k] * psi[k - j - 1];
                    }
                }
            }
        }

        // use ACF taper method if Yule-Walker equations not stable

        if (taperUse)
        {
            pCorrArr.fill(Double.NaN);
            sterr[0] = Double.NaN;
            // AcfMissTaper is asked for every lag of the span and the count is then capped at
            // pCorrLength, so corrArr holds at least as many entries as the loop reads.
            final int nAcfEvalTaper = Math.min(AcfMissTaper(series, useSpan, length,
                    corrArr, seArr), pCorrLength);
            if (0 == nAcfEvalTaper)
            {
                return 0;
            }
            else
            {
                pCorrArr.set(0, corrArr.get(0));
                sterr[0] = Math.sqrt(1.0 / nNonMiss);

                if (nAcfEvalTaper == 1) // only found lag zero
                    return 1;

                phi[0] = corrArr.get(1);
                pCorrArr.set(1, corrArr.get(1));

                for (int k = 1; k < nAcfEvalTaper - 1; k++)
                {
                    ArrayUtils.assign(psi, phi);

                    numerator = 0.0;
                    denominator = 0.0;
                    for (int j = 0; j < k; j++)
                    {
                        numerator += phi[j] * corrArr.get(k - j);
                        denominator += phi[j] * corrArr.get(j + 1);
                    }

                    numerator = corrArr.get(k + 1) - numerator;
                    denominator = 1.0 - denominator;

                    if ((Math.abs(numerator) > Math.abs(denominator)) || denominator == 0)
                    {
                        return k + 1;
                    }
                    else
                    {
                        pCorrArr.set(k + 1, numerator / denominator);
                        phi[k] = pCorrArr.get(k + 1);
                        for (int j = 0; j < k; j++)
                        {
                            phi[j] = psi[j] - phi[k] * psi[k - j - 1];
                        }
                    }
                }

                return nAcfEvalTaper;
            }
        }

        // Reached only when the first recursion finished without instability.
        return nAcfEval;
    }

    /**
     * Average of the present values in the span, or NaN when none is present, a case AcfMissTaper
     * checks for.
     */
    static double Mean(final TSDataSeries series, final TSSpan useSpan)
    {
        double result = 0.0;
        final int end = useSpan.End();
        final int begin = useSpan.Begin();
        int nNonMiss = 0;
        for (int t = begin; t < end; t++) {
            if (!series.IsMissing(t)) {
                nNonMiss++;
                result += series.get(t);
            }
        }

        if (nNonMiss == 0) {
            return Double.NaN;
        }

        result /= nNonMiss;
        return result;
    }

    /**
     * Reshapes an autocovariance sequence so that its spectrum is non-negative. Reading stops at
     * the first missing value, giving n usable lags, laid out symmetrically in a circular vector
     * of length 2n - 1; e.g. n = 3 gives [a0, a1, a2, a2, a1], whose Fourier transform is real.
     * Negative spectral values are dropped, the inverse transform divided by the length overwrites
     * arr[0..n-1], and the return is 0 only if the new lag-0 value is exactly 0.
     */
    static int Taper(final double[] arr)
    {
        int nonMissCount = 0;
        for (int i = 0; i < arr.length; ++i) {
            if (MissingValue.isMissing(arr[i])) {
                break;
            }
            ++nonMissCount;
        }

        final int dimen = 2 * nonMissCount - 1;
        final CMathVec vec = new CMathVec(dimen);
        final CDEFft fft = new CDEFft();
        vec.set(0, new Complex(arr[0]));
        for (int i = 1; i < nonMissCount; i++) {
            vec.set(i, new Complex(arr[i]));
            vec.set(dimen - i, new Complex(arr[i]));
        }

        final CMathVec vecTemp = new CMathVec(dimen);
        fft.FourierTrans(vec, vecTemp);
        final CMathVec vecTempPlus = new CMathVec(dimen);
        for (int i = 0; i < dimen; i++) {
            // Only positive real parts are copied; the other entries keep the values CMathVec was
            // constructed with.
            if (vecTemp.get(i).real() > 0.0) {
                vecTempPlus.set(i, new Complex(vecTemp.get(i).real()));
            }
        }

        final CMathVec vecRes = new CMathVec(dimen);
        fft.InvFourier(vecTempPlus, vecRes);
        for (int i = 0; i < nonMissCount; i++) {
            arr[i] = vecRes.get(i).real() / dimen;
        }

        return (arr[0] == 0.0 ? 0 : 1);
    }

    /**
     * Works like AcfMiss but keeps autocovariances, with lag 0 as the average variance, until
     * Taper has adjusted them, then divides by lag 0. Zero is returned, with both buffers NaN, for
     * an all-missing, constant or zero-variance span, or when Taper reports a zero lag 0.
     */
    static int AcfMissTaper(final TSDataSeries series, final TSSpan useSpan,
        final int corrLength, final VADouble corrArr, final VADouble seArr)
    {
        final int begin = useSpan.Begin();
        final int end = useSpan.End();
        final int length = useSpan.Length();

        corrArr.resize(corrLength);
        corrArr.fill(Double.NaN);
        seArr.resize(corrLength);
        seArr.fill(Double.NaN);

        int nAcfEval = corrLength;

        final double mean = Mean(series, useSpan);
        if (MissingValue.isMissing(mean)) {
            return 0;
        }

        if (series.IsConstant(useSpan)) {
            return 0;
        }

        double ssq = 0;
        int nNonMiss = 0;
        for (int t = begin; t < end; t++) {
            if (!series.IsMissing(t)) {
                nNonMiss++;
                ssq += (series.get(t) - mean) * (series.get(t) - mean);
            }
        }

        if (ssq <= 0) {
            return 0;
        }

        ssq /= nNonMiss;
        corrArr.set(0, ssq);
        seArr.set(0, 0.0);

        final double dLength = (double)length;
        for (int k = 1; k < corrLength; k++) {
            double xProd = 0.0;
            int xProdNonMiss = 0;
            for (int t = begin; t < end - k; t++) {
                if (!series.IsMissing(t) && !series.IsMissing(t + k)) {
                    xProd += (series.get(t) - mean) * (series.get(t + k) - mean);
                    xProdNonMiss++;
                }
            }

            // Stopping at the first lag without a complete pair sets nAcfEval to that lag, so it
            // and all later lags stay NaN and are not counted.
            if (xProdNonMiss == 0) {
                nAcfEval = k;
                break;
            }

            corrArr.set(k, xProd / xProdNonMiss);
        }

        if (0 == Taper(corrArr.toArray())) {
            seArr.fill(Double.NaN);
            corrArr.fill(Double.NaN);
            return 0;
        }

        // Normalizing after tapering makes lag 0 exactly 1 and expresses the other lags relative
        // to the tapered variance.
        for (int k = 1; k < nAcfEval; k++) {
            corrArr.set(k, corrArr.get(k) / corrArr.get(0));
        }
        corrArr.set(0, 1.0);

        // Same standard-error rule as AcfMiss, scaled by length / nNonMiss, with NaN lags adding
        // nothing.
        final double tempValue =  MissingValue.isMissing(corrArr.get(1)) ?
                Double.NaN : Math.sqrt(dLength / (nNonMiss * nNonMiss));
        seArr.set(1, tempValue);
        for (int k = 2; k < nAcfEval; k++) {
            if (!corrArr.isMissing(k)) {
                double sum = 0.0;
                for (int t = 1; t < k; t++) {
                    sum += MissingValue.isMissing(corrArr.get(t)) ? 0.0
                                        : corrArr.get(t) * corrArr.get(t);
                }

                final double ratio = dLength / nNonMiss;
                seArr.set(k, Math.sqrt((1.0 / length) * (ratio * ratio + 2.0 * sum)));
            }
        }

        return nAcfEval;
    }

    /**
     * Cross-correlation of x at t with y at t + k for k from 0, assuming no missing values. Each
     * lag's cross-product over the overlap is divided by the product of the square roots of the
     * full-span sums of squared deviations, then clamped to [-1, 1]. The standard error is
     * sqrt(1/(n - k)); e.g. n = 50, k = 1 gives about 0.143. Returns the lag count, or 0 when
     * either series is constant or has zero spread.
     */
    public static int CCfNonMiss(final TSDataSeries xSeries, final TSDataSeries ySeries,
        final TSSpan useSpan, final int cCorrLength, final VADouble cCorrArr,
        final VADouble cSeArr)
    {
        final int length = useSpan.Length();
        final int cCorrLength2 = (cCorrLength > length ? length : cCorrLength);

        cCorrArr.resize(cCorrLength2);
        cCorrArr.fill(Double.NaN);
        cSeArr.resize(cCorrLength2);
        cSeArr.fill(Double.NaN);

        if (xSeries.IsConstant(useSpan) || ySeries.IsConstant(useSpan)) {
            return 0;
        }

        final int begin = useSpan.Begin();
        final int end = useSpan.End();

        double xSigma = 0.0;
        double ySigma = 0.0;

        final double xMean = Mean(xSeries, useSpan);
        final double yMean = Mean(ySeries, useSpan);

        for (int t = begin; t < end; t++) {
            xSigma += (xSeries.get(t) - xMean) * (xSeries.get(t) - xMean);
            ySigma += (ySeries.get(t) - yMean) * (ySeries.get(t) - yMean);
        }

        if ((xSigma <= 0.0) || (ySigma <= 0.0)) {
            return 0;
        }

        xSigma = Math.sqrt(xSigma);
        ySigma = Math.sqrt(ySigma);

        final double sProd = xSigma * ySigma;
        for (int k = 0; k < cCorrLength2; k++) {
            double xProd = 0.0;
            for (int t = begin; t < end - k; t++) {
                xProd += (xSeries.get(t) - xMean) * (ySeries.get(t + k) - yMean);
            }

            if (xProd < -sProd) {
                cCorrArr.set(k, -1.0);
            } else if (xProd > sProd) {
                cCorrArr.set(k, 1.0);
            } else {
                cCorrArr.set(k, xProd / sProd);
            }
            cSeArr.set(k, Math.sqrt(1.0 / (length - k)));
        }

        return cCorrLength2;
    }

    /**
     * Packs the cross-product matrix of the regressors [1, x at each lag, y] for an AR
     * least-squares fit. Entry 0 is numRow, the lag count + 2. From entry 1 on, the lower triangle
     * is stored row by row, and entry 1, numCol, doubles as the intercept-by-intercept sum. For
     * one lag the vector is [3, n, sum x, sum x^2, sum y, sum xy, sum y^2], of length 3 * 4 / 2 +
     * 1 = 7.
     */
    public static void CovAsVect(final TSDataSeries series, final TSSpan useSpan,
        final AMPowers lags, final VADouble coVect)
    {
        final int length = useSpan.Length();
        final int begin = useSpan.Begin();

        final int count = lags.PowerCount();
        final int[] powList = lags.PowerList();
        // maxLag is the last power, and the offsets maxLag - powList[i] are non-negative only if
        // that power is the largest.
        final int maxLag = powList[count - 1];

        // Each fit row needs maxLag earlier values, so numCol = length - maxLag rows are usable,
        // and y at row t is series[maxLag + t].
        final int numCol = length - maxLag;
        final int numRow = count + 2;

        final int vectLength = numRow * (numRow + 1) / 2 + 1;

        coVect.resize(vectLength);
        coVect.fill(0.0);

        int p = 0;
        coVect.set(p++, numRow);
        coVect.set(p++, numCol);

        for (int i = 0; i < count; i++) {
            for (int k = 0; k <= i; k++) {
                double xProd = 0.0;
                double xProd0 = 0.0;
                final boolean firstCol = k == 0;
                for (int t = begin; t < begin + numCol; t++)
                {
                    // Only the first column of each triangle row writes the row's sum against the
                    // intercept before its products.
                    if (firstCol) {
                        xProd0 += series.get(maxLag - powList[i] + t);
                    }
                    xProd += series.get(maxLag - powList[i] + t) * series.get(maxLag - powList[k] + t);
                }

                if (firstCol) {
                    coVect.set(p++, xProd0);
                }
                coVect.set(p++, xProd);
            }
        }

        // The y row comes last: its intercept sum, then its products with each lag column.
        for (int d = 0; d < count; d++) {
            double xProdR = 0.0;
            double xProdR0 = 0.0;
            final boolean firstCol = d == 0;
            for (int t = begin; t < begin + numCol; t++)
            {
                if (firstCol) {
                    xProdR0 += series.get(maxLag + t);
                }
                xProdR += series.get(maxLag - powList[d] + t)
                          * series.get(maxLag + t);
            }

            if (firstCol) {
                coVect.set(p++, xProdR0);
            }
            coVect.set(p++, xProdR);
        }

        double xProdRR = 0.0;
        for (int t = begin; t < begin + numCol; t++) {
            xProdRR += series.get(maxLag + t) * series.get(maxLag + t);
        }
        coVect.set(p++, xProdRR);
    }

    /**
     * Least-squares AR fit of series on the given lags, by sweeping the CovAsVect matrix.
     * Coefficients go into regrCoef (numRow - 1 slots), their standard errors into coefSE, and the
     * residuals y - fitted into residSeries, numCol points from row 0. Returns the residual
     * variance, the residual sum of squares over (numCol - non-redundant count), or 0 when no
     * degrees of freedom remain.
     */
    public static double LsFit(final TSDataSeries series, final TSSpan useSpan,
                               final AMPowers lags, final boolean ind,
                               final TSDataSeries residSeries,
                               final VADouble regrCoef, final VADouble coefSE)
    {
        final VADouble coVect = new VADouble();
        CovAsVect(series, useSpan, lags, coVect);
        final int numRow = (int)coVect.get(0);
        final int numCol = (int)coVect.get(1);

        residSeries.SetLength(numCol);
        regrCoef.resize(numRow - 1);
        regrCoef.fill(0.0);

        coefSE.resize(numRow - 1);
        coefSE.fill(Double.NaN);


        final LMSweepMat Swp = new LMSweepMat(ind, coVect.toArray());

        final int swpNRows = Swp.NRows();

        // ind selects an offset of 0 or 1, passed to ExtractCoef and used in the coefSE index
        // pivot - 1 + offset.
        final int offset = (ind ? 0 : 1);

        // Pivots 1..NRows()-1 are swept and the last is left unswept; its diagonal is then read as
        // the residual sum of squares.
        for (int pivot = 1; pivot < swpNRows; pivot++) {
            Swp.DoSweep(pivot);
        }

        Swp.ExtractCoef(regrCoef.toArray(), offset);

        final int nNonRed = Swp.NonRedundant();
        final int resDF = (numCol >= nNonRed) ? (numCol - nNonRed) : 0;

        double ssq = 0.0;
        double dVar = 0.0;
        if (resDF > 0) {
            ssq = Swp.DiagonalElement(swpNRows);
            // A negative value from rounding is raised to 0.
            ssq = Math.max(0.0, ssq);
            dVar = ssq / resDF;
        } else {
            ssq = dVar = 0.0;
        }

        // A zero residual sum gives zero standard errors. Otherwise each swept pivot's negated
        // diagonal, floored at 0 and multiplied by dVar, gives that coefficient's variance.
        if (ssq == 0.0) {
            coefSE.fill(0.0);
        } else {
            for (int pivot = 1; pivot < swpNRows; pivot++) {
                if (Swp.Swept(pivot)) {
                    double iVar = -Swp.DiagonalElement(pivot);
                    iVar = Math.max(0.0, iVar);
                    coefSE.set(pivot - 1 + offset, Math.sqrt(iVar * dVar));
                }
            }
        }

        final int[] powList = lags.PowerList();
        // numRow - 3 equals count - 1, the same maxLag that CovAsVect used, so residual t lines up
        // with CovAsVect row t.
        final int maxLag = powList[numRow - 3];
        final int begin = useSpan.Begin();
        for (int t = 0; t < numCol; t++) {
            residSeries.set(t, regrCoef.get(0));

            for (int k = 1; k < numRow - 1; k++) {
                residSeries.add(t,
                    regrCoef.get(k) * series.get(begin + maxLag + t - powList[k - 1]));
            }
            residSeries.set(t, series.get(begin + maxLag + t) - residSeries.get(t));
        }

        return dVar;
    }

    /**
     * Chooses no transform, log or square root by fitting the same AR lags to each version and
     * comparing log-likelihoods of the form -n/2 log(residual variance) plus the log Jacobian of
     * the transform. Any value <= 0 returns kNone at once, and a zero residual variance returns
     * the transform being fitted. A transform wins only if it beats both others and its gain over
     * none exceeds 4% both per observation and relative to |lNone|.
     */
    public static BFSharedConst.TSFunctionType BCTransform(final TSDataSeries series, final TSSpan useSpan,
                                                    final AMPowers lags )
    {
                final int count = lags.PowerCount();
                final int length = useSpan.Length();
                final int numEq = length;

                final int begin = useSpan.Begin();
                final int end = useSpan.End();

                final TSDataSeries logSeries = new TSDataSeries(useSpan);
                final TSDataSeries sqrtSeries = new TSDataSeries(useSpan);

                double sumLog = 0.0;
                final BFSharedConst.TSFunctionType tNone = BFSharedConst.TSFunctionType.kNone;
                final BFSharedConst.TSFunctionType tLog = BFSharedConst.TSFunctionType.kLog;
                final BFSharedConst.TSFunctionType tSqrt = BFSharedConst.TSFunctionType.kSqrt;

                double sigmasq;
                for (int i = begin; i < end; i++) {
                    if (series.get(i) <= 0.0) {
                        return (BFSharedConst.TSFunctionType.kNone);
                    }

                    logSeries.set(i, Math.log(series.get(i)));
                    sqrtSeries.set(i, Math.sqrt(series.get(i)));
                    sumLog += logSeries.get(i);
                }
                VADouble regrCoef = new VADouble();
                VADouble coefSE = new VADouble();
                TSDataSeries residSeries = new TSDataSeries();
                sigmasq = LsFit(series, useSpan, lags, true, residSeries, regrCoef, coefSE);
                if (sigmasq == 0.0) {
                    return tNone;
                }

                double lNone = -0.5 * numEq * Math.log(sigmasq);

                sigmasq = LsFit(logSeries, useSpan, lags, true, residSeries, regrCoef, coefSE);
                if (sigmasq == 0.0) {
                    return tLog;
                }

                // The log Jacobian is the sum of log(1/y), which is -sumLog.
                final double lLog = -0.5 * numEq * Math.log(sigmasq) - sumLog;
                sigmasq = LsFit(sqrtSeries, useSpan, lags, true, residSeries, regrCoef, coefSE);
                if (sigmasq == 0.0) {
                    return tSqrt;
                }

                // For sqrt, d sqrt(y)/dy = 0.5 / sqrt(y), whose log summed over n points is n log
                // 0.5 - 0.5 sumLog.
                final double lSqrt = -0.5 * numEq * Math.log(sigmasq) + numEq * Math.log(.5) - .5 * sumLog;
                final double compPercent = 0.04;

                // Example: length 100, lNone = -50, lLog = -40 above lSqrt: the gain of 10 gives
                // 10/100 = 0.1 and 10/50 = 0.2, both above 0.04, so log is chosen. Had lLog been
                // highest but below either threshold, the else branch is skipped and kNone
                // results.
                if (lLog > Math.max(lSqrt, lNone)) {
                    if (((lLog - lNone) / (length) > compPercent) && ((lLog - lNone) / Math.abs(lNone) > compPercent)) {
                        return tLog;
                    }
                } else if ((lSqrt > Math.max(lLog, lNone)) && ((lSqrt - lNone) / (length) > compPercent) && ((lSqrt - lNone) / Math.abs(lNone) > compPercent)) {
                    return tSqrt;
                }

                return tNone;
            }

    /**
     * Advances the AR coefficient triangle one step for the next extended-ACF column. Row m of
     * phiNext is built from rows m and m + 1 of phi: coefficient 1 adds phi(m+1,m+1)/phi(m,m), and
     * coefficient i > 1 subtracts phi(m,i-1) times that ratio. Rows run from 1 to rowDim - 1, and
     * false is returned before any division by a zero diagonal phi(m,m).
     */
    private static boolean RecPhi(final DSymMat phi, final int rowDim, final DSymMat phiNext)
    {
        for (int m = 1; m < rowDim; m++)
        {
            if (phi.get(m, m) == 0.0) {
                return false;
            }

            for (int i = 1; i <= m; i++) {
                if (i == 1) {
                    phiNext.set(m, i, phi.get(m + 1, i) + phi.get(m + 1, m + 1) / phi.get(m, m));
                } else {
                    phiNext.set(m, i, phi.get(m + 1, i) -
                                phi.get(m, i - 1) * phi.get(m + 1, m + 1) / phi.get(m, m));
                }
            }
        }

        return true;
    }

    /**
     * Fills the extended ACF table. Row 0 is the plain ACF, and row m, column lg - 1 holds the
     * lag-lg autocorrelation of the series filtered by AR(m) coefficients advanced by RecPhi.
     * indMat marks entries with |value| >= tVal times their standard error. Returns false if any
     * ACF or recursion step fails.
     */
    private static boolean EacfImp(final TSDataSeries series, final TSSpan useSpan,
                                   final int nRow, final int nCol, final double tVal,
                                   final DGenMat eacfMat, final DGenMat seMat, final BGenMat indMat)
    {
        final int length = useSpan.Length();
        final int begin = useSpan.Begin();

        final VADouble corrArr = new VADouble();
        final VADouble seArr = new VADouble();

        final TSSpan wSpan = new TSSpan();
        final TSDataSeries w = new TSDataSeries(useSpan);

        eacfMat.Resize(nRow, nCol);
        seMat.Resize(nRow, nCol);
        indMat.Resize(nRow, nCol);
        int nCoeffs = AcfNonMiss(series, useSpan, nCol + 1, corrArr, seArr);
        if (nCoeffs == 0) {
            return false;
        }

        for (int lg = 1; lg <= nCol; lg++) {
            eacfMat.set(0, lg - 1, corrArr.get(lg));
            seMat.set(0, lg - 1, seArr.get(lg));

            if (Math.abs(eacfMat.get(0, lg - 1)) < tVal * seMat.get(0, lg - 1)) {
                indMat.set(0, lg - 1, false);
            } else {
                indMat.set(0, lg - 1, true);
            }
        }

        // This mean sums every value with no missing check; ser0, the centered copy, is used for
        // all AR fits and filtering.
        double mean = 0.0;
        for (int t = begin; t < begin + length; t++) {
            mean += series.get(t);
        }
        mean /= length;

        final TSDataSeries ser0 = series.clone();
        for (int t = begin; t < begin + length; t++) {
            ser0.minus(t, mean);
        }

        int dimPhi = nRow + nCol + 1;
        final DSymMat phi = new DSymMat(dimPhi, dimPhi, 0.0);
        final DSymMat phiNext = new DSymMat(dimPhi, dimPhi, 0.0);

        final AMPowers lags = new AMPowers();
        final VADouble phiRow = new VADouble();
        final VADouble coefSE = new VADouble();
        final TSDataSeries residSeries = new TSDataSeries();
        double ssq;
        // phi(m, i) stores coefficient i of the AR(m) fit, read from phiRow positions 1..m. A zero
        // residual variance stops the fits and shrinks dimPhi, so later loops stay within fitted
        // rows.
        for (int m = 1; m < dimPhi; m++) {
            lags.Reset(m);
            ssq = LsFit(ser0, useSpan, lags, false, residSeries, phiRow, coefSE);
            if (ssq == 0.0) {
                dimPhi = m + 1;
                break;
            }

            for (int i = 1; i <= m; i++) {
                phi.set(m, i, phiRow.get(i));
            }
        }

        phiNext.assign(phi);
        for (int lg = 1; lg <= nCol; lg++) {
            if (lg < dimPhi) {
                phiNext.assign(phi);
                if (!RecPhi(phi, dimPhi - lg, phiNext))
                {
                    return false;
                }

                // Row m is filled only while m < nRow and m <= dimPhi - lg; other cells keep
                // whatever Resize left.
                for (int m = 1; (m < nRow) && (m <= dimPhi - lg); m++) {
                    // The filtered span starts m points later, so t - i never reaches before
                    // begin.
                    wSpan.SetSpan(begin + m, length - m);
                    w.SetLength(wSpan);
                    for (int t = wSpan.Begin(); t < wSpan.End(); t++) {
                        double s = 0.0;
                        for (int i = 1; i <= m; i++) {
                            s += phiNext.get(m, i) * ser0.get(t - i);
                        }
                        w.set(t, ser0.get(t) - s);
                    }

                    nCoeffs = AcfNonMiss(w, wSpan, lg + 1, corrArr, seArr);
                    if (nCoeffs == 0) {
                        return false;
                    }

                    eacfMat.set(m, lg - 1, corrArr.get(lg));
                    seMat.set(m, lg - 1, seArr.get(lg));

                    if (Math.abs(eacfMat.get(m, lg - 1)) < tVal * seMat.get(m, lg - 1)) {
                        indMat.set(m, lg - 1, false);
                    } else {
                        indMat.set(m, lg - 1, true);
                    }
                    phi.assign(phiNext);
                }
            }
        }
        return true;
    }

    /**
     * Picks (p, q) from the indicator table. For each row i, j is one past the last significant
     * column, or 0 if none, and the row with the smallest i + j wins, ties going to the larger i
     * because of <=. Example: row 0 with its last significant entry at column 2 scores 0 + 3, row
     * 1 with none scores 1 + 0, so p = 1 and q = 0.
     */
    private static void IdentEacf(final BGenMat indMat, final int[]p, final int[] q)
    {
        final int m = indMat.NRows();
        final int n = indMat.NCols();

        p[0] = 0;
        q[0] = 0;

        int min = m + n;

        for (int i = 0; i < m; i++)
        {
            int j = n - 1;
            for (; j >= 0; j--) {
                if (indMat.get(i, j)) {
                    break;
                }
            }
            j++;

            if (i + j <= min) {
                min = i + j;
                p[0] = i;
                q[0] = j;
            }
        }
    }

    /**
     * Runs EacfImp with nRow AR orders, nCol lags and threshold tVal, then IdentEacf. On failure
     * it returns false, and p and q keep their prior values.
     */
    public static boolean Eacf(final TSDataSeries series, final TSSpan useSpan,
              int nRow, int nCol, double tVal, final int[] p, final int[] q) {
        final DGenMat eacfMat = new DGenMat();
        final DGenMat seMat = new DGenMat();
        final BGenMat indMat = new BGenMat();

        if (!EacfImp(series, useSpan, nRow, nCol, tVal, eacfMat, seMat, indMat)) {
            return false;
        }

        IdentEacf(indMat, p, q);
        return true;
    }

}
