package com.qualara.ac.tcm.summary.base;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tcm.summary.output.SelectRes;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * SummaryUtils Utility to do some operation for summary component
 */
public class SummaryUtils {
    /**
     * Get number of top models according to top setting
     *
     * @param setting
     *            -Setting information from UI
     * @param allTargetsNum
     *            -Number of all models
     *
     * @return Number of top models
     */
    public static int getNumberOfTopN(SummarySetting setting, int allTargetsNum) {
        // Both branches truncate toward zero, so a top value of 2.9 with type "N" gives 2, and 15
        // percent of 7 targets gives floor(1.05) = 1.
        int topN = 0;
        if (setting.getTopType().equals("N")) {
            topN = (int) setting.getTopValue();
        } else {
            // Percentage form: allTargetsNum times the top value over 100, floored; e.g. 25
            // percent of 10 targets gives floor(2.5) = 2. A value of 0 gives 0 top models.
            topN = (int) Math.floor(allTargetsNum * setting.getTopValue() / 100);
        }
        // The count is capped at the number of targets, so a setting of N = 50 with 12 targets
        // returns 12. There is no lower clamp, so a negative top value gives a negative result.
        if(topN > allTargetsNum)
            topN = allTargetsNum;
        return topN;
    }

    /**
     * Get number of top models according to top setting
     *
     * @param setting
     *            -Setting information from UI
     * @param allTargetsNum
     *            -Number of all models
     * @param mapEntryListSize
     *            -Size of the map which need to sort
     * @return Number of top models
     */
    public static int getNumberOfTopN(SummarySetting setting, int allTargetsNum, int mapEntryListSize) {
        int topN = getNumberOfTopN(setting, allTargetsNum);
        // This second cap keeps the result within the entry list, so it can be used directly as a
        // loop bound over the list without indexing past its end.
        if (topN > mapEntryListSize) {
            topN = mapEntryListSize;
        }
        return topN;
    }


    /**
     * Sort map by value
     *
     * @param orgMap
     *            -Original map
     * @param isByAsc
     *            -True is sort by asc order and false is dec
     * @return Sorted map
     */
    public static Map<String, Double> sortMapByValue(Map<String, Double> orgMap, boolean isByAsc) {
        Map<String, Double> sortedMap = new LinkedHashMap<String, Double>();
        // A null or empty input map gives null, not an empty map, so callers must check for null
        // before iterating.
        if ((orgMap != null) && !orgMap.isEmpty()) {
            List<Entry<String, Double>> entryList = new ArrayList<Map.Entry<String,Double>>(orgMap.entrySet());

            if (isByAsc) {
                // Collections.sort is stable, so entries with equal values keep the iteration
                // order of the original map.
                Collections.sort(entryList, new MapValueComparator());
            } else {
                Collections.sort(entryList, new MapValueComparatorByDec());
            }
            Iterator<Entry<String, Double>> iter = entryList.iterator();
            Entry<String, Double> tmpEntry = null;
            while (iter.hasNext()) {
                tmpEntry = iter.next();
                // A LinkedHashMap keeps insertion order, so the returned map iterates in sorted
                // value order.
                sortedMap.put(tmpEntry.getKey(), tmpEntry.getValue());
            }
        } else {
            sortedMap = null;
        }
        return sortedMap;
    }

    /**
     * Comparator for map value, Compare by Asc order
     */
    public static class MapValueComparator implements Comparator<Map.Entry<String, Double>> {
        @Override
        public int compare(Entry<String, Double> object1,
                           Entry<String, Double> object2) {
            // Double.compareTo treats NaN as larger than every other value, so NaN values sort
            // last here; a null value throws NullPointerException.
            return object1.getValue().compareTo(object2.getValue());
        }
    }

    /**
     * Comparator for map value, Compare by Dec order
     */
    public static class MapValueComparatorByDec implements Comparator<Map.Entry<String, Double>> {
        @Override
        public int compare(Entry<String, Double> object1,
                           Entry<String, Double> object2) {
            // The arguments are swapped to get descending order; NaN values therefore sort first.
            return object2.getValue().compareTo(object1.getValue());
        }
    }


