/*
 * Estimates one spatial temporal cluster model for each theta listed in this task's instruction,
 * all from the same serialized shared data. initMapper loads the settings and the shared-data
 * bytes, and setInstruction reads the thetas; both run before processRecords, getRecordChannel or
 * getContainerChannel, each of which calls doEstimation. doEstimation runs only once per instance.
 * It writes one JSON entry per theta into a container and collects one result record per theta
 * under the single key "1". The record channel serializes that result on demand, and the container
 * channel hands out the finished container.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.output.JSONModelWriter;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Description: Mapper for spatial temporal cluster algorithm.
 * Estimates a model for each theta of its instruction and writes the models into a container.
 */
public class EstimationMapper {

    private static final Logger log = Logger.getLogger(EstimationMapper.class);

    /**
     * Thetas this task estimates; set by setInstruction from the instruction channel.
     */
    private EstimationInstruction instruction;

    private STCSettings settings;

    /**
     * Decoded anew from sharedDataInput for every theta, so one iteration's changes to it do not
     * carry over to the next.
     */
    private EstimationSharedData sharedData;

    /**
     * Guards doEstimation so the three public entry points share one run; it stays false if a run
     * throws.
     */
    private boolean estimationFinished;

    /**
     * Pairs of (theta, log-likelihood), one appended per estimated theta.
     */
    private List<Tuple2<Double, Double>> logLikelihood;

    private Parameters parameters;

    /**
     * Wraps the raw shared-data bytes; it is reset before each decode so every theta reads them
     * from the start.
     */
    private ByteArrayInputStream sharedDataInput;

    private ComponentContext context;

    /**
     * Built lazily on the first theta, so it stays null when the instruction lists no thetas.
     */
    private WritableContainer outContainer;

    /**
     * After doEstimation it holds one entry, key "1", whose EstimationResult gathers every theta's
     * record.
     */
    private Map<String, EstimationResult> result;

    /**
     * Per-cluster sums of weighted coordinates from the latest getClusterCenter call. The lists
     * are rebuilt each time, so records from earlier thetas keep their own.
     */
    private List<STPoint> clusterCenter;

    /**
     * Per-cluster counts of locations from the latest getClusterCenter call, indexed like
     * clusterCenter.
     */
    private List<Integer> clusterCases;

    /**
     * Set the instruction for this map task.
     */
    public void setInstruction(RecordChannel recordChannel) {
        // ComponentUtils reads a single EstimationInstruction object from the channel.
        this.instruction = ComponentUtils.readObject(EstimationInstruction.class, recordChannel);
    }

    /**
     * Init estimation mapper object.
     */
    public void initMapper(ComponentContext context, Parameters parameters, VarList varList,
        DataModel dataModel, RecordChannel sharedDataRecordChannel) {
        this.context = context;

        settings = new STCSettings();
        settings.parseAndValidation(parameters, varList, dataModel);

        // Only the first record of the shared-data channel is read, and its field 0 holds the
        // payload.
        RecordIterator it = sharedDataRecordChannel.getRecordIterator();
        Record inRec = it.next();

        DataVal val = inRec.getField(0);
        // Only an opaque field is taken; for any other data type sharedDataInput stays unset.
        if (DataVal.DataType.OPAQUE == val.getDataType()) {
            ByteBuffer byteBuff = ((OpaqueVal)val).getVal();

            log.debug("Buffer size of shared data in mapper: " + byteBuff.array().length);
            // The stream wraps the buffer's whole backing array, which doEstimation decodes once
            // per theta.
            sharedDataInput = new ByteArrayInputStream(byteBuff.array());
        }

        logLikelihood = new ArrayList<>();
        this.parameters = parameters;
    }

    /**
     * Process some records.
     */
    public void processRecords(RecordIterator recordIterator) {
        log.debug("Enter processRecords");
        // Runs the whole estimation now, so later channel requests only read the stored results.
        doEstimation();
        log.debug("End processRecords");
    }

