/*
 * Runs as the mapper of the sampling job. setInputData takes the first non-custom input channel,
 * and getRecordChannels offers exactly one output channel over it. That channel's iterator streams
 * records chosen by a seeded random draw, keyed "1" in single-stage mode or by the task key
 * otherwise. In multi-stage mode it adds one summary record keyed "0" with counts of records read
 * and kept. The counters are component fields updated while sampling, so the summary is built only
 * after input runs out.
 */
package com.qualara.ac.mrsampling;

import com.qualara.ac.mrsampling.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.math.random.MCRNGUTwister;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Logger;

public class MRSamplingMapComponent implements AnalyticComponent, RecordProducer {

  private static final Logger log = Logger.getLogger(MRSamplingMapComponent.class);

  private MRSamplingSettings settings;
  private RecordChannel inputChannel;

  /**
   * Counts every input record consumed, kept or not; recordsSelected counts only the kept ones.
   */
  private long recordsRead = 0L;
  private long recordsSelected = 0L;

  @Override
  public void cancel() {
  }

  @Override
  public ComponentDescriptor getDescriptor() {
    return new ComponentDescriptor() {

      @Override
      public String getCopyright() {
        return "(c) Copyright Acme Analytics 2012";
      }

      @Override
      public String getDescription() {
        return "Map Reduce Sampling Mapper Component";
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
      public String getComponentId() {
        return "mapper";
      }

      @Override
      public String getModuleId() {
        return "mrsampling";
      }
    };
  }

  @Override
  public void init(ComponentContext context, Parameters parameters) {
    settings = new MRSamplingSettings(parameters, context);
    log.debug("Init component : " + getClass().getName());
    log.debug(settings.getDisplayable());
  }

  @Override
  public void release() {
  }

  @Override
  public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
    // Do nothing
  }

