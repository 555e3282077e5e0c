/*
 * Gathers the distinct values seen in each configured categorical field, using one
 * CategoricalEncoder per index from settings.getNonValCatIndexList(). processRecords feeds every
 * record's value for each of those fields into the matching encoder. mergeMapperResults and
 * mergeReducerResults read serialized partial results from records. They take the union of the
 * decoded categories for each position, sort it and encode it into this instance's encoders. Only
 * the encoder list is serialized, so settings and varList must come from the two-argument
 * constructor before processRecords can run.
 */
package com.qualara.ac.sdc.computation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MetadataDetection implements ACSerializable {

    private static final long serialVersionUID = 4520966171549058721L;

    /**
     * Not written by writeObject, so an instance filled by readObject has null settings and
     * varList.
     */
    protected transient SDCSettings settings;
    protected transient VarList varList;

    protected List<CategoricalEncoder> catValues;

    /**
     * Leaves every field null; readObject fills only catValues.
     */
    public MetadataDetection() {
    }

    public MetadataDetection(SDCSettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;

        // Encoder i belongs to the i-th index in the list, and partial results from other
        // instances rely on the same order. The cast throws ClassCastException if a configured
        // field's encoder is not categorical.
        catValues = new ArrayList<CategoricalEncoder>(settings.getNonValCatIndexList().size());
        for (Integer index : settings.getNonValCatIndexList()) {
            Encoder encoder = varList.getVar(index).getEncoder();
            catValues.add((CategoricalEncoder) encoder);
        }
    }

    public void processRecords(RecordIterator inputIt) {
        while (inputIt.hasNext()) {
            Record record = inputIt.next();
            //record categorical field values
            for (Integer index : settings.getNonValCatIndexList()) {
                DataVal var = record.getField(index);
                // indexOf returns the first position of the index, so if an index appears twice,
                // both occurrences feed the same encoder.
                Encoder encoder = catValues.get(settings.getNonValCatIndexList().indexOf(index));
                encoder.encode(var);
            }
        }
    }

    public void mergeMapperResults(RecordIterator mapOutIt) {
        // One set per local encoder. Position i of every incoming encoder list is pooled into set
        // i.
        List<Set<DataVal>> catValueSet = new ArrayList<Set<DataVal>>(catValues.size());
        for (int i = 0; i < catValues.size(); i++) {
            Set<DataVal> cateSet = new HashSet<DataVal>();
            catValueSet.add(cateSet);
        }

        while (mapOutIt.hasNext()) {
            Record record = mapOutIt.next();
            MetadataDetection other = ComponentUtils.readObject(MetadataDetection.class, record);
            List<CategoricalEncoder> dimVals = other.getCatValues();
            for (int i = 0; i < dimVals.size(); i++) {
                CategoricalEncoder encoder = dimVals.get(i);
                // Decoding codes 0 to getNumOfCategories()-1 recovers every category that encoder
                // holds. The HashSet drops values that several partial results share.
                for (int j = 0; j < encoder.getNumOfCategories(); j++) {
                    catValueSet.get(i).add(encoder.decode(j));
                }
            }
        }

        for (int i = 0; i < catValueSet.size(); i++) {
            CategoricalEncoder encoder = catValues.get(i);
            List<DataVal> categories = new ArrayList<DataVal>();
            Iterator<DataVal> it = catValueSet.get(i).iterator();
            while (it.hasNext()) {
                categories.add(it.next());
            }
            // Sorting makes the encoding order depend only on the values, not on input order or
            // hash iteration. For example, partials {b,a} and {c,a} give the set {a,b,c}, which is
            // encoded as a, b, c.
            Collections.sort(categories);
            for (DataVal dataVal : categories) {
                encoder.encode(dataVal);
            }
        }
    }

    public void mergeReducerResults(RecordIterator redOutIt) {
        // Reducer output has the same serialized form as mapper output, so the same union applies.
        mergeMapperResults(redOutIt);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectList(CategoricalEncoder.class, catValues, dataOutput);
    }

    @Override
    public MetadataDetection readObject(DataInput dataInput) throws IOException {
        catValues = ACSerializationUtils.readObjectArrayList(CategoricalEncoder.class, dataInput);
        return this;
    }

    public List<CategoricalEncoder> getCatValues() {
        return catValues;
    }
}
