/*
 * Turns input records into the reducer's output by hiding the leading helper fields, and reads the
 * summary-record count. There is one helper field when record counts are not configured, plus two
 * more when sampling is repeatable. The output data model lists the input model's fields from that
 * offset on, which matches the records that dropExtraFields exposes.
 */
package com.qualara.ac.complexSampling.reducer;

import com.qualara.ac.complexSampling.common.ComplexSamplingRecordUtilities;
import com.qualara.ac.complexSampling.common.ComplexSamplingSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

public class ReducerRecordUtilities extends ComplexSamplingRecordUtilities {

    ReducerRecordUtilities(ComplexSamplingSettings settings) {
        super(settings);
    }

    DataModel getOutputDataModel() {
        // Double-brace subclass that copies the input model and then replaces its fields. Example:
        // with no record counts and repeatable on, there are 3 extra fields, so an 8-field input
        // keeps fields 3 to 7.
        return new DataModel(getSettings().getDataModel()) {{
            fields = new Fields() {{
                for (int i = numberOfExtraFields(); i < getSettings().getDataModel().getFields().getNumberOfFields(); ++i) {
                    addField(getSettings().getDataModel().getFields().getField(i));
                }
            }};
        }};
    }

    Record makeOutputRecord(Record inputRecord, long selectionWeight) {
        // Without a frequency field the selection weight is discarded. Otherwise it is written
        // through setFrequencyWeight before the helper fields are hidden.
        if (getFrequencyFieldPosition() == null) {
            return dropExtraFields(inputRecord);
        } else {
            return dropExtraFields(setFrequencyWeight(inputRecord, selectionWeight));
        }
    }

    Record makeOutputRecord(Record inputRecord) {
        return dropExtraFields(inputRecord);
    }

    long getCountFieldValue(Record record) {
        // The count is taken from the last field and must be an IntVal.
        return ((IntVal)record.getField(record.getNumFields() - 1)).getVal();
    }

    boolean isSummaryRecord(Record record) {
        // A summary record is marked by an integer 0 in its first field, the record type, which
        // the records only carry when the record counts are not given.
        return !getSettings().hasRecordCount() && record.getField(0).equals(new IntVal(0));
    }

    private Record dropExtraFields(final Record inputRecord) {
        // A view over the input record, not a copy: field 0 of the view maps to input field
        // numberOfExtraFields().
        return new Record()
        {
            public DataVal getField(int pos)
            {
                return inputRecord.getField(pos + numberOfExtraFields());
            }
            public int getNumFields()
            {
                return inputRecord.getNumFields() - numberOfExtraFields();
            }
        };
    }

    /**
     * Recomputed from the settings on each call. Example: counts not given and repeatable gives 1
     * + 2 = 3.
     */
    private int numberOfExtraFields() {
        int numExtraFields = 0;
        if (!getSettings().hasRecordCount()) {
            ++numExtraFields;
        }
        if (getSettings().isRepeatable()) {
            numExtraFields += 2;
        }
        return numExtraFields;
    }
}
