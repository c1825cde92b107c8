/*
 * Reads network, SSL and netstat settings once from system properties into static fields when the
 * class is initialized, each with a default for when the property is unset. Durations go through
 * parseTime and give milliseconds, sizes go through the inherited parseSize, and the rest are read
 * as plain booleans, ints, longs or strings. Because the values are fixed when the class loads,
 * the properties must be set before the class is first used.
 */
package jeus.util.properties;

import jeus.util.JDKVendor;
import jeus.util.OS;
import jeus.util.StringUtil;

public class JeusNetProperties extends JeusBootstrapProperties {
    public static final int DEFAULT_BASEPORT = 9736;

    /* Reserved Listener Name */
    public static final String RESERVED_BASE_LISTENER_NAME = "BASE";
    public static final String RESERVED_LISTENER_NAME_FOR_SSL_WEBADMIN = "SSL_WEBADMIN";

    /**
     * Parses a duration into milliseconds. A case-insensitive suffix H, M or S selects hours,
     * minutes or seconds and is cut off, while a string with no suffix is taken as milliseconds.
     * For example, "10s" becomes "10S" with mult 1000, giving 10000, and "10m" gives 600000, so M
     * means minutes. Null yields 0, and a non-integer number part such as "1.5H" makes
     * Integer.valueOf throw NumberFormatException.
     */
    static long parseTime(String v) {
        if (v == null)
            return 0;
        v = StringUtil.toUpperCase(v);

        int mult;
        int end = v.length() - 1;
        if (v.endsWith("H"))
            mult = 60 * 60 * 1000;
        else if (v.endsWith("M"))
            mult = 60 * 1000;
        else if (v.endsWith("S"))
            mult = 1000;
        else {
            mult = 1;
            end = v.length();
        }

        return mult * Integer.valueOf(v.substring(0, end)).intValue();
    }

    public static final boolean DISABLE_ENDPOINT_LINGERING =
            getBooleanSystemProperty("jeus.net.disable-endpoint-lingering", false);

    public static final long CROSS_CONNECT_WAIT_TIMEOUT =
            parseTime(getSystemProperty("jeus.net.crosswait",
                    "10s"));

    public static final long TIMEWAIT =
            parseTime(getSystemProperty("jeus.net.timewait", "10s"));

    public static final int TCP_BUFFER_SIZE =
            parseSize(getSystemProperty("jeus.net.tcpbuffer", "8K"));

    public static final int SOCKET_SEND_BUFFER_SIZE =
            parseSize(getSystemProperty("jeus.net.sendbuffer"));

    public static final int SOCKET_RECV_BUFFER_SIZE =
            parseSize(getSystemProperty("jeus.net.recvbuffer"));

    public static final int USE_BUSY_WRITE_REPEAT =
            getIntSystemProperty("jeus.net.busywrite", 2);

    /**
     * Read as an int and widened to long.
     */
    public static final long MESSAGE_MAX_SIZE =
            getIntSystemProperty("jeus.net.msg.max", 5000000);

    public static final long PING_TIMEOUT =
            parseTime(getSystemProperty("jeus.net.ping.timeout", "60s"));

    /**
     * The default "10m" parses to 600000 ms, which is ten minutes.
     */
    public static final long PING_PERIOD =
            parseTime(getSystemProperty("jeus.net.ping.period", "10m"));

    public static final boolean ENABLE_PING =
            getBooleanSystemProperty("jeus.net.ping.enable", false);

    public static final long SELECT_FAIL_LIMIT =
            getIntSystemProperty("jeus.net.nio.select.limit", 5);

    public static final long SELECT_TIMEOUT =
            parseTime(getSystemProperty("jeus.net.nio.select.timeout", "15s"));

    public static final long SELECT_WAKE_LIMIT =
            getLongSystemProperty("jeus.net.nio.select.wakelimit", 1000);

    /**
     * The default "10" has no suffix, so it means 10 ms.
     */
    public static final long SELECT_WAKE_SLEEP =
            parseTime(getSystemProperty("jeus.net.nio.select.wakesleep", "10"));

    public static final int FAILURE_THRESHOLD =
            parseSize(getSystemProperty("jeus.net.nio.failureThreshold", "10M"));

    public static final int WRITE_LIMIT =
            parseSize(getSystemProperty("jeus.net.nio.write.limit", "10K"));

    public static final int WRITE_RESTART =
            parseSize(getSystemProperty("jeus.net.nio.write.restart", "3K"));

    public static final int WRITE_REPEAT_COUNT =
            getIntSystemProperty("jeus.net.nio.write.repeat.count", -1);

    /**
     * The default "2m" gives 120000 ms.
     */
    public static final long WRITE_FAIL_TIMEOUT =
            parseTime(getSystemProperty("jeus.net.nio.write.fail.timeout",
                    "2m"));

    public static final int READ_LIMIT =
            getIntSystemProperty("jeus.net.nio.read.limit", 3);

    public static final boolean SOCKET_CONNECT_WITHOUT_TIMEOUT =
            getBooleanSystemProperty("jeus.net.ibm.bugversion", false);

