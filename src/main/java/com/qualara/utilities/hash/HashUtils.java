/*
 * Computes the MD5 digest of a string's bytes, giving null for null input or, after logging, when
 * MD5 is unavailable.
 */
package com.qualara.utilities.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class HashUtils {

    //Static Fields
    private static Logger log = Logger.getLogger(HashUtils.class);
    
    public static byte[] md5Hash(String value) {
        try {
            if (value == null) return null;
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.reset();
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // between JVMs.
            md5Digest.update(value.getBytes());
            // An MD5 digest is always 16 bytes long.
            return md5Digest.digest();
        } catch (NoSuchAlgorithmException e) {
            log.error("Fail to hash MD5", e);
            return null;
        }
    }


}
