/*
 * The data helper turns comma separated rows and a typed header into a lazy record channel. Its
 * data model carries per-field category counts and, for continuous fields, a mean and sample
 * variance. ChaidComponent runs with no second input, and the first entry of each of the first two
 * output containers is parsed as an XML document for XPath queries. The tests compare the root
 * split, its statistic, the adjusted p value and tree size against hand calculations. They also
 * match the error codes found on the cause chain of the thrown failure.
 */
package com.qualara.ac.tree.chaid;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datamodel.dataSummaries.DistributionSummary;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocException;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The CHAID job through the framework's stream executor, checked against trees worked out by hand.
 */
public class ChaidComponentTest {

    /**
     * @param header "name:n" for a nominal, "name:o" for an ordinal and "name:c" for a continuous field
     * @return a channel of the rows, whose data model holds the summaries of its fields
     */
    public static RecordChannel data(String header, String... rows) {
        // Each header item is "name:t"; below, the name is the part before the colon and the type
        // is the last character.
        String[] names = header.split(",");
        Field[] fields = new Field[names.length];
        FieldSummaries.Builder summaries = new FieldSummaries.Builder();
        final List<Record> records = new ArrayList<Record>();
        for (String row : rows) {
            // The limit of -1 keeps trailing empty strings, so an empty last value stays a missing
            // cell instead of shortening the row.
            final String[] v = row.split(",", -1);
            // Values are parsed on each getField call; an empty cell becomes a missing RealVal or
            // StringVal, matching the field's storage.
            records.add(new Record() {
                public DataVal getField(int pos) {
                    boolean cont = names[pos].endsWith(":c");
                    return v[pos].isEmpty() ? (cont ? new RealVal() : new StringVal())
                            : cont ? new RealVal(Double.parseDouble(v[pos])) : new StringVal(v[pos]);
                }

                public int getNumFields() {
                    return v.length;
                }
            });
        }
        // A second pass per column builds the field and its summary from the same row strings the
        // records read.
        for (int i = 0; i < names.length; i++) {
            String name = names[i].split(":")[0];
            char type = names[i].charAt(names[i].length() - 1);
            fields[i] = new Field(name, type == 'c' ? Measure.CONTINUOUS : type == 'o' ? Measure.ORDINAL : Measure.NOMINAL,
                    type == 'c' ? Storage.REAL : Storage.STRING, Role.INPUT);
            // The TreeMap orders categories as strings, so "a" comes before "b", and "10" would
            // come before "9".
            TreeMap<String, Long> counts = new TreeMap<String, Long>();
            double n = 0, sum = 0, sumSq = 0;
            for (String row : rows) {
                String v = row.split(",", -1)[i];
                if (!v.isEmpty()) {
                    // Continuous values are counted as categories too; only the continuous
                    // statistic uses n, sum and sumSq.
                    counts.merge(v, 1L, Long::sum);
                    if (type == 'c') {
                        double x = Double.parseDouble(v);
                        n++;
                        sum += x;
                        sumSq += x * x;
                    }
                }
            }
            List<Category> cats = new ArrayList<Category>();
            long valid = 0;
            for (String c : counts.keySet()) {
                cats.add(new Category(c, counts.get(c), null));
                valid += counts.get(c);
            }
            // Valid counts the non-empty cells and missing is the rest. For values 1, 2, 3 the
            // mean is 6/3 = 2 and the variance is (14 − 36/3)/2 = 1. With no valid continuous
            // value, n is 0 and the mean is NaN.
            summaries.addFieldSummary(new FieldSummary(name, valid, 0L, rows.length - valid,
                    type == 'c' ? new ContinuousStat(sum / n, (sumSq - sum * sum / n) / (n - 1), null, null) : null,
                    type == 'c' ? null : new DiscreteStat.Builder().setDistributionSummary(
                            new DistributionSummary.Builder().setCategories(cats).build()).build()));
        }
        DataModel model = new DataModel.Builder().setFields(new Fields(fields))
                .setDataSummaries(new DatasetSummaries.Builder().setFieldSummaries(summaries.build()).build()).build();
        return channel(model, records);
    }

    /**
     * Every run gets a minimum parent size of 4 and a minimum child size of 2; extra parameters
     * are appended after these three.
     */
    static Parameters params(String target, Parameter... more) {
        List<Parameter> list = new ArrayList<Parameter>();
        list.add(Parameter.makeStringParam("targetField", target));
        list.add(Parameter.makeIntParam("minParentCases", 4));
        list.add(Parameter.makeIntParam("minChildCases", 2));
        for (Parameter p : more) {
            list.add(p);
        }
        return new Parameters(list);
    }

    /** @return the PMML and the StatXML of a CHAID run */
    static Document[] chaid(Parameters params, RecordChannel input) throws Exception {
        // The null fourth argument means there is no second input channel. The loop takes the
        // first two containers in output order and parses the first entry of each.
        ContainerIterator it = run(new ChaidComponent(), params, input, null).getContainerChannel().getContainerIterator();
        Document[] docs = new Document[2];
        for (int i = 0; i < 2; i++) {
            ReadableContainer c = it.next();
            // Each container is opened before its entries are listed and read.
            c.open();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            docs[i] = f.newDocumentBuilder().parse(c.getEntry(c.getEntriesSet().iterator().next()).getData());
        }
        return docs;
    }

    /**
     * A STRING result gives attribute text or a number such as count() as text, and an empty
     * string when nothing matches.
     */
    static String get(Document doc, String xpath) throws Exception {
        return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
    }

