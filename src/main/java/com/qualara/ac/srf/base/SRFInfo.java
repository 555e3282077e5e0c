/*
 * Holds run-level results: the statistics, case and frequency counters, one evaluation result per
 * step, model sizes and factor counts. Setters fill the counters and statistics, and the add
 * methods build the two lists, creating each on first use. Only statsInfo and totalFreqCount go
 * into the serialized stream; the other fields keep their defaults after readObject. equals and
 * hashCode cover statsInfo, the five counters, evaluationResult and modeSize, but not
 * factorCounts.
 */
package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.ac.srf.extractstats.StatsInfo;
import com.qualara.ac.srf.modelevaluation.MEResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The model represents info of the SRF 
 * 
 */
public class SRFInfo implements ACSerializable {

    private static final long serialVersionUID = 1L;

    private StatsInfo statsInfo;
    private long totalFreqCount = 0;
    private long totalCount = 0;
    private long droppedCount = 0;
    private long badWeightCount = 0;
    private long droppedFreq = 0;
    
    /**
     * Both lists stay null until their first add, so their getters can return null.
     */
    private List<MEResult> evaluationResult;
    private List<Integer> modeSize;
    
    private FactorCounts factorCounts;

    /**
     * Creates the list on first use, then either appends or swaps the last entry.
     */
    public void addMEResult(MEResult result, boolean replaceLast){
        if(evaluationResult == null){
            evaluationResult = new ArrayList<MEResult>();
        }
        // Replacing needs at least one stored result; on an empty list remove(-1) throws
        // IndexOutOfBoundsException.
        if(replaceLast){
            evaluationResult.remove(evaluationResult.size()-1);
            evaluationResult.add(result);
        }else{
            evaluationResult.add(result);
        }
    }
    
    public void setMEResult(List<MEResult> result) {
    	this.evaluationResult = result;
    }
    
    public List<MEResult> getMEResult(){
        return evaluationResult;
    }
    
    /**
     * Sizes are appended in call order, one per call, with duplicates kept.
     */
    public void addModeSize(int modelSize) {
    	if(modeSize == null){
            modeSize = new ArrayList<Integer>();
        }
        
        modeSize.add(modelSize);
    }
    
    public List<Integer> getModeSize(){
    	return modeSize;
    }

    public long getTotalCount() {
        return totalCount;
    }


    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }


    public long getBadWeightCount() {
        return badWeightCount;
    }


    public void setBadWeightCount(long badWeightCount) {
        this.badWeightCount = badWeightCount;
    }


    public long getDroppedFreq() {
        return droppedFreq;
    }


    public void setDroppedFreq(long droppedFreq) {
        this.droppedFreq = droppedFreq;
    }

    public long getTotalFrequencyCount() {
        return totalFreqCount;
    }

    public void setTotalFrequencyCount(long totalFreqCount) {
        this.totalFreqCount = totalFreqCount;
    }
    

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR-ing its high and low 32 bits. For example, 1L<<32
        // folds to 1, the same as the value 1.
        result = prime * result + (int) (badWeightCount ^ (badWeightCount >>> 32));
        result = prime * result + (int) (totalFreqCount ^ (totalFreqCount >>> 32));
        result = prime * result + (int) (droppedCount ^ (droppedCount >>> 32));
        result = prime * result + (int) (droppedFreq ^ (droppedFreq >>> 32));
        result = prime * result + ((evaluationResult == null) ? 0 : evaluationResult.hashCode());
        result = prime * result + ((modeSize == null) ? 0 : modeSize.hashCode());
        result = prime * result + ((statsInfo == null) ? 0 : statsInfo.hashCode());
        result = prime * result + (int) (totalCount ^ (totalCount >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SRFInfo other = (SRFInfo) obj;
        if (badWeightCount != other.badWeightCount)
            return false;
        if (totalFreqCount != other.totalFreqCount)
            return false;
        if (droppedCount != other.droppedCount)
            return false;
        if (droppedFreq != other.droppedFreq)
            return false;
        if (evaluationResult == null) {
            if (other.evaluationResult != null)
                return false;
        } else if (!evaluationResult.equals(other.evaluationResult))
            return false;
        if (modeSize == null) {
            if (other.modeSize != null)
                return false;
        } else if (!modeSize.equals(other.modeSize))
            return false;
        if (statsInfo == null) {
            if (other.statsInfo != null)
                return false;
        } else if (!statsInfo.equals(other.statsInfo))
            return false;
        if (totalCount != other.totalCount)
            return false;
        return true;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // statsInfo must be set before writing; readObject rebuilds it with a fresh StatsInfo and
        // then reads totalFreqCount in the same order.
        statsInfo.writeObject(dataOutput);
        dataOutput.writeLong(totalFreqCount);
     }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        statsInfo = new StatsInfo();
        statsInfo.readObject(dataInput);
        totalFreqCount = dataInput.readLong();
        return this;
    }
    
    public StatsInfo getDEStatsInfo() {
     	return statsInfo;
     }
     
     public void setDEStatsInfo(StatsInfo statsInfo) {
     	this.statsInfo = statsInfo;
     }

     public long getDroppedCount() {
         return droppedCount;
     }

     public void setDroppedCount(long droppedCount) {
         this.droppedCount = droppedCount;
     }

    public FactorCounts getFactorCounts() {
        return factorCounts;
    }

    public void setFactorCounts(FactorCounts factorCounts) {
        this.factorCounts = factorCounts;
    }
}
