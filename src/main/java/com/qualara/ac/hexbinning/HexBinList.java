/*
 * Keeps hex bins in a list that is sorted by HexBin's natural ordering after construction, after
 * each add and after JSON parsing. It also writes the bins out as a JSON array with one entry per
 * bin's own JSON form. remove takes bins out by index and keeps the remaining order.
 */
package com.qualara.ac.hexbinning;

import com.qualara.analyticframework.api.binning.HexBin;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HexBinList implements Iterable<HexBin> {

    /**
     * Held in sorted order; only the constructors, add and createHexBinList insert, and each of
     * them sorts afterwards.
     */
    private List<HexBin> innerList = new ArrayList<HexBin>();
    
    public HexBinList() {
    }
    /**
     * Initialize a hex bin collection from a collection of hex bins
     * @param hexBins
     */
    public HexBinList(Collection<HexBin> hexBins) {
        innerList.addAll(hexBins);
        Collections.sort(innerList);
    }
    
    /**
     * The list is sorted again after every single add, so n calls to add perform n sorts.
     */
    public void add(HexBin bin) {
        innerList.add(bin);
        Collections.sort(innerList);
    }
    
    public HexBin get(int index) {
        return innerList.get(index);
    }
    
    /**
     * Removing by index leaves the other bins in sorted order; the indexes refer to sorted
     * positions, not insertion order.
     */
    public HexBin remove(int index) {
        return innerList.remove(index);
    }
    
    @Override
    public Iterator<HexBin> iterator() {
        return innerList.iterator();
    }

    public String toJsonString(boolean compact)  {
        JsonWriter writer = new JsonWriter(compact);
        writer.openArray();
        for (HexBin bin : this) {
            writer.value((Object) bin.toJsonString(compact));
        }
        writer.closeArray();
        return writer.toString();
    }
    
    /**
     * Parses the text as a JSON array and builds the list through createHexBinList.
     */
    public static HexBinList createHexBinningSpec(String jsonString) throws IOException {
        JsonDeflater deflater = new JsonDeflater();
        return createHexBinList(deflater.deflateArray(new StringReader(jsonString))); 
    }
    
    /**
     * Each array element must be an object that HexBin can parse; bins go straight into innerList
     * and are sorted once at the end instead of once per bin.
     */
    public static HexBinList createHexBinList(JArray jArray) {
        HexBinList binList = new HexBinList();
        for (int i=0; i<jArray.getSize(); i++) {
            JObject jObject = jArray.getObject(i);
            HexBin bin = HexBin.createHexBin(jObject);
            binList.innerList.add(bin);
        }
        Collections.sort(binList.innerList);
        return binList;
    }
    @Override
    public String toString() {
        return "HexBinList [innerList=" + innerList + "]";
    }
    @Override
    public int hashCode() {
        // Uses multiplier 31 with a null list counted as 0, matching the innerList comparison in
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((innerList == null) ? 0 : innerList.hashCode());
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
        HexBinList other = (HexBinList) obj;
        if (innerList == null) {
            if (other.innerList != null)
                return false;
        } else if (!innerList.equals(other.innerList))
            return false;
        return true;
    }
    /**
     * Returns the count boxed as an Integer typed as Object.
     */
    public Object size() {
        return innerList.size();
    }

}
