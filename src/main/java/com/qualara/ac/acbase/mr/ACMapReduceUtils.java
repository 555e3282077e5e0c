package com.qualara.ac.acbase.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * A util class is to provide common functions for map-reduce framework.
 */
public class ACMapReduceUtils {

    /**
     * Converts an SerDe class object into shared data for MR framework
     * @param name the name of shared data
     * @param data the object wants to share
     * @return the shared data to store in MR framework 
     */
    public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(outStream);
        try {
            // A null data object yields an empty stream instead of failing, so the name is still
            // registered.
            if(data != null) {
                data.writeObject(dataOutput);    
            }
        } catch (IOException e) {
            // The IOException cause is dropped; only the message key is kept.
            throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
        // Bytes are copied out once the write is done, so the stream holds the full serialized
        // form.
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());        
        return new Tuple2<String, InputStream>(name, inStream);
    }
    
    /**
     * Make a result map from name to data object
     * @param name the name of the result to retrieve
     * @param serResult the data object
     * @return
     */
    public static Map<String, ACSerializable> createResults(String name, ACSerializable serResult) {
        Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
        result.put(name, serResult);
        return result;
    }
    
    /**
     * Returns null when prop is null, the name is absent, or the value is neither a Number nor a
     * String. Number values are truncated by intValue; a non-numeric String throws
     * NumberFormatException.
     */
    public static Integer getIntProperty(String name, Properties prop) {
        Integer result = null;
        if (prop != null) {
            Object value = prop.get(name);
            if (value != null) {
                if (value instanceof Number) {
                    result = ((Number) value).intValue();
                }
                else if (value instanceof String) {
                    result = Integer.parseInt((String)value);
                }
            }
        }
        return result;        
    }
}
