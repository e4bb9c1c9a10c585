package com.ralvazo.m7.common;

import android.util.Base64;

/**
 * Decodes the password kept Base64-encoded in the old plain config file.
 */
public class CyptoUtils {
    public static String decode(String s) {
        try {
            return new String(Base64.decode(s, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
