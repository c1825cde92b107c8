package jeus.util;

public class OS {
    /**
     * os.name is read once, when the class loads, so later changes to the property are not seen.
     */
    private static final String NAME = StringUtil.toUpperCase(System.getProperty("os.name", ""));

    private OS() {
    }

    public static boolean isWindows() {
        return NAME.startsWith("WINDOWS");
    }

    /**
     * Linux, the BSDs, macOS, Solaris, AIX, HP-UX and other Unix-like systems.
     */
    public static boolean isUNIX() {
        // Matching is by substring, so "HP-UX", for example, passes through "UX".
        return NAME.contains("LINUX") || NAME.contains("UX") || NAME.contains("UNIX") || NAME.contains("BSD")
                || NAME.contains("MAC") || NAME.contains("SUNOS") || NAME.contains("SOLARIS") || NAME.contains("AIX");
    }
}
