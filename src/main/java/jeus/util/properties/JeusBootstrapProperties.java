package jeus.util.properties;

import jeus.util.StringUtil;

/**
 * Reads settings from system properties. Subclasses read theirs in static initializers, so each
 * value is taken once, when the subclass loads; a number that does not parse fails that loading.
 */
public class JeusBootstrapProperties {

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /**
     * "true" in any case is true, any other set value false; unset gives the default.
     */
    public static boolean getBooleanSystemProperty(String name, boolean defaultValue) {
        String v = System.getProperty(name);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    /**
     * Throws NumberFormatException if the set value is not an int.
     */
    public static int getIntSystemProperty(String name, int defaultValue) {
        String v = System.getProperty(name);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    /**
     * Throws NumberFormatException if the set value is not a long.
     */
    public static long getLongSystemProperty(String name, long defaultValue) {
        String v = System.getProperty(name);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    /**
     * The value of the first property if set, else that of the second, else the default.
     */
    public static String getValueFromTwoSystemProperty(String first, String second, String defaultValue) {
        String v = System.getProperty(first);
        if (v == null)
            v = System.getProperty(second);
        return v == null ? defaultValue : v;
    }

    /**
     * Parses a byte size with optional suffix K, M or G, any case. "8K" gives 8192, "10M" gives
     * 10485760, "512" gives 512. Null gives 0; a non-numeric number part throws
     * NumberFormatException. The product is int, so "2G" exceeds its range.
     */
    protected static int parseSize(String v) {
        if (v == null)
            return 0;
        v = StringUtil.toUpperCase(v);

        int mult;
        int end = v.length() - 1;
        if (v.endsWith("G"))
            mult = 1024 * 1024 * 1024;
        else if (v.endsWith("M"))
            mult = 1024 * 1024;
        else if (v.endsWith("K"))
            mult = 1024;
        else {
            mult = 1;
            end = v.length();
        }

        return mult * Integer.valueOf(v.substring(0, end)).intValue();
    }
}
