/*
 * Keeps a list of hex bins re-sorted into their natural order after the constructor, each add, and
 * JSON parsing, so the order in which bins were supplied does not matter. Equality and hash
 * delegate to the inner list, so two lists holding the same bins compare equal however they were
 * filled. toJsonString writes a JSON array of each bin's own JSON, and createHexBinList reads such
 * an array back.
 */
package com.ibm.spss.binning;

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

public class HexBinList implements Iterable<HexBin>
{
	private List<HexBin> innerList;
	
	public HexBinList() {
		innerList = new ArrayList<HexBin>();
	}
	
	public HexBinList(Collection<HexBin> hexBins) {
		this();
		innerList.addAll(hexBins);
		// Sorting after the bulk add means the caller's collection order is irrelevant.
		Collections.sort(innerList);
	}
	
	public void add(HexBin bin) {
		innerList.add(bin);
		// Each add sorts the whole list again, so n single adds cost n sorts. Bulk input should
		// use the collection constructor instead.
		Collections.sort(innerList);
	}
	
	public HexBin get(int index) {
		return innerList.get(index);
	}

	public HexBin remove(int index)
	{
		// Removing an element leaves the remaining bins still in sorted order.
		return innerList.remove(index);
	}

	@Override
	public Iterator<HexBin> iterator()
	{		
		// Returns the inner list's own iterator, so its remove acts directly on this list.
		return innerList.iterator();
	}
	
	public String toJsonString(boolean compact)
    {
        JsonWriter writer = new JsonWriter(compact);
        writer.openArray();
        for(HexBin bin : this) {
            writer.value((Object) bin.toJsonString(compact));
        }
        writer.closeArray();

        return writer.toString();
    }
    
	/**
	 * Creates a HexBinList from a JSON string
	 * @param jsonString the json representation of a HexBinList
	 * @return a HexBinList instance
	 * @throws IOException
	 */
    public static HexBinList createHexBinningSpec(String jsonString) throws IOException
    {
        // Parses the text as a JSON array and delegates, so both entry points produce the same
        // sorted list.
        JsonDeflater deflater = new JsonDeflater();
        return createHexBinList(deflater.deflateArray(new StringReader(jsonString)));
    }

    /**
     * Creates a HexBinList from a JArray
     * @param jArray The JArray containing the JSON representations of the HexBins
     * @return a HexBinList instance
     */
    public static HexBinList createHexBinList(JArray jArray)
    {
    	HexBinList binList = new HexBinList();
        for (int i = 0; i < jArray.getSize(); i++) {
            JObject jObject = jArray.getObject(i);

            HexBin bin = HexBin.createHexBin(jObject);
            // Appends straight to the inner list to skip add's per-element sort; the single sort
            // below orders everything once.
            binList.innerList.add(bin);
        }
        
        Collections.sort(binList.innerList);
        return binList;
    }

	@Override
	public String toString()
	{
		return "HexBinList [innerList=" + innerList + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((innerList == null) ? 0 : innerList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		HexBinList other = (HexBinList) obj;
		if (innerList == null)
		{
			if (other.innerList != null)
			{
				return false;
			}
		}
		else if (!innerList.equals(other.innerList))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the count boxed as an Integer, typed as Object.
	 */
	public Object size()
	{
		return innerList.size();
	}
}
