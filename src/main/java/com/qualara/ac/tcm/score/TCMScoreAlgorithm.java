/*
 * Drives TCM scoring as a sequence of MapReduce jobs through a small state machine held in
 * curJobType. init counts the jobs and picks the first one. getNextJob then moves RE_ESTIMATE to
 * FORECAST or FIT, repeats FORECAST until the forecast span is reached, goes on to FIT or OUTPUT,
 * and ends with UNKNOWN, which getFinished reports as done. Between forecast jobs,
 * getForecastedData packages the values stored so far, with the step count and model lag, as
 * shared input for the next mapper run. postMR reads that job's results back into
 * forecastedValues, advances the step count and calls getNextJob. init must run first, since it
 * creates the map and sets the span and the first job.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.ForecastMultiStepsResult;
import com.qualara.ac.tcm.score.mapper.ForecastOneStepResult;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  TCM scoring algorithm class, which helps to orchestrate all the map reduce jobs.
 */
public class TCMScoreAlgorithm {

    private TCMScoreSettings settings = null;
    private VarList varList = null;

    // Current MapReduce job type.
    private MRJobType curJobType = MRJobType.UNKNOWN;
    /**
     * Job count hint built by init and returned by getNumOfJobsHint; nothing in this class lowers
     * it as jobs finish.
     */
    private int numOfMRJobs = 0;
    // Forecasted values which will be used for next forecast step.
    // Without forecast interval, it holds one predicted value per step.
    // With forecast interval, index 0 holds the degrees of freedom, followed by a
    // (predicted value, predicted variance) pair per step.
    private Map<FieldID, double[]> forecastedValues = null;
    /**
     * Number of forecast steps; it stays 1 until init copies it from the settings, and it sizes
     * every array stored in forecastedValues.
     */
    private int forecastSpan = 1;
    // Indicate if already do forecast steps.
    private int hasForecastSteps = 0;
    // Model max lag value of the built model.
    private int modelLag = 0;

    public TCMScoreAlgorithm(TCMScoreSettings settings, VarList varList, CancelInfo cancelInfo, ApplicationInfo appInfo) {
        this.settings = settings;
        this.varList = varList;
    }