    /**
     * The only non-final field here, so it can be changed at run time after the class loads.
     */
    public static boolean useMinimunBufferStrategy =
            getBooleanSystemProperty("jeus.net.buffer.minimizeCopy", false);

    public static final int DEFAULT_BACKLOG =
            getIntSystemProperty("jeus.net.accept.backlog", 200);

    public static final long RESOLUTION_TIMEOUT =
            parseTime(getSystemProperty("jeus.net.resolve.timeout", "3s"));

    public static final int ACCEPT_FAIL_LIMIT =
            getIntSystemProperty("jeus.net.accept.faillimit", 5);

    public static final boolean NONBLOCKING_ACCEPTOR =
            getBooleanSystemProperty("jeus.net.accept.non-blocking", true);

    public static final long REPLACE_SELECTOR_TRY_INTERVAL =
            parseTime(getSystemProperty("jeus.net.accept.replace-selector-try-interval", "5s"));

    public static final int REPLACE_SELECTOR_TRY_LIMIT =
            getIntSystemProperty("jeus.net.accept.replace-selector-try-limit", 5);

    // array of protocol names separated by commas
    public static final String SSL_PROTOCOLS =
            getSystemProperty("jeus.net.ssl.protocolVersions");

    public static final boolean COPY_IN_READ_TO_BUFFER =
            getBooleanSystemProperty("jeus.net.nio.read.copy-in-read-to-buffer", false);

    // specifies the SSL properties file of client socket creation.
    public static final String SSL_PROPERTIES_FILE =
            getSystemProperty("jeus.net.client.ssl-properties-file");

    /**
     * USE SSL for JeusClient
     */
    public static final boolean SSL_FOR_CLIENT = getBooleanSystemProperty("jeus.net.client.use-ssl", false);

    /**
     * Each store setting here is given two property names plus a fallback value. The store path
     * settings pass null as their fallback.
     */
    public static final String SSL_KEY_STORE_PASSWORD =
            getValueFromTwoSystemProperty("jeus.ssl.keypass",
                    "javax.net.ssl.keyStorePassword", "jeuskeypass");

    public static final String SSL_KEY_STORE_KEY_PASSWORD =
            getSystemProperty("jeus.ssl.keystorepass",
                    "jeuskeypass");

    public static final String SSL_KEY_STORE_PATH =
            getValueFromTwoSystemProperty("jeus.ssl.keystore",
                    "javax.net.ssl.keyStore", null);

    public static final String SSL_TRUST_STORE_PASSWORD =
            getValueFromTwoSystemProperty("jeus.ssl.trustpass",
                    "javax.net.ssl.trustStorePassword", "jeustrustpass");

    public static final String SSL_TRUST_STORE_PATH =
            getValueFromTwoSystemProperty("jeus.ssl.truststore",
                    "javax.net.ssl.trustStore", null);

    public static final String SSL_KEY_STORE_TYPE =
            getSystemProperty("javax.net.ssl.keyStoreType", "JKS");

    /**
     * The default algorithm name is chosen by the JDK vendor check; the trust manager setting
     * below does the same.
     */
    public static final String SSL_KEY_MANAGEMENT_ALGO =
            getSystemProperty("ssl.KeyManagerFactory.algorithm", (!JDKVendor.isIBMJDK()) ? "SunX509" : "IbmX509");

    public static final String SSL_TRUST_STORE_TYPE =
            getSystemProperty("javax.net.ssl.trustStoreType", "JKS");

    public static final String SSL_TRUST_MANAGEMENT_ALGO =
            getSystemProperty("ssl.TrustManagerFactory.algorithm", (!JDKVendor.isIBMJDK()) ? "SunX509" : "IbmX509");

    public static final boolean PRINT_NETSTAT_ON_NETWORK_INITIALIZE_FAILURE = getBooleanSystemProperty("jeus.net.print-netstat-on-initialize-failure", false);

    /**
     * Read as a long, not through parseTime like the other timeouts, so its default is the bare
     * number 2000.
     */
    public static final long NETSTAT_TIMEOUT = getLongSystemProperty("jeus.net.netstat-timeout", 2 * 1000);

    /**
     * Appends "p" on UNIX and "o" on Windows to "-na", giving "-nap" or "-nao", and leaves plain
     * "-na" elsewhere.
     */
    public static final String NETSTAT_OPTION = getSystemProperty("jeus.net.netstat-option", "-na" + (OS.isUNIX() ? "p" : OS.isWindows() ? "o" : ""));

    public static final boolean NETWORK_INITIALIZE_RETRY = getBooleanSystemProperty("jeus.net.network-initialize-retry", false);

    public static final int NETWORK_INITIALIZE_RETRY_COUNT = getIntSystemProperty("jeus.net.network-initialize-retry-count", 2);

    /**
     * Also read as a bare long with default 1000, not through parseTime.
     */
    public static final long NETWORK_INITIALIZE_RETRY_INTERVAL = getLongSystemProperty("jeus.net.network-initialize-retry-interval", 1000);
}
