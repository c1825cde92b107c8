/*
 * Tells whether the java.vendor system property names IBM.
 */
package jeus.util;

public class JDKVendor {
    private JDKVendor() {
    }

    public static boolean isIBMJDK() {
        String vendor = System.getProperty("java.vendor");
        return vendor != null && vendor.contains("IBM");
    }
}
