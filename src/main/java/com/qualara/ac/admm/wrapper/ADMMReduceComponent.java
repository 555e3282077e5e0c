/*
 * Runs the reduce side of one admm pass. init parses OptimSettings, sizes the parameter arrays,
 * seeds globalParamsPrev from the initial parameters or zeros, and records whether the objective
 * is "Quadratic". setInputData runs runReducer once. That merges every serialized ADMMMapResults
 * record into one and sorts the per-block tuples by id. It then averages each block's second and
 * fourth arrays and computes new global parameters, either by a direct Cholesky solve or through
 * PenaltyFunction followed by a per-block update of the fourth arrays. The outcome is wrapped as
 * an ADMMReduceResults under key "1", which getRecordChannels exposes once as "redResultsChannel".
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.mr.ADMMMapResults;
import com.qualara.ac.admm.mr.ADMMReduceResults;
import com.qualara.ac.admm.penalty.PenaltyFunction;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.ParametersParser;
import com.qualara.ac.admm.setting.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADMMReduceComponent implements AnalyticComponent, RecordProducer, Progressable {

  private ACConstants.State state = ACConstants.State.Loaded;
  private CancelInfo cancelInfo = new CancelInfo();
  private Map<String, ACSerializable> redResults = null;
  /**
   * Seeded in init, then overwritten in runReducer with the global parameters carried in the
   * merged stream before they are replaced, so the results report the values the mappers started
   * from.
   */
  private double [] globalParamsPrev;
  private OptimSettings settings;
  /**
   * Taken from the settings; fixes the length of every parameter array built here.
   */
  private int nParams = 0;
  private boolean isQuad = false;

  /**
   * Once the state is Canceled, setInputData does nothing because it runs only from Initialized.
   * If cancel lands mid-reduce, the Running check leaves Canceled in place.
   */
  @Override
  public void cancel() {
    cancelInfo.setCancel();
    state = ACConstants.State.Canceled;
  }

  @Override
  public float getProgress() {
    return 0;
  }

  @Override
  public Traversable<? extends RecordChannel> getRecordChannels() {
    return new Traversable<RecordChannel>() {
      boolean hasNext = true;

      @Override
      public boolean hasNext() {
        return hasNext;
      }

      @Override
      public RecordChannel next() {
        hasNext = false; 
        return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
      }
    };
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return new ACComponentDescriptor("admm", "admmReducer", "Reducer Component of admm", SupportedParameters.getSupportedParameters());
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    state = ACConstants.State.Initialized;
    settings = new OptimSettings();
    ParametersParser parser = new ParametersParser(parameters);
    parser.parse(settings);
    nParams = settings.getNumberOfParameters();
    globalParamsPrev = new double[nParams];
    ArrayList<Double> initParams = new ArrayList<Double>();
    // When no initial parameters are parsed, nParams zeros are used. Otherwise the parsed list
    // must hold at least nParams values, since indices 0 to nParams-1 are read.
    if(!parser.parseInitialParameters(initParams)){
      for(int i=0; i<nParams; i++){
        initParams.add(0.0);
      }
    }

    for(int i=0; i<nParams; i++){
      globalParamsPrev[i] = initParams.get(i);
    }

    ParamParser parser1 = ParamParser.getParser(parameters);
    // An exact match on "Quadratic" enables the direct solve branch in runReducer for the
    // no-penalty and L2 cases.
    isQuad = parser1.getString("objectiveFunction").equals("Quadratic");
  }

  @Override
  public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
  }

  @Override
  public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
    // This guard allows the reduction to run at most once per init; later calls, or calls after
    // cancel, are ignored.
    if (state == ACConstants.State.Initialized) {
      state = ACConstants.State.Running;
      try {
        Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
        runReducer(iter);
      } catch (ACException ex) {
        state = ACConstants.State.Failed;
        throw ex;
      } catch (Exception ex) {
        state = ACConstants.State.Failed;
        throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
      }
      // Finished is set only if nothing changed the state during the run, such as a cancel.
      if (state == ACConstants.State.Running) {
        state = ACConstants.State.Finished;
      }
    }
  }

  @Override
  public void release() {
  }

  private void runReducer(Traversable<RecordChannel> iter) {
    RecordIterator mapperResultsIter = null;
    while (iter.hasNext()) {
      RecordChannel ch = iter.next();
      // Custom multi-chunk records are filtered out of each channel before use.
      RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(ch.getRecordIterator());
      // Channels named "redSharedDataChannel" are skipped. Any other channel becomes the source of
      // mapper results, and if there are several, the last one wins.
      if (ch.getName().equals("redSharedDataChannel")) { // not use it now
      }else {
        mapperResultsIter = it;
      }
    }
    ACSerializable result = null;
    // The first record becomes the accumulator and each later record is merged into it, so
    // getNMerged reflects how many results were combined.
    while (mapperResultsIter.hasNext()) {
      Record keyedRecord = mapperResultsIter.next();
      if (result == null) {
        result = ACSerializationUtils.readObject(ADMMMapResults.class, keyedRecord);
      } else {
        ACSerializable mapResult = ACSerializationUtils.readObject(ADMMMapResults.class, keyedRecord);
        ((ADMMMapResults) result).merge((ADMMMapResults) mapResult);
      }
    }

    if(result != null){
      // Orders blocks by their integer id, so downstream lists do not depend on mapper arrival
      // order. Integer.compare avoids the overflow of subtracting ids.
      if(((ADMMMapResults) result).getDataStream().getList().size() > 1 ){
        Collections.sort(((ADMMMapResults) result).getDataStream().getList(),
            new Comparator<Tuple4<Integer,double[],CCBitSet,double[]>>() {
          public int compare(Tuple4<Integer,double[],CCBitSet,double[]> o1, Tuple4<Integer,double[],CCBitSet,double[]> o2) {
            return Integer.compare(o1.first, o2.first);
          }
        });
      }
      double[] xAvg = new double[nParams];
      double[] uAvg = new double[nParams];
      double[] globalParams = new double[nParams];
      double penFun = 0.0;

      int nBlocks = ((ADMMMapResults) result).getNMerged();
      // xAvg and uAvg are fresh zero arrays here, which compAverage relies on because it adds into
      // them.
      compAverage(((ADMMMapResults) result).getDataStream().getList(), xAvg, uAvg);
      // Copies the stream's global parameters before setGlobalParams replaces them below; the
      // stream's array must hold at least nParams entries.
      for (int i = 0; i < globalParamsPrev.length; i++) {
        globalParamsPrev[i] = ((ADMMMapResults) result).getDataStream().getGlobalParams()[i];
      }

      if (settings.getPenaltyType() == OptimSettings.PenaltyType.NoPenalty || 
          settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization) {
        // Adds 2*lambda to the diagonal of the merged getATA matrix for L2, for example 1.0 when
        // lambda is 0.5. It then factors the matrix with lTChol and substitutes getATy to fill
        // globalParams. This branch leaves the fourth arrays untouched and penFun at 0.
        if (isQuad) {
          double[] minDg = new double[1];
          DenseSymMatrix mATA = ((ADMMMapResults) result).getATA();
          if (settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization) {
            mATA.addConstToDiagonal(2*settings.getLambda());
          }
          mATA.lTChol(settings.getCompTol(), 0.0001, minDg, false);
          mATA.lTSubstitute(((ADMMMapResults) result).getATy(), globalParams);
          ((ADMMMapResults) result).getDataStream().setGlobalParams(globalParams);
        } else {
          // PenaltyFunction derives globalParams from the averages and the merged count, scores
          // the penalty at that point, and updateU then applies it to every block.
          PenaltyFunction penaltyFunction = new PenaltyFunction(settings, nBlocks);
          penaltyFunction.computeZ(globalParams, xAvg, uAvg);
          penFun = penaltyFunction.computePenalty(globalParams);
          ((ADMMMapResults) result).getDataStream().setGlobalParams(globalParams);
          updateU(((ADMMMapResults) result).getDataStream().getList(), globalParams);
        }
      } else {
        // Every other penalty type takes this path whatever the objective is.
        PenaltyFunction penaltyFunction = new PenaltyFunction(settings, nBlocks);
        penaltyFunction.computeZ(globalParams, xAvg, uAvg);
        penFun = penaltyFunction.computePenalty(globalParams);
        ((ADMMMapResults) result).getDataStream().setGlobalParams(globalParams);
        updateU(((ADMMMapResults) result).getDataStream().getList(), globalParams);
      }
      // uAvg is reset because compUAvg adds into it; otherwise the pre-update average would be
      // counted twice.
      for (int i = 0; i < uAvg.length; i++){
        uAvg[i] = 0.0;
      }
      compUAvg(((ADMMMapResults) result).getDataStream().getList(), uAvg);
      // A clone of globalParamsPrev is passed, so the results do not share the array this
      // component overwrites on its next reduction.
      ADMMReduceResults redResults = new ADMMReduceResults(((ADMMMapResults) result).getObjFun(), penFun, xAvg, uAvg, 
          ((ADMMMapResults) result).getDataStream(), nBlocks, (double [])globalParamsPrev.clone(), ((ADMMMapResults) result).isInternalError());
      this.redResults = new HashMap<String, ACSerializable>();
      this.redResults.put("1", redResults);
    } else{
      // With no mapper records the result map is null, and getRecordChannels passes that null to
      // the channel helper.
      this.redResults = null;
    }
  }

  /**
   * Sums each block's second and fourth arrays and divides by the list size. For example, blocks
   * with second [1,3] and [3,5] give xAvg [2,4]. The list must be non-empty, the lengths come from
   * its first element, and the output arrays must start at zero.
   */
  private void compAverage(List <Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] xAvg, double[] uAvg){
    int nBlocks = list.size();
    int nParams = list.get(0).second.length;
    for(int i=0; i<nBlocks; i++){
      Tuple4<Integer, double[], CCBitSet, double[]> elem = list.get(i);
      for(int j=0; j<nParams; j++){
        xAvg[j] += elem.second[j];
        uAvg[j] += elem.fourth[j];
      }
    }
    for(int i=0; i<nParams; i++){
      xAvg[i] /= nBlocks;
      uAvg[i] /= nBlocks;
    }
  }

  /**
   * Uses the same sum-then-divide scheme as compAverage, but only over the fourth arrays, so it is
   * run on the updated values.
   */
  private void compUAvg(List <Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] uAvg){
    int nBlocks = list.size();
    int nParams = list.get(0).fourth.length;
    for(int i=0; i<nBlocks; i++){
      Tuple4<Integer, double[], CCBitSet, double[]> elem = list.get(i);
      for(int j=0; j<nParams; j++){
        uAvg[j] += elem.fourth[j];
      }
    }
    for(int i=0; i<nParams; i++){
      uAvg[i] /= nBlocks;
    }
  }

  /**
   * Adds second minus globalParams to each block's fourth array in place, for example 0.1 + (2 -
   * 1.5) = 0.6. Because the tuples are changed in place, the data stream stored in the results
   * carries the updated arrays.
   */
  private void updateU(List<Tuple4<Integer, double[], CCBitSet, double[]>> list, double[] globalParams){
    int nBlocks = list.size();
    int nParams = globalParams.length;
    for(int i=0; i<nBlocks; i++){
      Tuple4<Integer, double[], CCBitSet, double[]> elem = list.get(i);
      for(int j=0; j<nParams; j++){
        elem.fourth[j] += (elem.second[j] - globalParams[j]);
      }
    }
  }
}
