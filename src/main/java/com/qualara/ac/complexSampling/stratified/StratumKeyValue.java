/*
 * Wraps a list of stratum field values as a key, used to detect stratum changes and to look up
 * stratum settings. Ordering compares list length first, then the values position by position.
 * equals is defined as compareTo returning zero.
 */
package com.qualara.ac.complexSampling.stratified;

import com.qualara.datarecord.DataVal;

import java.util.List;

public class StratumKeyValue implements Comparable<StratumKeyValue> {

    private final List<DataVal> keyValue;

    public StratumKeyValue(List<DataVal> keyValue) {
        // Keeps the caller's list itself, so later changes to that list also change this key.
        this.keyValue = keyValue;
    }

    public DataVal get(int position) {
        return keyValue.get(position);
    }

    public int size() {
        return keyValue.size();
    }

    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof StratumKeyValue)) {
            return false;
        } else {
            return this.compareTo((StratumKeyValue)rhs) == 0;
        }
    }

    @Override
    public int compareTo(StratumKeyValue rhs) {
        // Length decides before any contents, so a 1-value key sorts before every 2-value key.
        if (keyValue.size() < rhs.keyValue.size()) {
            return -1;
        }
        if (keyValue.size() > rhs.keyValue.size()) {
            return 1;
        }
        for (int idx = 0; idx < keyValue.size(); ++idx) {
            // compareTo is only consulted for values that equals reports as different. If it still
            // returns zero, the scan moves on to the next position.
            if (!keyValue.get(idx).equals(rhs.keyValue.get(idx))) {
                int compareToValue = keyValue.get(idx).compareTo(rhs.keyValue.get(idx));
                if (compareToValue != 0) {
                    return compareToValue;
                }
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashes the list itself.
        return keyValue.hashCode();
    }

    @Override
    public String toString() {
        // Values are concatenated with no separator, and null values are shown as <null>.
        String s = "[";
        for (DataVal v : keyValue) {
            if (v.isNull()) {
                s += "<null>";
            } else {
                s += v.toString();
            }
        }
        s += "]";
        return s;
    }
}
