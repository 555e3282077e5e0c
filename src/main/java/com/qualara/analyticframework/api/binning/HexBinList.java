package com.qualara.analyticframework.api.binning;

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

/**
 * List of two-dimensional hex bins
 */
public class HexBinList implements Iterable<HexBin>
{
    /** The sorted hex bins */
    private List<HexBin> innerList;
    
    /**
     * Create an array of hex bins
     * 
     * 
     */
    public HexBinList()
    { 
      // Starts empty; every path that adds bins restores the x id, then y id sort order.
      innerList = new ArrayList<HexBin>();
    }
    
    /**
     * Create an array of hex bins
     * @param hexBins the initial set
     * 
     */
    public HexBinList(Collection<HexBin> hexBins)
    {
      this();
      // The element references are copied into this list, so later changes to the hexBins
      // collection do not reach it; a null collection throws.
      innerList.addAll(hexBins);
      Collections.sort(innerList);
    }
    
    /**
     * Add a bin
     * 
     * @param bin the hex bin
     */
    public void add(HexBin bin)
    {
      innerList.add(bin);
      // The whole list is re-sorted on each add so that get(index) stays in x, y order; adding
      // many bins one at a time sorts each time.
      Collections.sort(innerList);
    }

    /**
     * Get a hex bin by index offset
     *
     * @param index the position locator
     * 
     * @return the hex bin
     */
    public HexBin get(int index)
    {
       return (innerList.get(index));
    }

    /**
     * Remove an item from the list
     *
     * @param i index
     * @return the item being removed
     */
    public HexBin remove(int i)
    {
       // Removal keeps the remaining bins in order.
       return (innerList.remove(i));
    }

    @Override
    public Iterator<HexBin> iterator()
    {
       return innerList.iterator();
    }
    
    /**
     * Convert object to a json document
     * 
     * @param compact Use minimal whitespace if true
     * 
     * @return A json document string
     */
    public String toJsonString(boolean compact)
    {
      JsonWriter writer = new JsonWriter(compact);
      writer.openArray();
      
      for(HexBin bin : this)
      {
        // Each bin is serialized as its own document and passed as an Object, as in HexBinConfig.
        writer.value((Object) bin.toJsonString(compact));
      }
      
      writer.closeArray();
      
      return writer.toString();
    }
    
    /**
     * Create a hex bin list from a json document string
     * 
     * @param jsonString A JSON document string
     * 
     * 
     * @return A new hex bin list
     * @throws IOException An error reading the json document
     */
    public static HexBinList createHexBinningSpec(String jsonString) throws IOException
    {
      JsonDeflater deflater = new JsonDeflater();

      // The document must hold a JSON array at the top level.
      return createHexBinList(deflater.deflateArray(new StringReader(jsonString)));
    }

    /**
     * Create a hex bin list from a JSON array
     * 
     * @param jArray the JSON array containing the hex bin objects
     * 
     * @return the hex bin list
     */
    public static HexBinList createHexBinList(JArray jArray)
    {
      HexBinList binList = new HexBinList();
      for (int i = 0; i < jArray.getSize(); i++)
      {
        JObject jObject = jArray.getObject(i);

        HexBin bin = HexBin.createHexBin(jObject);

        // Bins are added directly rather than through add, so the list is sorted once after the
        // loop instead of once per bin.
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
       // Because the list is always sorted, two lists holding the same bins are equal whatever
       // order the bins arrived in; duplicates are kept and count.
       result = prime * result + ((innerList == null) ? 0 : innerList.hashCode());
       return result;
    }

    @Override
    public boolean equals(Object obj)
    {
       if (this == obj) //NOSONAR - default implementation
         return true;
       if (obj == null)
         return false;
       if (getClass() != obj.getClass())
         return false;
       HexBinList other = (HexBinList) obj;
       if (innerList == null)
       {
          if (other.innerList != null)
            return false;
       }
       else if (!innerList.equals(other.innerList))
         return false;
       return true;
    }

    /**
     * Return the number of bins
     *
     * @return the size
     */
    public Object size()
    {
      // Returns the int size boxed and typed as Object.
      return innerList.size();
    }
}
