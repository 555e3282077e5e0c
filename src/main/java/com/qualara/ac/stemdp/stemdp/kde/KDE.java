package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * KDE class implements quartic kernel  function. No edge correction is applied.
 *
 */
public class KDE {

    private double bandwidth;

    /**
     * quartic kernel function is defined as:
     * <p/>
     * k = 3/(pi * R^2)
     * d < R, inside the circle
     * k * (1 - d^2/R^2)^2
     * <p/>
     * d >= R, outside the circle
     * 0
     * <p/>
     * where R is the bandwidth
     * <p/>
     *
     * @param bandwidth - Radius of the kernel, R
     */
    public KDE(double bandwidth) {
        // A zero or negative radius would divide by zero or invert the inside test in
        // computeKernelValue, so it is rejected up front.
        if (bandwidth <= 0) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        this.bandwidth = bandwidth;
    }


    /**
     * Computes the KDE kernel function value for one point.
     * Returns a number that represents the magnitude of influence of the current layout point from a sampled point.
     *
     * @param dist Distance from current layout point to a point from regular data set
     * @return Number that represents the magnitude of influence of the current layout point from a sampled point
     */
    public double computeKernelValue(double dist) {
        double density = 0;
        // Points at or beyond the bandwidth contribute nothing. For example, with R = 2 and d = 1,
        // k = 3/(4π) ≈ 0.239 and the value is 0.239 * (1 - 0.25)^2 ≈ 0.134.
        if (dist / bandwidth < 1) {
            double k = 3 / (Math.PI * Math.pow(bandwidth, 2));
            density = k * Math.pow(1 - Math.pow(dist / bandwidth, 2), 2);
        }
        return density;
    }

    /**
     * Obtain the KDE bandwidth.
     *
     * @return KDE bandwidth.
     */
    public double getBandwidth() {
        return this.bandwidth;
    }
}
