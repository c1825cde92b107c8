package jeus.util;

import java.util.Locale;

public class StringUtil {
    private StringUtil() {
    }

    /**
     * Upper case in the English locale, so the result does not depend on the default locale;
     * null stays null.
     */
    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }
}
