/*
 * Represents one hexagonal bin as an integer grid key (x id, y id) plus the double coordinates of
 * its center, and moves it to and from JSON. The nested HexBinKey holds the two ids and gives them
 * value semantics. HexBin delegates its ids, equality and hash to that key, so the centers never
 * affect identity. Ordering sorts by x id first and y id second, which agrees with equality
 * because both look only at the ids. toJsonString writes the four values under the keys xID, yID,
 * xCenter and yCenter, and createHexBin reads the same keys back.
 */
package com.ibm.spss.binning;

import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

public class HexBin implements Comparable<HexBin>
{
    private static final String CENTER_X = "xCenter";
    private static final String ID_X = "xID";
    private static final String CENTER_Y = "yCenter";
    private static final String ID_Y = "yID";

    /**
     * Sole identity of the bin: equals, hashCode and compareTo all go through it. The id
     * constructor always builds a key, but the key constructor stores whatever it is given, which
     * is why equals and hashCode handle null.
     */
    private HexBinKey key;

    private double xCenter;

    private double yCenter;

    public HexBin(int xId, int yId, double xCenter, double yCenter)
    {
        this(new HexBinKey(xId, yId), xCenter, yCenter);
    }

    public HexBin(HexBinKey key, double x, double y)
    {
        this.key = key;
        this.xCenter = x;
        this.yCenter = y;
    }

    public int getXId()
    {
        return key.getXId();
    }

    public int getYId()
    {
        return key.getYId();
    }

    public double getXCenter()
    {
        return xCenter;
    }

    public double getYCenter()
    {
        return yCenter;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the key is hashed, matching equals, so two bins at (1,2) with different centers
        // share a hash and compare equal.
        result = prime * result + (key == null ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        HexBin other = (HexBin) obj;
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        return true;
    }

    /**
     * Immutable pair of grid ids with field-by-field equality, usable as a map or set key for a
     * bin position.
     */
    public static class HexBinKey
    {
        private int xId;
        private int yId;

        public HexBinKey(int x, int y)
        {
            this.xId = x;
            this.yId = y;
        }

        public int getXId()
        {
            return xId;
        }

        public int getYId()
        {
            return yId;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // For xId 1 and yId 2 the result is 31 * (31 * 1 + 1) + 2 = 994. Swapping the ids
            // gives 31 * (31 * 1 + 2) + 1 = 1024, so mirrored keys hash differently.
            result = prime * result + xId;
            result = prime * result + yId;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            HexBinKey other = (HexBinKey) obj;
            if (xId != other.xId) {
                return false;
            }
            if (yId != other.yId) {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "HexBinKey [xId=" + xId + ", yId=" + yId + "]";
        }
    }

    @Override
    public String toString()
    {
        return "HexBin [key=" + key + ", xCenter=" + xCenter + ", yCenter=" + yCenter + "]";
    }

    public String toJsonString(boolean compact)
    {
        JsonWriter writer = new JsonWriter(compact);
        writer.openObject();
        // Ids are written before centers, under the same constant keys that createHexBin(JObject)
        // reads, so this output parses back into an equal bin.
        writer.field(ID_X, Integer.valueOf(getXId()));
        writer.field(ID_Y, Integer.valueOf(getYId()));
        writer.field(CENTER_X, Double.valueOf(getXCenter()));
        writer.field(CENTER_Y, Double.valueOf(getYCenter()));
        writer.closeObject();
        return writer.toString();
    }

    /**
     * Creates a HexBin from a JSON string
     * @param jsonString the json representation of a HexBin
     * @return a HexBin instance
     * @throws IOException
     */
    public static HexBin createHexBin(String jsonString) throws IOException
    {
        JsonDeflater deflater = new JsonDeflater();
        // Parses the text into a JObject and delegates, so both factory entry points build bins
        // the same way.
        return createHexBin(deflater.deflateObject(new StringReader(jsonString)));
    }

    /**
     * Creates a HexBin from a JObject
     * @param jObject The JObject containing the JSON object representation of a HexBin
     * @return a HexBin instance
     */
    public static HexBin createHexBin(JObject jObject)
    {
        return new HexBin(jObject.getInt(ID_X), jObject.getInt(ID_Y), jObject.getDouble(CENTER_X), jObject.getDouble(CENTER_Y));
    }

    @Override
    public int compareTo(HexBin o)
    {
        // The x id decides first and the y id only breaks ties. For example, (1,9) sorts before
        // (2,0) even though its y id is larger, and (2,5) against (2,3) returns 5 - 3 = 2, placing
        // it after.
        if (this.getXId() < o.getXId()) {
            return -1;
        } else if (this.getXId() > o.getXId()) {
            return 1;
        }

        return this.getYId() - o.getYId();
    }
}
