package com.qualara.analyticframework.api.binning;

import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

/**
 * This class represents a single hex bin.
 * <br />
 * Hex bins are laid out across a set of x-axis and y-axis integers.
 */
public class HexBin implements Comparable<HexBin>
{

    /** The horizontal center of the bin */
    private double xCenter;

    /** The vertical center of the bin */
    private double yCenter;
    
    /** The bin key containing coordinate position information */
    private HexBinKey key;
    
    /** The x-center field */
    private static final String CENTER_X = "xCenter";

   
    /** The x id field */ 
    private static final String ID_X = "xID";
    
    /** The y-center field */
    private static final String CENTER_Y = "yCenter";

   
    /** The y id field */ 
    private static final String ID_Y = "yID";

    /**
     * Create a hex bin
     * 
     * @param xId The x id
     * @param yId The y id
     * @param xCenter The x center
     * @param yCenter The y center
     * 
     */
    public HexBin(int xId, int yId, double xCenter, double yCenter)
    { 
      // Both ids are wrapped in a HexBinKey, which alone decides equality, hashing and order.
      this(new HexBinKey(xId, yId), xCenter, yCenter);
    }
    
    /**
     * Create a hex bin
     * 
     * @param key The bin position key
     * @param xCenter The x center
     * @param yCenter The y center
     * 
     */
    public HexBin(HexBinKey key, double xCenter, double yCenter)
    {
      // The key is stored as given; getXId, getYId and compareTo dereference it, so only equals,
      // hashCode and toString tolerate a null key.
      this.key = key;
      this.xCenter = xCenter;
      this.yCenter = yCenter;
      
    }

    /**
     * Get the X-id
     *
     * @return the x id
     */
    public int getXId()
    {
       return key.getXId();
    }

    /**
     * Get the Y id
     *
     * @return the y id
     */
    public int getYId()
    {
       return key.getYId();
    }
   
    /**
     * Returns the x center field value
     *
     * @return the x center
     */
    public double getXCenter()
    {
       return xCenter;
    }

    /**
     * Get the y center field value
     *
     * @return the y center.
     */
    public double getYCenter()
    {
       return yCenter;
    }
    
    
    
    /**
     * Only the key is hashed, matching equals: bins with the same ids but different centers hash
     * alike.
     */
    @Override
    public int hashCode()
    {
       final int prime = 31;
       int result = 1;
       result = prime * result + ((key == null) ? 0 : key.hashCode());
       return result;
    }

    /**
     * Equality ignores the centers, so two bins at one grid position are equal whatever their
     * centers.
     */
    @Override
    public boolean equals(Object obj)
    {
       if (this == obj) //NOSONAR - default implementation
          return true;
       if (obj == null)
          return false;
       if (getClass() != obj.getClass())
          return false;
       HexBin other = (HexBin) obj;
       if (key == null)
       {
          if (other.key != null)
             return false;
       }
       else if (!key.equals(other.key))
          return false;
       return true;
    }

 
    @Override
    public String toString()
    {
       return "HexBin [key=" + key + ", xCenter=" + xCenter + ", yCenter=" + yCenter + "]";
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
      
      writer.openObject();
      // Field names must match those read back in createHexBin; ids are written as ints and
      // centers as doubles, so a round trip gives an equal bin.
      writer.field(ID_X, getXId());
      writer.field(ID_Y, getYId());
      writer.field(CENTER_X, getXCenter());
      writer.field(CENTER_Y, getYCenter());
      writer.closeObject();
      
      return writer.toString();
    }

    /**
     * Create a hex bin from a json document string
     * 
     * @param jsonString A JSON document string
     * 
     * 
     * @return A new hex bin
     * @throws IOException An error reading the json document
     */
    public static HexBin createHexBin(String jsonString) throws IOException
    {
      JsonDeflater deflater = new JsonDeflater();
      
      // The document must hold a single JSON object, not an array.
      return createHexBin(deflater.deflateObject(new StringReader(jsonString)));
    }

    /**
     * Create a hex bin from a JSON object
     * 
     * @param jObject the JSON object containing the needed objects
     * 
     * @return the hex bin
     */
    public static HexBin createHexBin(JObject jObject)
    {
      return new HexBin(jObject.getInt(ID_X), jObject.getInt(ID_Y), jObject.getDouble(CENTER_X), jObject.getDouble(CENTER_Y));
    }

    /**
     * Orders by x id, then by y id; zero exactly when the keys are equal, so sorting agrees with
     * equals.
     */
    @Override
    public int compareTo(HexBin otherHexBin)
    {
      int retVal = 0;
      
      if(getXId() < otherHexBin.getXId())
      {
        retVal = -1;
      }
      else if(getXId() > otherHexBin.getXId())
      {
        retVal = 1;
      }
      else
      {
        // Only the sign is meaningful here, since the y difference is returned as is rather than
        // clamped to -1 or 1.
        retVal = getYId() - otherHexBin.getYId();
      }
      
      return retVal;
    }
    
    /**
     * The containing class for hex bin position information
     */
    static public class HexBinKey
    {

        /** The position on the x-axis */
        private int xId;
        
        /** The position on the y-axis */
        private int yId;
        
        /**
         * Create a hex bin key
         * 
         * @param xId The position on the x-axis
         * @param yId The position on the y-axis
         */
        public HexBinKey(int xId, int yId)
        {
          this.xId = xId;
          this.yId = yId;
        }

        /**
         * Get the position on the x-axis
         *
         * @return the x id
         */
        public int getXId()
        {
           return xId;
        }

        /**
         * Get the position on the y-axis
         *
         * @return the y id
         */
        public int getYId()
        {
           return yId;
        }
        
        
        @Override
        public int hashCode()
        {
           final int prime = 31;
           int result = 1;
           // For key (2, 3): 31 * (31 * 1 + 2) + 3 = 1026.
           result = prime * result + xId;
           result = prime * result + yId;
           return result;
        }

        @Override
        public boolean equals(Object obj)
        {
           if (this == obj) //NOSONAR - default implementation
              return true;
           if (obj == null)
              return false;
           // Exact class match: an instance of a subclass is never equal to a plain key.
           if (getClass() != obj.getClass())
              return false;
           HexBinKey other = (HexBinKey) obj;
           if (xId != other.xId)
              return false;
           if (yId != other.yId)
              return false;
           return true;
        }

        @Override
        public String toString()
        {
           return "HexBinKey [xId=" + xId + ", yId=" + yId + "]";
        }     
    }
}
