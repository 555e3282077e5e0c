/*
 * Holds the state of one TwoStep run between the steps of its map-reduce jobs and writes the model
 * from it. The field list starts as the input indexes, and each filter narrows it:
 * featureFiltering and the feature-selection result of consumeMRResults. prepareMRJobs hands the
 * list, as it stands when called, to the mappers, so filters must run before it to take effect.
 * The distribution-clustering result sets subClusters and runs the merging, which fills clusters,
 * membership and bic. computeModelEvaluation and the two writers read those fields, and the
 * writers dereference subClusters and clusters, so they need the clustering result first.
 */
package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.cluster.twostep.base.ClusterFeatures;
import com.qualara.ac.cluster.twostep.base.ClusterFeatures.Entry;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Builds the TwoStep model from the results of the map-reduce jobs.
 * <p>
 * The fields are the input fields, less those that a StatXML of descriptives shows constant
 * (feature filtering) and those that the feature selection job finds constant. The sub-clusters
 * of the distribution clustering are then merged, closest first by the log-likelihood distance,
 * down to the number of clusters asked for, or, when it is 0, to the number from 1 to
 * maxNumClusters with the smallest BIC, -2 times the sum of the log-likelihoods of the clusters
 * plus the number of parameters times the log of the number of records. The silhouette of the
 * sub-clusters, on the continuous fields in standard deviations and the categorical fields by the
 * difference of their category shares, measures the model.
 */
public class ModelBuilder {

    private final TwoStepSettings settings;
    private final VarList varList;
    private List<Integer> fields;
    /** The fields left out, with why: "filtered" or "constant". */
    private Map<String, String> dropped = new LinkedHashMap<String, String>();
    private ClusterFeatures subClusters;
    private List<Entry> clusters;
    private int[] membership;
    private Map<Integer, Double> bic = new LinkedHashMap<Integer, Double>();
    private double silhouette = Double.NaN;

    /**
     * The input indexes are copied into a new list, so removing fields later leaves the list held
     * by the settings unchanged.
     */
    public ModelBuilder(TwoStepSettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;
        this.fields = new ArrayList<Integer>(settings.getInputIndexes());
    }

