/*
 * Pulls cases from a RecordIterator and returns encoded double arrays for statistics, encoding
 * each case with EncodRecordnoCon instead of EncodRecord. Otherwise it accepts and counts cases
 * exactly as SRFRecordIterator does. Cases with a non-whole or non-positive frequency weight, a
 * missing target, or an invalid regression weight are skipped. hasNext() caches one accepted
 * record in the record field and sets the flag, and next() returns that record and clears the
 * flag.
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
 * Wrap original RecordIterator input case record to encoded record, for statistics
 * 
 */
public class SRFRecordIteratorForStatics {

    
    private RecordIterator iter;
    private double[] record;
    
    private SRFEncoding encoder;
    
    private boolean hasNext = false;

    private int targetIndex = -1;
    private int freqIndex = -1;
    private int regIndex = -1;

    /**
     * Adds up valid frequency weights before the target and regression checks, so it can be larger
     * than validFreq.
     */
    private long totalFreq = 0;
    private long validFreq = 0;
    
    private long caseCount = 0;
    private long badWeight = 0;
    private long validCaseCount = 0;            // target and weight field are not missing valid
    
    @SuppressWarnings("rawtypes")
	public SRFRecordIteratorForStatics(VarList varList, SRFSettings setting, RecordIterator iter, DataInformation info) {
    	
        freqIndex = setting.getFrequencyWeightFieldIndex();
        regIndex = setting.getRegressionWeightFieldsIndex();
        targetIndex = setting.getTargetFieldIndex();
        this.iter = iter;
        
        record = new double[varList.size()];
        encoder = new SRFEncoding(info, varList, setting);
    }

    public boolean hasNext() {
        if (!hasNext) {
            // Loops until a case is accepted or the source is exhausted. Rejected cases leave the
            // flag false, so the loop keeps pulling.
            while(!accept(getNextRecord()) && iter.hasNext()){
                // go to next case
            }
        }
        return hasNext;
    }

	private double[] getNextRecord() {
        if (iter.hasNext()) {
        	caseCount += 1;
            // The encoded array replaces record, so the array allocated in the constructor is only
            // a placeholder until the first pull.
            record = encoder.EncodRecordnoCon(iter.next());
            return record;
        } else {
            return null;
        }
    }

    public double[] next() {
        if (!hasNext) {
            // Look-ahead done inside next(); null is returned once no accepted case remains.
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
            // validCaseCount counts only records actually handed to the caller.
            validCaseCount++;
            hasNext = false;
            return record;
        }
    }
    
    private boolean accept(double[] record) {
        if (record != null) {
            double freqVal = 1.0;
            if (freqIndex >= 0) {
                freqVal = record[freqIndex];
            }
            
            if (!validWeight(freqVal, true)) {
                badWeight++;
                return false;
            }
            totalFreq += freqVal;
            
            // target can not be missing
            if (MissingValue.isMissing(record[targetIndex])) {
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
        // Whole-number check for frequency weights: Double.compare of the value and its floor is
        // zero only for whole values, such as 4.0.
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