    public TCMScoreAlgorithm(TCMScoreSettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;
    }
    /**
     * Init, cooperate with getFirstJob.
     */
    public void init() {
        // Must run before getForecastedData or postMR, which use the span read here and the map
        // created below.
        this.forecastSpan = settings.getForecastSpan();
        // One job is counted for re-estimation, one per forecast step, and one metadata pass
        // shared by fit and forecast, so re-estimate plus forecast with span 3 plus fit gives 1 +
        // 3 + 1 = 5.
        if (settings.isReestimate()) {
            this.numOfMRJobs++;
        }
        if (settings.isForecast()) {
            this.numOfMRJobs += forecastSpan;
        }
        if (settings.isFit() || settings.isForecast()) {
            // Add calculate time series meta data hint.
            this.numOfMRJobs++;
        }
        this.forecastedValues = new HashMap<FieldID, double[]>();
        this.curJobType = getFirstJob();
    }
    /**
     * First job, cooperate with init.
     *
     * @return MRJobType
     */
    private MRJobType getFirstJob() {
        // Later checks overwrite earlier ones, so re-estimation takes precedence over forecasting
        // and forecasting over fitting; with none selected the job stays UNKNOWN and getFinished
        // is true at once.
        MRJobType firstJob = MRJobType.UNKNOWN;
        if (settings.isFit()) {
            firstJob = MRJobType.FIT;
        }
        if (settings.isForecast()) {
            firstJob = MRJobType.FORECAST;
        }
        if (settings.isReestimate()) {
            firstJob = MRJobType.RE_ESTIMATE;
        }
        if (firstJob.equals(MRJobType.UNKNOWN)) {
        }
        return firstJob;
    }
    /**
     *
     *  Get current MapReduce job type.
     *
     * @return MRJobType
     */
    public MRJobType getCurMRJobType() {
        return this.curJobType;
    }
    /**
     *
     *  Is MapReduce job finished.
     *
     * @return boolean
     */
    public boolean getFinished() {
        return this.curJobType.equals(MRJobType.UNKNOWN);
    }
    /**
     *
     *  Move to the next MapReduce job type.
     */
    public void getNextJob() {
        MRJobType nextJob = MRJobType.UNKNOWN;
        // After re-estimation, forecasting runs before fitting; with neither selected the sequence
        // ends here.
        if (this.curJobType.equals(MRJobType.RE_ESTIMATE)) {
            if (settings.isForecast()) {
                nextJob = MRJobType.FORECAST;
            } else if (settings.isFit()) {
                nextJob = MRJobType.FIT;
            }
        }
        if (this.curJobType.equals(MRJobType.FORECAST)) {

            // Relies on postMR having advanced hasForecastSteps first: with span 2, the first
            // forecast leaves the count at 1 and FORECAST repeats, and the second raises it to 2
            // and moves on to FIT, or to OUTPUT when fitting is off.
            if (this.reachForecastSpan()) {
                if (settings.isFit()) {
                    nextJob = MRJobType.FIT;
                } else {
                    nextJob = MRJobType.OUTPUT;
                }
            } else {
                nextJob = MRJobType.FORECAST;
            }
        }
        // FIT and OUTPUT are terminal, and UNKNOWN also maps to itself because no branch matches
        // it.
        if (this.curJobType.equals(MRJobType.FIT) || this.curJobType.equals(MRJobType.OUTPUT)) {
            nextJob = MRJobType.UNKNOWN;
        }
        this.curJobType = nextJob;
    }
    /**
     *
     *  Forecasted data which will be needed in next forecase step.
     * @param targetList
     *        target names.
     * @return TCMScoreSharedData
     *         the forecasted values in the previous step.
     *
     */
    public ACSerializable getForecastedData(List<String> targetList) {

        // if does not input any targets, do forecast to all targets by default.

        int lags = 0;
        // The first step sends lag 0, and later steps send the lag that postMR captured from the
        // first results.
        if (this.hasForecastSteps > 0) {
            lags = this.modelLag;
        }
        ACSerializable mapperInput = null;
        boolean isOutput = false;
        // isOutput tells the mapper that all steps are done; the span is read from the settings,
        // which equals forecastSpan after init.
        if (this.hasForecastSteps >= this.settings.getForecastSpan()) {
            isOutput = true;
        }
        if (targetList == null) {
            mapperInput =
                new TCMScoreSharedData(hasForecastSteps, lags, this.forecastedValues, this.settings.getForecastInterval(), isOutput);
        } else {
            // If the forecast targets has been specified, just add the forecasted values of the specified targets to map for next
            // forecast step.
            Map<FieldID, double[]> targetForecastedVals = new HashMap<FieldID, double[]>();
            for (String targetName : targetList) {
                // Each target name is a dash-separated list of integers, so 3-12 becomes FieldID
                // [3, 12]; a non-numeric part throws NumberFormatException.
                String[] strValues = targetName.split("-");
                int[] fieldValues = new int[strValues.length];
                for (int i = 0; i < strValues.length; i++) {
                    fieldValues[i] = Integer.parseInt(strValues[i]);
                }
                FieldID fieldID = new FieldID(fieldValues);
                // A series with no stored forecast is still put, with a null array.
                targetForecastedVals.put(fieldID, this.forecastedValues.get(fieldID));
            }
            mapperInput =
                new TCMScoreSharedData(hasForecastSteps, lags, targetForecastedVals, this.settings.getForecastInterval(), isOutput);
        }

        return mapperInput;
    }
    /**
     *
     *  Post operation, only used by forecast right now.
     *
     * @param iter
     *            RecordIterator.
     */
    public void postMR(RecordIterator iter, TargetPredictorGraph targetPredictGraph, VarList builtModelVarList) {
        // Multi-step mode gets every remaining step from a single job, while one-step mode gets
        // one step per job and passes through FORECAST once per step.
        if (this.settings.isMultiStpesForecast()) {
            while (iter.hasNext()) {
                ForecastMultiStepsResult forecastRes =
                    (ACSerializationUtils.readObject(ForecastMultiStepsResult.class, iter.next()));
                TCMScoreUtils.checkStatus(forecastRes.getErrCode());
                FieldID name = forecastRes.getName();
                // The lag is taken from the first result read before any step completes; a result
                // reporting lag 0 leaves it open for the next record.
                if (this.hasForecastSteps == 0 && this.modelLag == 0) {
                    this.modelLag = forecastRes.getModelLag();
                }
                double[] forecastedVal = forecastRes.getForecastedVal();
                double[] forecastedVariance = forecastRes.getForecastedVariance();

                // The interval layout for span n has 2n+1 slots: slot 0 holds the degrees of
                // freedom, and step i puts its value at 1+2i and its variance at 2+2i, so for span
                // 3, step 2 fills slots 5 and 6.
                if (this.settings.getForecastInterval()) {
                    if (this.forecastedValues.containsKey(name)) {
                        // An existing entry is refilled only from the current step onwards,
                        // reading the result arrays from index 0, so they must hold at least the
                        // span minus the completed steps.
                        for (int i = this.hasForecastSteps; i < forecastSpan; i++) {
                            this.forecastedValues.get(name)[1 + i * 2] = forecastedVal[i - this.hasForecastSteps];
                            this.forecastedValues.get(name)[1 + i * 2 + 1] = forecastedVariance[i - this.hasForecastSteps];
                        }
                    } else {
                        // A new entry copies all span steps from index 0, so here the result
                        // arrays must hold at least span values.
                        double[] allValues = new double[forecastSpan * 2 + 1];
                        allValues[0] = forecastRes.getDf();
                        for (int i = 0; i < forecastSpan; i++) {
                            allValues[1 + i * 2] = forecastedVal[i];
                            allValues[1 + i * 2 + 1] = forecastedVariance[i];
                        }
                        this.forecastedValues.put(name, allValues);
                    }

                } else {
                    if (this.forecastedValues.containsKey(name)) {
                        for (int i = this.hasForecastSteps; i < forecastSpan; i++) {
                            this.forecastedValues.get(name)[i] = forecastedVal[i - this.hasForecastSteps];
                        }
                    } else {
                        double[] allValues = new double[forecastSpan];
                        for (int i = 0; i < forecastSpan; i++) {
                            allValues[i] = forecastedVal[i];
                        }
                        this.forecastedValues.put(name, allValues);
                    }
                }
            }
            // Marking all steps as done makes the following getNextJob leave FORECAST after this
            // single job.
            this.hasForecastSteps = this.settings.getForecastSpan();
        } else {
            List<FieldID> forecastFailedTargetList = new ArrayList<FieldID>();
            while (iter.hasNext()) {
                ForecastOneStepResult forecastRes = (ACSerializationUtils.readObject(ForecastOneStepResult.class, iter.next()));
                // Results with error code 4 are collected instead of checked, and their values are
                // still stored below like any other result.
                if (forecastRes.getErrorCode() == 4) {
                    forecastFailedTargetList.add(forecastRes.getName());
                } else {
                    TCMScoreUtils.checkStatus(forecastRes.getErrorCode());
                }
                FieldID name = forecastRes.getName();

                double value = forecastRes.getForecastedValue();
                double variance = forecastRes.getForecastedVariance();

                if (this.hasForecastSteps == 0 && this.modelLag == 0) {
                    this.modelLag = forecastRes.getModelLag();
                }
                if (this.settings.getForecastInterval()) {
                    if (this.forecastedValues.containsKey(name)) {
                        // Only the current step's slots are written, so a new array created after
                        // step 0 keeps 0.0 in the earlier steps.
                        this.forecastedValues.get(name)[1 + this.hasForecastSteps * 2] = value;
                        this.forecastedValues.get(name)[1 + this.hasForecastSteps * 2 + 1] = variance;
                    } else {
                        double[] allValues = new double[forecastSpan * 2 + 1];
                        allValues[0] = forecastRes.getDf();
                        allValues[1 + this.hasForecastSteps * 2] = value;
                        allValues[1 + this.hasForecastSteps * 2 + 1] = variance;
                        this.forecastedValues.put(name, allValues);
                    }

                } else {
                    if (this.forecastedValues.containsKey(name)) {
                        this.forecastedValues.get(name)[this.hasForecastSteps] = value;
                    } else {
                        double[] allValues = new double[forecastSpan];
                        allValues[this.hasForecastSteps] = value;
                        this.forecastedValues.put(name, allValues);
                    }
                }

            }
            // When the failures number at least the graph's target series, the status check runs
            // with code 1; otherwise the failed series are decoded to names and sent as a warning.
            if (forecastFailedTargetList.size() > 0) {
                if (forecastFailedTargetList.size() >= targetPredictGraph.getAllTargetSeries().size()) {
                    TCMScoreUtils.checkStatus(1);
                } else {
                    List<List<String>> decodedFailedTargetList =
                        TCMScoreUtils.getDecodedTimeSeriesList(forecastFailedTargetList, settings, builtModelVarList);
                    StringBuilder warnMsg = TCMScoreUtils.changeSeriesListToString(decodedFailedTargetList);
                    TCMScoreUtils.sendWarningMessage(settings.getMessageService(), Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS,
                        warnMsg);
                }

            }
            // Advanced before the getNextJob call below, so the span test sees the step that just
            // finished.
            this.hasForecastSteps++;
        }
        // Every call moves the job state on, so postMR belongs after each finished forecast job,
        // once per job.
        this.getNextJob();
    }
    /**
     *
     *  Is all the forecast step finished or not.
     *
     * @return boolean
     */
    public boolean getForecastFinished() {
        return (this.hasForecastSteps >= this.forecastSpan);
    }
    /**
     *
     *  For time series procedure, need to export predicted values as time series data.
     */
    public void exportPredictionResult() {
    }
    /**
     *
     *  Current forecast step.
     *
     * @return int.
     */
    public int getCurForecastStep() {
        // Steps are numbered from 1 here, so before any step this returns 1.
        return this.hasForecastSteps + 1;
    }
    /**
     *
     *  Already finished forecast steps.
     *
     * @return int.
     */
    public int getForecastedSteps() {
        return this.hasForecastSteps;
    }
    /**
     * @param hasForecastSteps
     *            the hasForecastSteps to set
     */
    public void setForecastedSteps(int hasForecastSteps) {
        this.hasForecastSteps = hasForecastSteps;
    }

    /**
     *
     * Is reach the max forecast span.
     *
     * @return boolean.
     */
    public boolean isReachForecastSpan() {
        // Needs exact equality, unlike reachForecastSpan, so a count set above the span through
        // setForecastedSteps gives false here.
        return this.hasForecastSteps == this.forecastSpan;
    }
    /**
     * @return the modelLag
     */
    public int getModelLag() {
        return modelLag;
    }
    /**
     * @param modelLag
     *            the modelLag to set
     */
    public void setModelLag(int modelLag) {
        this.modelLag = modelLag;
    }

    /**
     *
     * Is reach forecast span.
     *
     * @return boolean.
     */
    private boolean reachForecastSpan() {
        return this.hasForecastSteps >= this.forecastSpan;
    }
    public int getNumOfJobsHint() {
        return this.numOfMRJobs;
    }
    /**
     *
     *  Is it last forecast step?
     *
     * @return boolean.
     */
    public boolean isLastForecastStep() {
        // True while the step about to run is the last one: with span 3, once 2 steps are done.
        return (this.getCurForecastStep() == this.forecastSpan);
    }
}
