/*
 * Pulls cases from a RecordIterator, encodes each one with SRFEncoding, and returns only the cases
 * fit for model building as double arrays. A case is skipped if its frequency weight is not a
 * positive whole number, if its target is missing, or if it has a regression weight that is
 * missing or not positive. hasNext() and next() share the hasNext flag and the record field:
 * hasNext() looks ahead and caches an accepted record, and next() hands it over. Counters track
 * cases pulled, cases returned, cases with bad weights and frequency totals.
 */
package com.qualara.ac.srf.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.srf.encoding.SRFEncoding;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.MissingValue;

import java.util.Map;

/**
 * 
 * Wrap original RecordIterator input case record to encoded record
 * 
 */
public class SRFRecordIterator {

    private RecordIterator iter;
    /**
     * Holds the last encoded case; accept() setting hasNext means this is the record next() will
     * return.
     */
    private double[] record;
    
    private SRFEncoding encoder;
    
    private boolean hasNext = false;

    private int targetIndex = -1;
    private int freqIndex = -1;
    private int regIndex = -1;

    /**
     * Sum of frequency weights over cases whose frequency weight is valid, including cases later
     * dropped for a missing target or a bad regression weight.
     */
    private long totalFreq = 0;
    private long validFreq = 0;
    
    private long caseCount = 0;
    private long badWeight = 0;
    private long validCaseCount = 0;            // target and weight field are not missing valid
    
    @SuppressWarnings("rawtypes")
	public SRFRecordIterator(VarList varList, SRFSettings setting, RecordIterator iter, DataInformation info) {
    	
        freqIndex = setting.getFrequencyWeightFieldIndex();
        regIndex = setting.getRegressionWeightFieldsIndex();
        targetIndex = setting.getTargetFieldIndex();
        this.iter = iter;
        
        record = new double[varList.size()];
        encoder = new SRFEncoding(info, varList, setting);
    }

    public boolean hasNext() {
        if (!hasNext) {
            // Skips rejected cases until one is accepted or the source runs out. At the end,
            // getNextRecord returns null and accept clears the flag.
            while(!accept(getNextRecord()) && iter.hasNext()){
                // go to next case
            }
        }
        return hasNext;
    }

	private double[] getNextRecord() {
        if (iter.hasNext()) {
        	caseCount += 1;
            // caseCount counts every case pulled, accepted or not.
            record = encoder.EncodRecord(iter.next());
            return record;
        } else {
            return null;
        }
    }

    public double[] next() {
        if (!hasNext) {
            // Without a prior hasNext(), next() does its own look-ahead and returns null at the
            // end instead of throwing.
            while(!accept(getNextRecord()) && iter.hasNext()){
            	// go to next case
            }
            if (hasNext) {
                hasNext = false;
                validCaseCount++;
                return record;
            } else {
                return null;
            }
            
        } else {
            // Hands over the record cached by hasNext() and clears the flag, so the next call
            // looks ahead again.
            validCaseCount++;
            hasNext = false;
            return record;
        }
    }
    
    private boolean accept(double[] record) {
        if (record != null) {
            double freqVal = 1.0;
            // With no frequency field, each case counts as weight 1.
            if (freqIndex >= 0) {
                freqVal = record[freqIndex];
            }
            
            if (!validWeight(freqVal, true)) {
                badWeight++;
                return false;
            }
            // A double weight is added to a long; weights reaching here are whole numbers, so no
            // fraction is lost.
            totalFreq += freqVal;
            
            // target can not be missing
            if (MissingValue.isMissing(record[targetIndex])) {
                // A missing target drops the case without counting it as a bad weight.
                return false;
            }
            
            // regression weight not exist or valid
            if (regIndex < 0 || validWeight(record[regIndex], false)) {
                validFreq += freqVal;
                hasNext = true; 
                return true;
            }  else {                                // regression field is missing or non-positive, ignore case, count bad weight
                badWeight++;
                return false;
            }
            
        } else {
            hasNext = false;
            return false;
        }
    }
    
    private boolean validWeight(double value, boolean freq) {
        // Missing, zero and negative values fail. Frequency weights must also be whole: 3.0 passes
        // and 2.5 fails. Regression weights may have fractions.
        if (value > 0 && !MissingValue.isMissing(value)) {
            if (freq) {
                return (Double.compare(value, Math.floor(value)) == 0);
            } else {
                return true;
            }
        }
        return false;
    }

    public long getTotalFreq() {
        return totalFreq;
    }

    public long getValidFreq() {
        return validFreq;
    }

    /**
     * 
     * @return Map <model Inputs index, encoder>
     */
    public Map<Integer, Encoder> getInputEncoders() {
    	return encoder.getInputsEncoder();
    }

    public long getCaseCount() {
        return caseCount;
    }

    public long getValidCaseCount() {
        return validCaseCount;
    }

    public long getBadWeight() {
        return badWeight;
    }
}