    /**
     * Get Top N models information
     *
     * @param setting -Setting information from UI
     * @param seletedResIter -Selected sub model information
     * @param allTargetsSize -All models number
     * @param modelNameList -Send back top selected model's name
     * @param valueList -Send back selected top model's fit stat information
     */
    public static void getTopNModelsInfo(SummarySetting setting, RecordIterator seletedResIter, int allTargetsSize, List<String> modelNameList, List<Double> valueList) {
        // The buffers are sized by the count derived from the setting, not by the records read.
        // Each record's arrays are expected to be ranked best-first by the same rule as isTop,
        // because the loop below does a two-way merge.
        int topN = getNumberOfTopN(setting, allTargetsSize);

        String[] topNFieldID = null;
        String[] tmpTopNFieldID = null;
        double[] topNValues = null;
        double[] tmpTopNValues = null;

        String[] fieldIDArray = null;
        double[] valueArray = null;

        int idx1 = 0;
        int idx2 = 0;
        int size = 0;
        int i = 0;
        //This variable store the total number which already have been sorted
        int sortedNum = 0;

        while (seletedResIter.hasNext()) {
            SelectRes selectRes = ACSerializationUtils.readObject(SelectRes.class, seletedResIter.next());
            size = selectRes.getSelectedNum();
            fieldIDArray = selectRes.getFieldIDArray();
            valueArray = selectRes.getValueArray();

            if(topNFieldID == null) {
                // The first record fills the buffers directly with no merge. If its selected count
                // is larger than topN, the copy runs past the end of the array.
                topNFieldID = new String[topN];
                tmpTopNFieldID = new String[topN];
                topNValues = new double[topN];
                tmpTopNValues = new double[topN];

                for(i = 0; i< size; i++) {
                    topNFieldID[i] = fieldIDArray[i];
                    topNValues[i] = valueArray[i];
                }
                // sortedNum records how many leading slots of topNFieldID hold real entries.
                sortedNum = sortedNum + size;
            } else {
                // This branch is taken when the buffer is already full. It merges the current best
                // list with the new record and keeps the best topN.
                if(sortedNum >= topN) {
                    idx1=0;
                    idx2=0;
                    for(i=0; i < topN; i++) {
                        // The merge stops as soon as either side is used up; the remaining slots
                        // are filled from the existing list below.
                        if((idx1 >= topN) || (idx2 >= size))
                            break;

                        if(isTop(setting, topNValues[idx1], valueArray[idx2])) {
                            tmpTopNFieldID[i] = topNFieldID[idx1];
                            tmpTopNValues[i] = topNValues[idx1];
                            idx1++;
                        } else {
                            tmpTopNFieldID[i] = fieldIDArray[idx2];
                            tmpTopNValues[i] = valueArray[idx2];
                            idx2++;
                        }
                    }
                    
                    // Slots left after the merge come only from the existing list; the rest of the
                    // new record cannot beat them. Filling from the existing list assumes it still
                    // has at least topN minus i entries.
                    for(;i < topN; i++) {
                        tmpTopNFieldID[i] = topNFieldID[idx1];
                        tmpTopNValues[i] = topNValues[idx1];
                        idx1++;
                    }
                    
                    // Results are built in tmp arrays first, so the merge never overwrites entries
                    // of topNFieldID that it has not read yet.
                    for(i=0; i< topN; i++) {
                        topNFieldID[i] = tmpTopNFieldID[i];
                        topNValues[i] = tmpTopNValues[i];
                    }
                    
                } else {                    
                    // Buffer partly filled: only the first sortedNum slots are valid, so the merge
                    // is bounded by sortedNum instead of topN.
                    idx1=0;
                    idx2=0;
                    i=0;

                    for(i=0; i < topN; i++) {
                        if((idx1 >= sortedNum) || (idx2 >= size))
                            break;

                        if(isTop(setting, topNValues[idx1], valueArray[idx2])) {
                            tmpTopNFieldID[i] = topNFieldID[idx1];
                            tmpTopNValues[i] = topNValues[idx1];
                            idx1++;
                        } else {
                            tmpTopNFieldID[i] = fieldIDArray[idx2];
                            tmpTopNValues[i] = valueArray[idx2];
                            idx2++;
                        }
                    }
                    
                    // Only one side can have entries left after the merge loop, so at most one
                    // tail copy runs, limited by the free slots up to topN.
                    if(idx1 < sortedNum) {
                        for(; (i < topN) && (idx1 < sortedNum); idx1++, i++) {
                            tmpTopNFieldID[i] = topNFieldID[idx1];
                            tmpTopNValues[i] = topNValues[idx1];
                        }
                    } else if(idx2 < size){
                        for(; (i < topN) && (idx2 < size ); idx2++, i++) {
                            tmpTopNFieldID[i] = fieldIDArray[idx2];
                            tmpTopNValues[i] = valueArray[idx2];
                        }
                    }

                    // The merged length becomes the new filled count, e.g. 3 existing plus 2 new
                    // entries with topN 10 gives sortedNum 5.
                    sortedNum = i;
                    for(i=0; i < sortedNum; i++) {
                        topNFieldID[i] = tmpTopNFieldID[i];
                        topNValues[i] = tmpTopNValues[i];
                    }
                }
            }
        }

        // All topN slots are reported, including ones never filled if fewer models than topN
        // arrived; those slots add null names and 0.0 values. If no record arrived at all,
        // topNFieldID is still null and this throws when topN is above 0.
        for(i=0; i < topN; i++) {
            modelNameList.add(topNFieldID[i]);
            valueList.add(topNValues[i]);
        }
    }

    /**
     * Compare two value is or not top setting
     *
     * @param setting -Setting information from UI
     * @param value1 -Value 1
     * @param value2 -Value 2
     * @return True is the value1 is top value then value2, false is not
     */
    private static boolean isTop(SummarySetting setting, double value1, double value2) {
        boolean isTop = false;
        // For "RSQUARE", a larger value ranks higher; for every other fit statistic, a smaller
        // value ranks higher.
        if(setting.getFitStatType().equals("RSQUARE")) {
            // On a tie, value1 wins for RSQUARE, so existing entries stay ahead of new ones. For
            // other statistics a tie takes the new value.
            isTop = ((value1 - value2) >= 0);
        } else {
            isTop = ((value1 - value2) < 0);
        }

        return isTop;
    }

    /**
     * Create container channel
     *
     * @param channelName -Channel name
     * @param containerList -Container list
     * @return Container channel
     */
    public static ContainerChannel createContainerChanngel(final String channelName, final List<ReadableContainer> containerList) {
        return new ContainerChannel() {
            @Override
            public String getName() {
                return channelName;
            }
            @Override
            public ContainerIterator getContainerIterator() {
               return new ContainerIterator() {
                   // Each call to getContainerIterator starts a fresh iterator over the same list,
                   // so the channel can be traversed more than once.
                   final Iterator<ReadableContainer> itr = containerList.iterator();

                   @Override
                   public float getProgress() {
                       // Progress is always reported as complete, because the containers are
                       // already in memory.
                       return 1.0F;
                   }

                   @Override
                   public ReadableContainer next() {
                       return itr.next();
                   }

                   @Override
                   public boolean hasNext() {
                       return itr.hasNext();
                   }

               };
            }
        };
    }
}
