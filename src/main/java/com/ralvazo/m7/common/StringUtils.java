/*
 * Static checks and parsers that accept null, and most of them trim surrounding whitespace first;
 * the ID and PIN checks do not trim. None of them throws on bad input.
 */
package com.ralvazo.m7.common;

import java.util.regex.Pattern;

/**
 * Null-safe checks and conversions for text that the user types or the settings store.
 */
public class StringUtils {
    /**
     * Local part of word characters, dots, plus signs and hyphens. The domain needs at least one
     * dot, so user@host is rejected.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Exactly 12 or 4 ASCII letters or digits, compared without trimming.
     */
    private static final Pattern CAM_ID = Pattern.compile("^[A-Za-z0-9]{12}$");
    private static final Pattern PIN_CODE = Pattern.compile("^[A-Za-z0-9]{4}$");

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /** Dotted IPv4 address, each of the four parts 0 to 255. */
    public static boolean isIPAddress(String s) {
        if (s == null) {
            return false;
        }
        // Limit -1 keeps empty parts, so "1.2.3.4." splits into five parts and is rejected instead
        // of losing its trailing empty part.
        String[] parts = s.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // Leading zeros pass, so "010" counts as 10.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int def) {
        try {
            // Any failure returns def, including null (from trim) and text outside the int range.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean toBool(String s) {
        return s != null && Boolean.parseBoolean(s.trim());
    }

    public static boolean isCamID(String s) {
        return s != null && CAM_ID.matcher(s).matches();
    }

    public static boolean isPINCode(String s) {
        return s != null && PIN_CODE.matcher(s).matches();
    }
}
