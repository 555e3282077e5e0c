/*
 * Holds the fitted parameters of one ARIMA time-series model as a mutable value object. It stores
 * fit statistics, the constant term, the transformation, a nonseasonal component and up to two
 * seasonal components, predictor and outlier effects, and maximum-likelihood statistics. Only
 * rmse, the constant term and the transformation are set by the constructor, and they have no
 * setters. Everything else starts at a default and is filled through the setters or the two add
 * methods. Double fields default to the missing value from MissingValue, and the season lengths
 * default to 1.
 */
package com.qualara.ac.acpmml.model.timeseries;

import com.qualara.ac.acpmml.model.timeseries.arima.MaximumLikelihoodStat;
import com.qualara.ac.acpmml.model.timeseries.arima.NonseasonalComponent;
import com.qualara.ac.acpmml.model.timeseries.arima.OutlierEffect;
import com.qualara.ac.acpmml.model.timeseries.arima.PredicterEffect;
import com.qualara.ac.acpmml.model.timeseries.arima.SeasonalComponent;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs no validation, so any mix of null components and missing values can be stored.
 */
public class ARIMA {

    /**
     * The constructor always overwrites the initial values of rmse, constantTerm and transType.
     */
    private double rmse = MissingValue.getMissing();
    private double constantTerm = 0.0;
    private TransformationType transType = TransformationType.NONE;

    /**
     * Component references stay null until their setters run, and the getters return null in that
     * case.
     */
    private NonseasonalComponent nonseasonalComponent = null;
    private SeasonalComponent seasonalComponent = null;
    private SeasonalComponent secondSeasonalComponent = null;
    /**
     * Effect lists start empty; the add methods append in call order and accept duplicates.
     */
    private List<PredicterEffect> predicterEffect = new ArrayList<PredicterEffect>();
    private List<OutlierEffect> outlierEffect = new ArrayList<OutlierEffect>();
    private MaximumLikelihoodStat maximumLikelihoodStat = null;
    /**
     * errVariance, degreesOfFreedom, periodStartIndex and periodLength stay at the missing value
     * until their setters run.
     */
    private double errVariance = MissingValue.getMissing();
    private double degreesOfFreedom = MissingValue.getMissing();
    private double periodStartIndex = MissingValue.getMissing();
    private double periodLength = MissingValue.getMissing();
    /**
     * The season lengths default to 1 independently of whether the matching seasonal component has
     * been set.
     */
    private int seasonLength = 1;
    private int secondSeasonLength = 1;
    
    public ARIMA(double rmse, double constantTerm, TransformationType transType) {
        this.rmse = rmse;
        this.constantTerm = constantTerm;
        this.transType = transType;
    }
    
    /**
     * Appends to the same list that getPredicterEffect returns, so additions show up for earlier
     * callers too.
     */
    public void addPredicterEffect(PredicterEffect predicterEffect) {
        this.predicterEffect.add(predicterEffect);
    }

    public void addOutlierEffect(OutlierEffect outlierEffect) {
        this.outlierEffect.add(outlierEffect);
    }

    public NonseasonalComponent getNonseasonalComponent() {
        return nonseasonalComponent;
    }

    public void setNonseasonalComponent(NonseasonalComponent nonseasonalComponent) {
        this.nonseasonalComponent = nonseasonalComponent;
    }

    public SeasonalComponent getSeasonalComponent() {
        return seasonalComponent;
    }

    public void setSeasonalComponent(SeasonalComponent seasonalComponent) {
        this.seasonalComponent = seasonalComponent;
    }

    /**
     * Returns the stored list itself, so changes made by callers change this model.
     */
    public List<OutlierEffect> getOutlierEffect() {
        return outlierEffect;
    }

    /**
     * Replaces the list outright: later addOutlierEffect calls append to the given list, and a
     * null argument makes them throw NullPointerException.
     */
    public void setOutlierEffect(List<OutlierEffect> outlierEffect) {
        this.outlierEffect = outlierEffect;
    }

    public MaximumLikelihoodStat getMaximumLikelihoodStat() {
        return maximumLikelihoodStat;
    }

    public void setMaximumLikelihoodStat(MaximumLikelihoodStat maximumLikelihoodStat) {
        this.maximumLikelihoodStat = maximumLikelihoodStat;
    }

    public double getRmse() {
        return rmse;
    }

    public double getConstantTerm() {
        return constantTerm;
    }

    public TransformationType getTransType() {
        return transType;
    }

    public List<PredicterEffect> getPredicterEffect() {
        return predicterEffect;
    }

    public double getErrVariance() {
        return errVariance;
    }

    public void setErrVariance(double errVariance) {
        this.errVariance = errVariance;
    }

    public double getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    public void setDegreesOfFreedom(double degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }

    public double getPeriodStartIndex() {
        return periodStartIndex;
    }

    public void setPeriodStartIndex(double periodStartIndex) {
        this.periodStartIndex = periodStartIndex;
    }

    public double getPeriodLength() {
        return periodLength;
    }

    public void setPeriodLength(double periodLength) {
        this.periodLength = periodLength;
    }

    public int getSeasonLength() {
        return seasonLength;
    }

    public void setSeasonLength(int seasonLength) {
        this.seasonLength = seasonLength;
    }

    public SeasonalComponent getSecondSeasonalComponent() {
        return secondSeasonalComponent;
    }

    public void setSecondSeasonalComponent(SeasonalComponent secondSeasonalComponent) {
        this.secondSeasonalComponent = secondSeasonalComponent;
    }

    public int getSecondSeasonLength() {
        return secondSeasonLength;
    }

    public void setSecondSeasonLength(int secondSeasonLength) {
        this.secondSeasonLength = secondSeasonLength;
    }
}