    /**
     * Leaves out the input fields that the descriptives of the StatXML of the container show
     * constant: a continuous field of variance 0, a categorical field of fewer than two categories.
     */
    public void featureFiltering(ReadableContainer container) {
        // ACException passes through as it is; any other failure while reading, parsing or
        // querying the StatXML is wrapped as XML_PARSE_ERROR.
        try {
            InputStream in = container.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType()).getData();
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                // The stream is closed even when parsing fails; the DOM is fully built by then, so
                // nothing later needs it.
                in.close();
            }
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The loop walks a copy because it removes from fields, which would break an iterator
            // over the list itself.
            for (Integer index : new ArrayList<Integer>(fields)) {
                Variable var = varList.getVar(index);
                // The name is quoted by literal, so a name holding quote marks still yields a
                // valid XPath expression.
                String field = "//Descriptives/Field[@name=" + literal(var.getName()) + "]";
                // A field with no Descriptives entry is kept, since only fields found can be
                // judged constant.
                if ((Boolean) xpath.evaluate(field, doc, XPathConstants.BOOLEAN)) {
                    // For a continuous field with no variance attribute, number() yields NaN,
                    // which never equals 0, so the field is kept.
                    boolean constant = var.isContinuous()
                            ? (Double) xpath.evaluate("number(" + field + "/@variance)", doc, XPathConstants.NUMBER) == 0
                            : (Double) xpath.evaluate("count(" + field + "/Category)", doc, XPathConstants.NUMBER) < 2;
                    if (constant) {
                        // index is an Integer object, so remove drops the element of that value,
                        // not the element at that position.
                        fields.remove(index);
                        dropped.put(var.getName(), "filtered");
                    }
                }
            }
        } catch (ACException e) {
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.XML_PARSE_ERROR);
        }
    }

    /**
     * @return the data shared with the mappers of the job, the fields that they gather, and with
     *         its reducers, none
     */
    public Tuple2<ACSerializable, ACSerializable> prepareMRJobs(MapReduceJob job, MutableParameters parameters) {
        // The job and parameters do not change the result: the mappers get an empty
        // ClusterFeatures over the current fields and the reducers get no shared data.
        return new Tuple2<ACSerializable, ACSerializable>(new ClusterFeatures(fields, varList), null);
    }

    /** Takes the merged features of the job. */
    public void consumeMRResults(MapReduceJob job, ACSerializable result) {
        // The result must be a ClusterFeatures; for a job other than the two handled here, nothing
        // changes.
        ClusterFeatures features = (ClusterFeatures) result;
        if (job == MapReduceJob.FEATURE_SELECTION) {
            Entry total = features.total();
            int[] featureFields = features.getFields();
            for (int i = 0; i < featureFields.length; i++) {
                // Position i is within the features' own field array, while featureFields[i] is
                // the index in varList. A continuous field is constant when its variance over all
                // records is 0, a categorical one when it has fewer than two categories.
                boolean constant = features.isContinuous(i) ? total.variance(i) == 0 : total.counts.get(i).size() < 2;
                if (constant) {
                    // Integer.valueOf makes remove match by value, because the int overload would
                    // remove by position.
                    fields.remove(Integer.valueOf(featureFields[i]));
                    dropped.put(varList.getVar(featureFields[i]).getName(), "constant");
                }
            }
        } else if (job == MapReduceJob.DISTRIBUTION_CLUSTERING) {
            subClusters = features;
            cluster();
        }
    }

    /**
     * Merges the sub-clusters agglomeratively, one pair per pass, and records the BIC of each
     * count of clusters reached at or below the limit.
     */
    private void cluster() {
        double[] totalVar = subClusters.totalVariance();
        Entry total = subClusters.total();
        double perCluster = 0;
        for (int i = 0; i < subClusters.getFields().length; i++) {
            // The parameters of one cluster: 2 for a continuous field (mean and variance), and the
            // number of categories less one for a categorical field, never below 0. Two continuous
            // fields and a field of 4 categories give 2 + 2 + 3 = 7.
            perCluster += subClusters.isContinuous(i) ? 2 : Math.max(total.counts.get(i).size() - 1, 0);
        }
        // Position i in entries, ll and groups is the same cluster throughout; groups holds the
        // positions in subClusters of the sub-clusters merged into it.
        List<Entry> entries = new ArrayList<Entry>(subClusters.getEntries());
        List<List<Integer>> groups = new ArrayList<List<Integer>>();
        List<Double> ll = new ArrayList<Double>();
        for (int i = 0; i < entries.size(); i++) {
            groups.add(new ArrayList<Integer>(Collections.singletonList(i)));
            ll.add(subClusters.logLikelihood(entries.get(i), totalVar));
        }
        int wanted = settings.getNumClusters();
        // With a fixed count, merging stops at it; otherwise every count from maxNumClusters down
        // to 1 is scored.
        int maxK = wanted > 0 ? wanted : settings.getMaxNumClusters();
        double bestBIC = Double.POSITIVE_INFINITY;
        while (true) {
            int k = entries.size();
            // If there are fewer sub-clusters than the limit, the first pass already scores, so
            // the fixed count can end up larger than the clusters found.
            if (k <= maxK) {
                double sum = 0;
                for (double l : ll) {
                    sum += l;
                }
                // With k = 3, 7 parameters per cluster and 1000 records, the penalty is 3 * 7 * ln
                // 1000, about 145, added to -2 times the summed log-likelihood.
                double b = -2 * sum + k * perCluster * Math.log(total.n);
                bic.put(k, b);
                // A fixed count keeps the first solution scored; otherwise only a strictly smaller
                // BIC replaces the kept one, so on a tie the larger count stays.
                if (wanted > 0 || b < bestBIC) {
                    bestBIC = b;
                    keep(entries, groups);
                }
                if (wanted > 0) {
                    break;
                }
            }
            // One cluster left means nothing more to merge; this also ends the loop when the limit
            // is never reached.
            if (k <= 1) {
                break;
            }
            int bi = 0, bj = 1;
            double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < k; i++) {
                for (int j = i + 1; j < k; j++) {
                    // The distance is the log-likelihood lost by merging the pair; the pair that
                    // loses least is merged, and on a tie the first pair found in scan order wins.
                    double d = ll.get(i) + ll.get(j) - subClusters.logLikelihood(entries.get(i).merge(entries.get(j)), totalVar);
                    if (d < best) {
                        best = d;
                        bi = i;
                        bj = j;
                    }
                }
            }
            // The merged cluster takes slot bi and its log-likelihood is recomputed for later
            // passes.
            entries.set(bi, entries.get(bi).merge(entries.get(bj)));
            ll.set(bi, subClusters.logLikelihood(entries.get(bi), totalVar));
            groups.get(bi).addAll(groups.get(bj));
            // bj is always greater than bi, so removing bj does not shift the slot that holds the
            // merged cluster.
            entries.remove(bj);
            ll.remove(bj);
            groups.remove(bj);
        }
    }

    /** Keeps the solution, its clusters numbered from the largest. */
    private void keep(List<Entry> entries, List<List<Integer>> groups) {
        // The positions are sorted by record count, largest first; the sort is stable, so equal
        // sizes keep their merge order.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(entries.get(b).n, entries.get(a).n);
            }
        });
        clusters = new ArrayList<Entry>();
        // membership maps each original sub-cluster, by its position in subClusters, to its
        // cluster number in clusters.
        membership = new int[subClusters.getEntries().size()];
        for (int c = 0; c < order.size(); c++) {
            clusters.add(entries.get(order.get(c)));
            for (int sub : groups.get(order.get(c))) {
                membership[sub] = c;
            }
        }
    }

    /** Computes the silhouette of the sub-clusters, weighted by their records. */
    public void computeModelEvaluation() {
        // With fewer than two clusters there is no other cluster to compare with, so silhouette
        // stays NaN and the StatXML leaves it out.
        if (clusters == null || clusters.size() < 2) {
            return;
        }
        double[] totalVar = subClusters.totalVariance();
        double sum = 0, n = 0;
        for (int s = 0; s < membership.length; s++) {
            Entry sub = subClusters.getEntries().get(s);
            // a is the distance from the sub-cluster to its own cluster, b the distance to the
            // nearest other cluster.
            double a = distance(sub, clusters.get(membership[s]), totalVar);
            double b = Double.POSITIVE_INFINITY;
            for (int c = 0; c < clusters.size(); c++) {
                if (c != membership[s]) {
                    b = Math.min(b, distance(sub, clusters.get(c), totalVar));
                }
            }
            double m = Math.max(a, b);
            // Each sub-cluster scores (b - a) / max(a, b), weighted by its records; a = 1 and b =
            // 3 give 2/3. When both distances are 0, it scores 0.
            sum += sub.n * (m > 0 ? (b - a) / m : 0);
            n += sub.n;
        }
        // The result is the record-weighted mean, from -1 to 1.
        silhouette = sum / n;
    }

    /**
     * Euclidean distance over all fields: continuous fields contribute the squared mean difference
     * in units of total variance, and categorical fields the squared half-sum of share
     * differences.
     */
    private double distance(Entry x, Entry y, double[] totalVar) {
        double d = 0;
        for (int i = 0; i < totalVar.length; i++) {
            if (subClusters.isContinuous(i)) {
                double diff = x.mean(i) - y.mean(i);
                // A field with no variance over all records adds nothing, so the division never
                // runs on zero.
                d += totalVar[i] > 0 ? diff * diff / totalVar[i] : 0;
            } else {
                // The union of both clusters' categories, so a category present in only one counts
                // with share 0 in the other.
                TreeSet<String> cats = new TreeSet<String>(x.counts.get(i).keySet());
                cats.addAll(y.counts.get(i).keySet());
                double diff = 0;
                for (String cat : cats) {
                    diff += Math.abs(share(x, i, cat) - share(y, i, cat));
                }
                // Half the summed difference lies from 0 to 1: shares a 0.6, b 0.4 against a 0.2,
                // b 0.8 differ by 0.8 in total, so 0.4, and 0.16 is added.
                d += (diff / 2) * (diff / 2);
            }
        }
        return Math.sqrt(d);
    }

    /** @return the text as an XPath string literal */
    private static String literal(String s) {
        // XPath 1.0 string literals have no escape, so the text is wrapped in whichever quote mark
        // it lacks.
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        // With both quote marks present, the text is split at each apostrophe and rejoined by
        // concat: O'Brien"s becomes concat('O', "'", 'Brien"s').
        return "concat('" + s.replace("'", "', \"'\", '") + "')";
    }

    private static double share(Entry e, int field, String cat) {
        Double c = e.counts.get(field).get(cat);
        // A category the cluster never saw has share 0; a count of 30 in 120 records gives 0.25.
        return c == null ? 0 : c / e.n;
    }

    private String name(int field) {
        return varList.getVar(subClusters.getFields()[field]).getName();
    }

    /** @return the PMML data type of the field's storage */
    private String dataType(int field) {
        VariableStorage storage = varList.getVar(subClusters.getFields()[field]).getStorage();
        // Storages other than Integer and Real are written as string.
        return storage == VariableStorage.Integer ? "integer" : storage == VariableStorage.Real ? "double" : "string";
    }

    /**
     * The categories come from the totals over all sub-clusters, so every cluster reports the same
     * category list.
     */
    private List<String> categories(int field) {
        return new ArrayList<String>(subClusters.total().counts.get(field).keySet());
    }

    /**
     * @return the writer of the PMML clustering model: per cluster its size, the means of the
     *         continuous fields as its centre, and the statistics of each field
     */
    public FormatWriter<XMLStreamWriter> getPMMLExpoter(ApplicationInfo applicationInfo) {
        // Nothing is written until write is called, and the model state is read then; stream
        // errors become PMML_EXPORT_ERROR.
        return new FormatWriter<XMLStreamWriter>() {
            @Override
            public void write(XMLStreamWriter w) {
                try {
                    writePMML(w);
                } catch (XMLStreamException e) {
                    throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
                }
            }
        };
    }

    private void writePMML(XMLStreamWriter w) throws XMLStreamException {
        int nFields = subClusters.getFields().length;
        // Positions of the continuous fields, filled while writing the data dictionary and used
        // after it for the clustering fields and the cluster centres, so those line up in the same
        // order.
        List<Integer> cont = new ArrayList<Integer>();
        w.writeStartElement("PMML");
        w.writeDefaultNamespace("http://www.dmg.org/PMML-4_2");
        w.writeAttribute("version", "4.2");
        w.writeEmptyElement("Header");
        w.writeAttribute("description", "TwoStep cluster model");
        w.writeStartElement("DataDictionary");
        w.writeAttribute("numberOfFields", Integer.toString(nFields));
        for (int i = 0; i < nFields; i++) {
            w.writeStartElement("DataField");
            w.writeAttribute("name", name(i));
            if (subClusters.isContinuous(i)) {
                cont.add(i);
                w.writeAttribute("optype", "continuous");
                w.writeAttribute("dataType", dataType(i));
            } else {
                w.writeAttribute("optype", "categorical");
                w.writeAttribute("dataType", dataType(i));
                for (String cat : categories(i)) {
                    w.writeEmptyElement("Value");
                    w.writeAttribute("value", cat);
                }
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeStartElement("ClusteringModel");
        w.writeAttribute("modelName", "TwoStep");
        w.writeAttribute("functionName", "clustering");
        w.writeAttribute("modelClass", "distributionBased");
        w.writeAttribute("numberOfClusters", Integer.toString(clusters.size()));
        w.writeStartElement("MiningSchema");
        for (int i = 0; i < nFields; i++) {
            w.writeEmptyElement("MiningField");
            w.writeAttribute("name", name(i));
        }
        w.writeEndElement();
        w.writeStartElement("ComparisonMeasure");
        w.writeAttribute("kind", "distance");
        w.writeEmptyElement("squaredEuclidean");
        w.writeEndElement();
        // Only continuous fields are clustering fields, matching the centre arrays, which hold
        // means alone.
        for (int i : cont) {
            w.writeEmptyElement("ClusteringField");
            w.writeAttribute("field", name(i));
        }
        for (int c = 0; c < clusters.size(); c++) {
            Entry e = clusters.get(c);
            w.writeStartElement("Cluster");
            w.writeAttribute("name", Integer.toString(c + 1));
            w.writeAttribute("size", Double.toString(e.n));
            // The centre is the cluster's means of the continuous fields, space-separated;
            // clusters are named from 1, largest first, as ordered by keep.
            StringBuilder centre = new StringBuilder();
            for (int i : cont) {
                centre.append(centre.length() == 0 ? "" : " ").append(e.mean(i));
            }
            w.writeStartElement("Array");
            w.writeAttribute("n", Integer.toString(cont.size()));
            w.writeAttribute("type", "real");
            w.writeCharacters(centre.toString());
            w.writeEndElement();
            w.writeStartElement("Partition");
            w.writeAttribute("name", Integer.toString(c + 1));
            w.writeAttribute("size", Double.toString(e.n));
            for (int i = 0; i < nFields; i++) {
                w.writeStartElement("PartitionFieldStats");
                w.writeAttribute("field", name(i));
                if (subClusters.isContinuous(i)) {
                    w.writeEmptyElement("NumericInfo");
                    w.writeAttribute("mean", Double.toString(e.mean(i)));
                    w.writeAttribute("standardDeviation", Double.toString(Math.sqrt(e.variance(i))));
                } else {
                    List<String> cats = categories(i);
                    StringBuilder freqs = new StringBuilder();
                    for (String cat : cats) {
                        // The share times the cluster size gives the count back, in the order
                        // categories returns.
                        freqs.append(freqs.length() == 0 ? "" : " ").append(share(e, i, cat) * e.n);
                    }
                    w.writeEmptyElement("Counts");
                    w.writeAttribute("totalFreq", Double.toString(e.n));
                    w.writeStartElement("Array");
                    w.writeAttribute("n", Integer.toString(cats.size()));
                    w.writeAttribute("type", "real");
                    w.writeCharacters(freqs.toString());
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            // Closes the Partition, then the Cluster.
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndElement();
    }

    /**
     * @return the writer of the StatXML: the fields used and left out, the BIC of each number of
     *         clusters tried, the silhouette, each cluster's size and field statistics, and the
     *         parameters
     */
    public FormatWriter<XMLStreamWriter> getStatXMLExporter(final Parameters parameters, DataModel dataModel) {
        // Nothing is written until write is called, and the model state is read then; stream
        // errors become STATXML_EXPORT_ERROR.
        return new FormatWriter<XMLStreamWriter>() {
            @Override
            public void write(XMLStreamWriter w) {
                try {
                    writeStatXML(w, parameters);
                } catch (XMLStreamException e) {
                    throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
                }
            }
        };
    }

    /**
     * Elements are opened and closed in pairs; the parameters are written inside StatXML after the
     * TwoStep element closes.
     */
    private void writeStatXML(XMLStreamWriter w, Parameters parameters) throws XMLStreamException {
        double n = subClusters.total().n;
        w.writeStartElement("StatXML");
        w.writeStartElement("TwoStep");
        w.writeAttribute("numClusters", Integer.toString(clusters.size()));
        // Records is the total over all sub-clusters; each cluster's percent is taken of it.
        w.writeAttribute("records", Double.toString(n));
        w.writeAttribute("missing", Double.toString(subClusters.getNumMissing()));
        w.writeAttribute("subClusters", Integer.toString(subClusters.getEntries().size()));
        if (!Double.isNaN(silhouette)) {
            w.writeAttribute("silhouette", Double.toString(silhouette));
        }
        for (int i = 0; i < subClusters.getFields().length; i++) {
            w.writeEmptyElement("Field");
            w.writeAttribute("name", name(i));
            w.writeAttribute("used", "true");
        }
        // Dropped fields follow the used ones, in the order they were dropped.
        for (Map.Entry<String, String> d : dropped.entrySet()) {
            w.writeEmptyElement("Field");
            w.writeAttribute("name", d.getKey());
            w.writeAttribute("used", "false");
            w.writeAttribute("reason", d.getValue());
        }
        // Solutions appear in the order scored: from the largest count of clusters down.
        for (Map.Entry<Integer, Double> b : bic.entrySet()) {
            w.writeEmptyElement("Solution");
            w.writeAttribute("clusters", Integer.toString(b.getKey()));
            w.writeAttribute("BIC", Double.toString(b.getValue()));
        }
        for (int c = 0; c < clusters.size(); c++) {
            Entry e = clusters.get(c);
            w.writeStartElement("Cluster");
            w.writeAttribute("id", Integer.toString(c + 1));
            w.writeAttribute("size", Double.toString(e.n));
            // A cluster of 250 records in 1000 gives 25.0.
            w.writeAttribute("percent", Double.toString(100 * e.n / n));
            for (int i = 0; i < subClusters.getFields().length; i++) {
                w.writeStartElement("Field");
                w.writeAttribute("name", name(i));
                if (subClusters.isContinuous(i)) {
                    w.writeAttribute("mean", Double.toString(e.mean(i)));
                    w.writeAttribute("stdDev", Double.toString(Math.sqrt(e.variance(i))));
                } else {
                    for (String cat : categories(i)) {
                        w.writeEmptyElement("Category");
                        w.writeAttribute("value", cat);
                        w.writeAttribute("count", Double.toString(share(e, i, cat) * e.n));
                    }
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        parameters.write(w);
        w.writeEndElement();
    }
}
