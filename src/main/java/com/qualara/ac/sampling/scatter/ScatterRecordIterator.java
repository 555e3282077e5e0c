package com.qualara.ac.sampling.scatter;

import com.qualara.ac.sampling.util.TwisterRandom;
import com.qualara.analyticframework.api.Randomizer;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.random.RandomExt;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The <code>com.qualara.ac.sampling.scatter.ScatterRecordIterator</code> class is an iterator of scattered records.
 */
public class ScatterRecordIterator extends KeyedRecordIterator {

  /**
   * The <code>log</code> constant is a logger of the sampling component bundle.
   */
  private static final Logger log = Logger.getLogger(ScatterRecordIterator.class);

  /**
   * The <code>inputIterator</code> field is an input record data iterator.
   */
  private RecordIterator inputIterator = null;

  /**
   * The <code>scatterSampler</code> field is a multi-stratum pseudo-random sampler.
   */
  private ScatterSampler scatterSampler = null;

  /**
   * The <code>keyedRecord</code> field is a next keyed record looked up in advance.
   */
  private KeyedRecord keyedRecord = null;

  /**
   * The <code>numberBaseModels</code> field is a total amount of base models to be trained.
   */
  private int numberBaseModels = 0;

  /**
   * The <code>scatterStats</code> field is used to log statistics of data scatter.
   */
  private ScatterStats scatterStats = null;

  /**
   * Constructs an iterator of scattered records.
   * @param scatterContext is a shared context of a scatter sampling component.
   */
  public ScatterRecordIterator(ScatterContext scatterContext) {
    // The input iterator is taken once here; the context must already carry a record channel.
    this.inputIterator = scatterContext.getRecordChannel().getRecordIterator();
    this.scatterSampler = getScatterSampler(scatterContext);
    // Narrowed from long to int; this bounds the partition keys drawn below.
    this.numberBaseModels = (int) scatterContext.getNumberBaseModels();
    if (log.isDebugEnabled()) {
      // Stats are collected only when debug logging was enabled at construction time.
      scatterStats = new ScatterStats(numberBaseModels);
    }
  }

  /**
   * @param scatterContext is a shared context of a scatter sampling component.
   * @return a multi-stratum pseudo-random sampler.
   */
  private ScatterSampler getScatterSampler(ScatterContext scatterContext) {
    final int randomSeed = scatterContext.getRandomSeed();
    final Randomizer randomizer = scatterContext.getComponentContext().getRandomizer(randomSeed);
    final TwisterRandom random = new TwisterRandom(randomizer);
    final List<Double> probabilities = new ArrayList<>();
    final double holdoutRatio = scatterContext.getHoldoutRatio();
    probabilities.add(holdoutRatio);
    final double validationRatio = scatterContext.getValidationRatio();
    probabilities.add(validationRatio);
    // Stratum order fixes the sampler's indices: 0 holdout, 1 validation, 2 training.
    probabilities.add(1.0d - holdoutRatio - validationRatio);
    // Adapts the Twister generator to the RandomExt interface the sampler expects, so all draws
    // come from the seeded randomizer.
    return new ScatterSampler(probabilities, new RandomExt() {

      @Override
      public double nextDouble() {
        return random.nextDouble();
      }

      @Override
      public boolean nextBoolean(float trueProbability) {
        return random.nextBoolean(trueProbability);
      }

      @Override
      public float nextFloat() {
        return random.nextFloat();
      }

      @Override
      public int nextInt(int upperLimit) {
        return random.nextInt(upperLimit);
      }

    });
  }

  @Override
  public boolean hasNext() {
    if (keyedRecord == null) {
      // Reads one record ahead and caches it, so repeated hasNext calls do not consume input.
      keyedRecord = readRecord();
    }

    // dump stats before return false
    if (scatterStats != null && keyedRecord == null) {
      // Runs on every hasNext call after input is exhausted, so stats may be logged more than
      // once.
      scatterStats.dump();
    }

    return keyedRecord != null;
  }

  @Override
  public KeyedRecord next() {
    // A record cached by hasNext is returned and cleared so it is handed out only once.
    if (keyedRecord != null) {
      final KeyedRecord keyedRecord = this.keyedRecord;
      this.keyedRecord = null;
      return keyedRecord;
    } else {
      // Without a prior hasNext the record is read directly and is not cached, so the
      // next hasNext reads fresh input.
      return readRecord();
    }
  }

  /**
   * @return key-value pair representation of the next randomly scattered record.
   */
  private KeyedRecord readRecord() {
    KeyedRecord keyedRecord = null;
    if (inputIterator != null && inputIterator.hasNext()) {
      final Record record = inputIterator.next();
      // Keys: 1 holdout, 2 validation, and 3 onward one per base model.
      int key = scatterSampler.next() + 1;
      if (key == 3) {
        // Training records are spread uniformly over the partitions: with 2 models a training
        // record gets key 3 or 4. This needs at least one base model.
        key = scatterSampler.nextInt(numberBaseModels);
        key += 3;
      }

      // increment appropriate statistic
      if (scatterStats != null) {
        switch (key) {
          case 1:
            scatterStats.incrementHoldout();
            break;
          case 2:
            scatterStats.incrementValidation();
            break;
          default:
            // Partition index is the key minus 3, matching the slots of the stats array.
            scatterStats.incrementPartition(key - 3);
            break;
        }
      }

      // The key is the decimal string of the stratum or partition number.
      keyedRecord = new KeyedRecord(Integer.toString(key), record);
    }

    return keyedRecord;
  }

  @Override
  public float getProgress() {
    // Progress follows the input iterator.
    return inputIterator.getProgress();
  }

}