    /** 20 cases: x separates y perfectly, z is independent of y */
    static String[] separated() {
        // Rows 0–9 are "a,p" and rows 10–19 are "b,q", so y and x agree exactly. z alternates r
        // and s by even index, giving each y value 5 r and 5 s.
        String[] rows = new String[20];
        for (int i = 0; i < 20; i++) {
            rows[i] = (i < 10 ? "a,p," : "b,q,") + (i % 2 == 0 ? "r" : "s");
        }
        return rows;
    }

    @Test
    public void firstSplitIsOnThePredictorThatSeparatesTheTarget() throws Exception {
        Document[] out = chaid(params("y"), data("y:n,x:n,z:n", separated()));
        Document pmml = out[0];
        Document stat = out[1];
        // x: the crosstab [[10,0],[0,10]] gives Pearson chi-square 20 on 1 df; z gives 0 and merges
        assertEquals("x", get(stat, "//Node[@id='0']/@split"));
        // The adjusted p value below is the chi-square tail on 1 df beyond 20, left unchanged by a
        // multiplier of 1.
        assertEquals(20, Double.parseDouble(get(stat, "//Node[@id='0']/@statistic")), 1e-9);
        // the Bonferroni multiplier of 2 categories in 2 groups is 1
        assertEquals(7.744216e-6, Double.parseDouble(get(stat, "//Node[@id='0']/@adjustedP")), 1e-11);
        // both children are pure, so nothing splits them and the tree stops at depth 1
        assertEquals("1", get(stat, "//TreeSummary/@depth"));
        // Three nodes are the root and its two pure children.
        assertEquals("3", get(stat, "//TreeSummary/@nodes"));
        // Both leaves are pure, so no case is misclassified and the risk is exactly 0.
        assertEquals(0, Double.parseDouble(get(stat, "//Risk/@estimate")), 0);
        // local-name() ignores the PMML namespace; the node whose predicate tests x = p must score
        // a, and the one for q must score b.
        assertEquals("a", get(pmml, "//*[local-name()='Node'][*[local-name()='SimplePredicate' and @value='p']]/@score"));
        assertEquals("b", get(pmml, "//*[local-name()='Node'][*[local-name()='SimplePredicate' and @value='q']]/@score"));
        // All 10 observed a cases are predicted a.
        assertEquals("10", get(stat, "//Predicted[@category='a']/Observed[@category='a']/@count"));
    }

    @Test
    public void continuousTargetSplitsByTheFTest() throws Exception {
        // groups p: 1,2,3  q: 5,6,7  w: 5,6,7; q and w do not differ and merge
        String[] rows = { "1,p", "2,p", "3,p", "5,q", "6,q", "7,q", "5,w", "6,w", "7,w" };
        // Only the second document, the StatXML, is needed here.
        Document stat = chaid(params("y"), data("y:c,x:n", rows))[1];
        // merged {p}, {q,w}: overall mean 42/9, SSB = 3 (2 - 42/9)^2 + 6 (6 - 42/9)^2 = 32, SSW = 2 + 2 + 2
        double f = 32 / (6.0 / 7);
        assertEquals(f, Double.parseDouble(get(stat, "//Node[@id='0']/@statistic")), 1e-9);
        // P(F(1,7) > f) = P(|t_7| > sqrt f), and 3 ways to put 3 categories into 2 groups
        assertEquals(3 * tTail(Math.sqrt(f), 7), Double.parseDouble(get(stat, "//Node[@id='0']/@adjustedP")), 1e-12);
        // One child for each merged group, {p} and {q,w}.
        assertEquals("2", get(stat, "count(//Node[@parent='0'])"));
    }

    /** @return P(|T| > t) for 7 degrees of freedom, from the closed form of odd degrees of freedom */
    private static double tTail(double t, int df) {
        double theta = Math.atan(t / Math.sqrt(df));
        double c = Math.cos(theta), s = Math.sin(theta);
        // A(t|7) = (2/pi) (theta + sin cos (1 + 2/3 cos^2 + 8/15 cos^4))
        double a = 2 / Math.PI * (theta + s * c * (1 + 2.0 / 3 * c * c + 8.0 / 15 * c * c * c * c));
        return 1 - a;
    }

    /**
     * Walks the cause chain and returns the first LocException's message code, or null if the
     * chain holds none.
     */
    private static String code(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof LocException) {
                return ((LocException) t).getLocMsg().getCode();
            }
        }
        return null;
    }

    @Test
    public void refusesAContinuousPredictorAndATreeThatCannotGrow() throws Exception {
        // A continuous predictor x gives AEQTE0002E.
        Throwable e = assertThrows(Throwable.class, () -> chaid(params("y"), data("y:n,x:c", "a,1", "b,2", "a,3", "b,4")));
        assertEquals("AEQTE0002E", code(e));
        // With x the same in every row there is nothing to split on, so the tree cannot grow and
        // the code is AEQTE0001E.
        String[] constant = { "a,p", "b,p", "a,p", "b,p", "a,p" };
        e = assertThrows(Throwable.class, () -> chaid(params("y"), data("y:n,x:n", constant)));
        assertEquals("AEQTE0001E", code(e));
        // a child as large as its parent
        Parameters sizes = new Parameters(Parameter.makeStringParam("targetField", "y"),
                Parameter.makeIntParam("minParentCases", 4), Parameter.makeIntParam("minChildCases", 4));
        // These parameters are built by hand, so the child minimum equals the parent minimum of 4.
        assertEquals("AEQTE0012E", code(assertThrows(Throwable.class, () -> chaid(sizes, data("y:n,x:n,z:n", separated())))));
    }
}