  @Override
  public void setInputData(TraversableBuilder<RecordChannel> inputData) {
    // In this component input data is required
    Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
    if (it.hasNext()) {
      inputChannel = it.next();
    } else {
      // Input is mandatory, so a missing non-custom channel fails at setup rather than at
      // iteration time.
      throw new ComponentException(new LocMsg(Messages.MISSING_INPUT_DATA));
    }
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
        // Flips after the first call, so this traversal yields a single channel.
        hasNext = false;
        return makeMapperKeyedRecordChannel();
      }
    };
  }

  private RecordChannel makeMapperKeyedRecordChannel() {
    return new RecordChannel() {

      @Override
      public DataModel getDataModel() {
        return inputChannel.getDataModel();
      }

      @Override
      public String getName() {
        return "MRSamplingMapperChannel_" + settings.getTaskId();
      }

      @Override
      public KeyedRecordIterator getRecordIterator() {
        return makeMapperKeyedRecordIterator();
      }

    };
  }

  private KeyedRecordIterator makeMapperKeyedRecordIterator() {
    return new KeyedRecordIterator() {
      private final boolean singleStage = settings.isSingleStage();
      private boolean fromInput = true;
      // Only multi-stage runs emit the trailing summary record.
      boolean fromSummary = !singleStage;

      // Built when the keyed iterator is created, which reads inputChannel, so setInputData must
      // already have succeeded.
      RecordIterator samplingIter = makeSamplingRecordIterator();

      @Override
      public boolean hasNext() {
        if (fromInput) {
          // Once sampling is exhausted this latches false, so the input iterator is not polled
          // again and only the summary can remain.
          fromInput = samplingIter.hasNext();
          return fromInput || fromSummary;
        } else {
          return fromSummary;
        }
      }

      @Override
      public KeyedRecord next() {
        if (fromInput) {
          Record samplingRec = samplingIter.next();
          Record mapperOutputRec = makeMapperOutputRecord(samplingRec);
          // Computed per record; in multi-stage mode every data record shares the task key, while
          // the summary always uses "0".
          String mRKey = singleStage ? "1" : Integer.valueOf(settings.getTaskKey()).toString();
          return new KeyedRecord(mRKey, mapperOutputRec);
        } else if (fromSummary) {
          fromSummary = false;
          // Emitted after the input is drained, so the counts read by the summary record are
          // final.
          return new KeyedRecord("0", makeMapperSummaryRecord());
        } else { // this should not happen
          return null;
        }
      }

      @Override
      public float getProgress() {
        return samplingIter.getProgress();
      }

    };
  }

  private Record makeMapperOutputRecord(Record inRec) {
    return new Record() {

      private final boolean singleStage = settings.isSingleStage();
      // Captures the input field count once, when the wrapper is built.
      private final int num = inRec.getNumFields();

      @Override
      public DataVal getField(int pos) {
        DataVal ret = null;
        if (singleStage) {
          ret = inRec.getField(pos);
        } else {
          // Multi-stage output prepends the task key as field 0 and shifts input fields up by one.
          // For example, a 4-field input becomes 5 fields, and getField(1) returns input field 0.
          ret = pos == 0 ? new IntVal(settings.getTaskKey()) : inRec.getField(pos - 1);
        }
        return ret;
      }

      @Override
      public int getNumFields() {
        return singleStage ? num : num + 1;
      }

    };
  }

  private Record makeMapperSummaryRecord() {
    return new Record() {

      @Override
      public DataVal getField(int pos) {
        long fieldVal;
        // Values are read lazily on each getField call, so they reflect the counters at read time.
        // Position 0 is a constant 0, 1 is recordsRead, and 2 is recordsSelected.
        if (pos == 0) {
          fieldVal = 0L;
        } else if (pos == 1) {
          fieldVal = recordsRead;
        } else if (pos == 2) {
          fieldVal = recordsSelected;
        } else {
          return null;
        }
        return new IntVal(fieldVal);
      }

      @Override
      public int getNumFields() {
        // Must match the positions handled in getField above; positions past 2 return null.
        return 3; // Hardcode 3 for now, change here if more summary items are to be recorded.
      }

    };
  }

  private RecordIterator makeSamplingRecordIterator() {
    return new RecordIterator() {
      private final boolean discard = settings.getDiscard();
      private final double samplingRatio = settings.getSamplingRatio();

      private final RecordIterator inputIter = inputChannel.getRecordIterator();

      private boolean hasRecord = false;
      private Record currentRecord;

      // One generator per sampling iterator, seeded from settings, so the same seed and input
      // order keep the same records.
      private final MCRNGUTwister mtRandom = new MCRNGUTwister(settings.getRandomSeed());

      @Override
      public boolean hasNext() {
        if (!hasRecord) {
          // Prefetches and caches the next kept record, so repeated hasNext calls do not skip
          // input.
          hasRecord = fetchNext();
        }
        return hasRecord;
      }

      @Override
      public Record next() {
        if (!hasRecord) {
          // The fetch result is not checked here; after input runs out, currentRecord is null and
          // that is what is returned.
          fetchNext();
        }
        hasRecord = false;
        return currentRecord;
      }

      @Override
      public float getProgress() {
        return inputIter.getProgress();
      }

      private boolean fetchNext() {
        boolean ret = false;
        while (inputIter.hasNext()) {
          ++recordsRead;
          // With ratio 0.3, a draw of 0.25 keeps the record, and 0.7 skips it. With discard set
          // the choice inverts: 0.25 is skipped and 0.7 kept.
          boolean isLess = mtRandom.nextDouble() < samplingRatio;
          if ((isLess && !discard) || (!isLess && discard)) {
            ++recordsSelected;
            currentRecord = inputIter.next();
            ret = true;
            break;
          } else {
            // Rejected records must still be consumed so the loop advances to the next input
            // record.
            inputIter.next();
          }
        }
        if (!ret) {
          // Clears the stale record so an exhausted iterator hands back null rather than the last
          // kept record.
          currentRecord = null;
        }
        return ret;
      }
    };
  }
}