    /**
     * @return custom record channels with estimation result.
     */
    public CustomRecordChannel getRecordChannel() {
        log.debug("Enter getRecordChannel");
        // Estimation runs here if no earlier call has run it, so result is filled before the
        // iterator reads it.
        doEstimation();

        return new CustomRecordChannel () {

            @Override
            public DataModel getDataModel() {
                // The data model has an empty field list; the payload travels as the single opaque
                // field of each keyed record.
                return new DataModel() {
                    {
                        fields = new Fields();
                    }
                };
            }

            @Override public String getName() {
                return "mapResultsChannel";
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {

                return new KeyedRecordIterator() {

                    // Iterates the result map, which after doEstimation has exactly one entry, so
                    // the channel yields one keyed record.
                    Iterator<Map.Entry<String, EstimationResult>> iter =
                        result.entrySet().iterator();

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public KeyedRecord next() {
                        final Map.Entry<String, EstimationResult> rec = iter.next();

                        return new KeyedRecord(rec.getKey(), new Record() {

                            @Override
                            public DataVal getField(int pos) {
                                // The position argument is ignored, and each call serializes the
                                // EstimationResult again, through its writeObject, into a fresh
                                // byte array.
                                ACSerializable val = rec.getValue();

                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                DataOutput dataOutput = new DataOutputStream(outStream);

                                try {
                                    val.writeObject(dataOutput);
                                } catch (IOException e) {
                                    // An IOException while writing becomes an ACException with
                                    // SERIALIZATION_ERROR.
                                    throw new ACException(ACMessages.SERIALIZATION_ERROR);
                                }

                                ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
                                return new OpaqueVal(buffer);
                            }

                            @Override
                            public int getNumFields() {
                                return 1;
                            }
                        });
                    }

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * @return container channels with json string as output.
     */
    public ContainerChannel getContainerChannel() {
        log.debug("Enter getContainerChannel");
        doEstimation();

        return new ContainerChannel() {

            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    // Single-shot iterator: it yields one element, and after that hasNext is
                    // false.
                    boolean hasNext = true;

                    @Override
                    public boolean hasNext() {
                        return this.hasNext;
                    }

                    @Override
                    public ReadableContainer next() {
                        this.hasNext = false;
                        // Returns null when no theta was estimated, since the container is only
                        // created inside the theta loop.
                        return outContainer == null ? null : outContainer.asReadableContainer();
                    }

                    @Override
                    public float getProgress() {
                        return 0;
                    }
                };
            }

            @Override
            public String getName() {
                return "outputContainerChannel";
            }
        };
    }

    /**
     * Do estimation for spatial temporal model.
     */
    private void doEstimation() {
        // Runs once; later calls return at once and reuse result and outContainer.
        if (!estimationFinished) {
            // The container and every JSON model entry carry this mime-type metadata.
            MetaData meta = new MetaData(new com.qualara.utilities.functional.Tuple2<String, String>("mime-type",
                    MimeType.APPLICATION_JSON.getMimeType()));

            this.result = new HashMap<>();
            List<Double> thetas = instruction.getThetas();

            // One result object spans all thetas, and each iteration adds a record to it.
            EstimationResult estResult = new EstimationResult();
            for (int i = 0; i < thetas.size(); ++i) {
                sharedData = new EstimationSharedData();
                // ByteArrayInputStream.reset goes back to the mark, which is the start because
                // mark is never set, so every theta decodes the same bytes.
                sharedDataInput.reset();
                DataInput input = new DataInputStream(sharedDataInput);

                try {
                    sharedData.readObject(input);
                } catch (IOException e) {
                    // A decode failure stops the estimation instead of using a partly filled
                    // shared-data object.
                    throw new ACException(ACMessages.SERIALIZATION_ERROR);
                }
                // Each theta gets its own EstimationIteration built from the decoded location
                // info. doIteration and then postEstimation finish the fit before the JSON writer
                // and the getters below read from it.
                EstimationIteration process = new EstimationIteration(thetas.get(i), this.settings,
                        sharedData.getLocationInfo());
                process.setLocations(sharedData.getLocations());
                process.doIteration();

                process.postEstimation();

                if (outContainer == null) {
                    // The container is built and opened on the first theta only; later thetas add
                    // entries to the same container.
                    this.outContainer = context.getContainerService().buildContainer(
                        "stcmodelcontainer", meta);
                    outContainer.open();
                }

                // Entry names use the theta's Double string, so theta 0.5 gives "Model_0.5.json";
                // the same name is stored in the result record.
                String key = "Model_" + thetas.get(i) + ".json";

                OutputStream os = outContainer.createEntry(new ContainerEntry(key, meta));
                try {
                    JSONModelWriter.writeModelResultToJson(os, sharedData.getLocations(),
                            process, settings, this.parameters);
                    // The explicit close makes close errors land in the catch below; IOUtils.close
                    // in finally also closes the stream when writing fails.
                    os.close();
                } catch (IOException e) {
                    log.error("Write result error!", e);
                    throw new ACException(ACMessages.SERIALIZATION_ERROR);
                } finally {
                    IOUtils.close(os);
                }

                double logLike = process.getLoglikeValue();
                this.logLikelihood.add(new Tuple2<>(thetas.get(i), logLike));

                // Recomputes cluster centres and counts for this theta into new lists, which the
                // record below keeps.
                getClusterCenter(sharedData.getLocations(), process.getLocationInfos(),
                    settings.getClusterNumber());

                EstimationResultRecord resultRecord = new EstimationResultRecord();

                resultRecord.setEntryName(key);
                resultRecord.setLogLikeValue(logLike);
                resultRecord.setTheta(thetas.get(i));
                resultRecord.setBetas(process.getBetas());
                resultRecord.setCenterOfCluster(this.clusterCenter);
                resultRecord.setClusterCases(this.clusterCases);

                estResult.AddRecord(resultRecord);
            }

            // Stored only after the loop, so a theta that throws leaves the map without key "1".
            result.put("1", estResult);

            if (outContainer != null) {
                // The container is closed once after the last entry; estimationFinished then stops
                // any further run from writing to it.
                IOUtils.close(outContainer);
            }

            this.estimationFinished = true;
        }
    }

    /**
     * Assigns each location to its most probable cluster and adds its coordinates, weighted by
     * that probability, to the cluster's sum; the centre holds a sum, not a mean, and the count
     * goes to clusterCases. For example, (2,4) with zJ [0.2,0.8] and (6,0) with zJ [0.9,0.1] give
     * centres (5.4,0) and (1.6,3.2) and cases [1,1].
     */
    private void getClusterCenter(STLocations locations, Map<Integer, STCLocationStatistics> locInfo,
        int clusterNum) {
        this.clusterCenter = new ArrayList<>();
        this.clusterCases = new ArrayList<>();
        // One slot per cluster index; k from findMax must be below clusterNum, or get and set
        // throw IndexOutOfBoundsException.
        for (int i = 0; i < clusterNum; ++i) {
            this.clusterCases.add(0);
            this.clusterCenter.add(null);
        }

        for (Map.Entry<Integer, STCLocationStatistics> loc : locInfo.entrySet()) {
            STPoint point = locations.getLocation(loc.getKey());
            STCLocationStatistics info = loc.getValue();
            double[] zJ = info.getzJ();
            double x = point.getCoordinate(0);
            double y = point.getCoordinate(1);

            // Coordinates 0 and 1 are scaled by the largest membership value only; the other
            // entries of zJ are not used.
            int k = findMax(zJ);
            x *= zJ[k];
            y *= zJ[k];

            // A cluster's first location creates its two-dimensional point; a cluster that gets no
            // location stays null with count 0.
            if (this.clusterCenter.get(k) == null) {
                STPoint cur = new STPoint(2);
                cur.setCoordinate(0, x);
                cur.setCoordinate(1, y);
                this.clusterCenter.set(k, cur);
            } else {
                x += this.clusterCenter.get(k).getCoordinate(0);
                y += this.clusterCenter.get(k).getCoordinate(1);

                this.clusterCenter.get(k).setCoordinate(0, x);
                this.clusterCenter.get(k).setCoordinate(1, y);
            }

            int cases = this.clusterCases.get(k);
            ++cases;
            this.clusterCases.set(k, cases);
        }
    }

    /**
     * Returns the first index of the largest value, so ties go to the lower index: [0.3, 0.5, 0.5]
     * gives 1. An empty array returns 0.
     */
    private int findMax(double[] zJ) {
        int ret = 0;
        for (int i = 1; i < zJ.length; ++i) {
            if (zJ[i] > zJ[ret]) {
                ret = i;
            }
        }

        return ret;
    }
}
