/*
 * Directs the map-reduce sampling job. init builds the settings from incoming parameters,
 * setDataModel stores the model the framework hands over, and getExecutionPlan combines both into
 * a SamplingPlan. The plan receives whatever these fields hold when it is built, null if init or
 * setDataModel has not run yet. After execution, postAnalyze drops the reducer metadata channel
 * and passes on one remaining result.
 */
package com.qualara.ac.mrsampling;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import org.apache.log4j.Logger;

public class MRSamplingDirector implements ExecutionDirector, DataModelConsumer, DataModelProducer {
  private static final Logger log = Logger.getLogger(MRSamplingDirector.class);

  /**
   * Set only by init; getExecutionPlan reads it.
   */
  private MRSamplingSettings settings;

  private DataModel dataModel;

  @Override
  public DirectorDescriptor getDescriptor() {
    return new DirectorDescriptor() {

      @Override
      public String getCopyright() {
        return "(c) Copyright Acme Analytics 2012";
      }

      @Override
      public String getDescription() {
        return "Map Reduce Sampling Director Component";
      }

      @Override
      public Parameters getSupportedParameters() {
        return MRSamplingSettings.getSupportedParameters();
      }

      @Override
      public String getVendor() {
        return "Acme Analytics";
      }

      @Override
      public String getVersion() {
        return "1.0.0.0";
      }

      @Override
      public String getDirectorId() {
        // This id and the module id below match the mapper component's module id "mrsampling".
        return "director";
      }

      @Override
      public String getModuleId() {
        return "mrsampling";
      }
    };
  }

  @Override
  public void init(Parameters params, DirectorContext context) {
    settings = new MRSamplingSettings(params);
    log.debug("Init component : " + getClass().getName());
    log.debug(settings.getDisplayable());
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    return new SamplingPlan(settings, this.dataModel);
  }

  @Override
  public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
    DirectorExecutionResults.Result outputRecords = null;
    // Keeps the last result whose channel is not the reducer metadata channel; if several qualify,
    // earlier ones are overwritten and dropped.
    for (DirectorExecutionResults.Result result : results) {
      RecordChannel rc = result.asRecordChannel();
      if (!rc.getName().equals("ReducerMetaDataChannel"))
        outputRecords = result;
    }
    // Reached when results are empty or hold only the metadata channel; an empty result set is
    // returned instead of null.
    if (outputRecords == null) {
      return new DirectorExecutionResults();
    } else {
      return new DirectorExecutionResults(outputRecords);
    }
  }

  @Override
  public void setDataModel(final DataModel dataModel){
    this.dataModel = dataModel;
  }

  @Override
  public DataModel getDataModel() {
    return this.dataModel;
  }

}
