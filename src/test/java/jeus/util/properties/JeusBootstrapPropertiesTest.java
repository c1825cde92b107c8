/*
 * These tests check how JeusNetProperties and JeusIOProperties turn system properties into static
 * constants: size suffixes, duration suffixes, defaults when unset, a two-property fallback, and
 * failure on non-numeric values. Because the values are fixed at class initialization, load sets
 * the properties, initializes the class in a new URLClassLoader, reads one field and clears the
 * properties. Each check therefore sees its own settings instead of a copy already initialized.
 */
package jeus.util.properties;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/** Settings read at class load: each load goes through a fresh class loader. */
class JeusBootstrapPropertiesTest {
    /**
     * The classes are named as strings so they can be loaded by name through each new loader.
     */
    private static final String NET = "jeus.util.properties.JeusNetProperties";
    private static final String IO = "jeus.io.JeusIOProperties";

    /** Loads cls anew with the given name/value properties set, and reads its field (if named). */
    private static Object load(String cls, String field, String... props) throws Exception {
        // props holds name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // props[i + 1].
        for (int i = 0; i < props.length; i += 2)
            System.setProperty(props[i], props[i + 1]);
        // This is the code-source location of the compiled classes, used as the new loader's only
        // path.
        URL classes = JeusNetProperties.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent skips the application class path, so the class is defined again by this
        // loader rather than delegated. try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getSystemClassLoader().getParent())) {
            // Passing true runs static initialization here, so a bad value surfaces as an
            // ExceptionInInitializerError from this call.
            Class<?> c = Class.forName(cls, true, loader);
            // The field is public static, so get(null) reads it. With no field name, the Class
            // itself is returned.
            return field == null ? c : c.getField(field).get(null);
        } finally {
            // Properties are cleared in finally, so a failing load leaves nothing behind for later
            // checks.
            for (int i = 0; i < props.length; i += 2)
                System.clearProperty(props[i]);
        }
    }

    @Test
    void sizesTakeSuffixesInAnyCase() throws Exception {
        // Size suffixes are powers of 1024 in either case, so "4k" gives 4 × 1024 = 4096, and a
        // bare number is taken as is.
        assertEquals(4096, load(NET, "TCP_BUFFER_SIZE", "jeus.net.tcpbuffer", "4k"));
        assertEquals(2 * 1024 * 1024, load(NET, "SOCKET_SEND_BUFFER_SIZE", "jeus.net.sendbuffer", "2M"));
        assertEquals(1024 * 1024 * 1024, load(NET, "FAILURE_THRESHOLD", "jeus.net.nio.failureThreshold", "1g"));
        assertEquals(512, load(NET, "SOCKET_RECV_BUFFER_SIZE", "jeus.net.recvbuffer", "512"));
        assertEquals(16384, load(IO, "DEFAULT_BUFFER_SIZE", "jeus.io.buffer.unit-size", "16K"));
    }

    @Test
    void durationsTakeHoursMinutesSecondsAndBareMillis() throws Exception {
        // Here M means minutes, so "3M" gives 3 × 60 × 1000 = 180000 ms, and a bare "250" is
        // milliseconds.
        assertEquals(2L * 3600 * 1000, load(NET, "TIMEWAIT", "jeus.net.timewait", "2h"));
        assertEquals(3L * 60 * 1000, load(NET, "PING_TIMEOUT", "jeus.net.ping.timeout", "3M"));
        assertEquals(5000L, load(NET, "CROSS_CONNECT_WAIT_TIMEOUT", "jeus.net.crosswait", "5s"));
        assertEquals(250L, load(NET, "RESOLUTION_TIMEOUT", "jeus.net.resolve.timeout", "250"));
    }

    @Test
    void unsetPropertiesTakeDefaults() throws Exception {
        // No properties are passed, so every field takes its built-in default.
        assertEquals(8192, load(NET, "TCP_BUFFER_SIZE"));
        assertEquals(0, load(NET, "SOCKET_SEND_BUFFER_SIZE"));
        assertEquals(600000L, load(NET, "PING_PERIOD"));
        assertEquals(10L, load(NET, "SELECT_WAKE_SLEEP"));
        assertEquals(2, load(NET, "USE_BUSY_WRITE_REPEAT"));
        assertEquals(true, load(NET, "NONBLOCKING_ACCEPTOR"));
        assertEquals(16, load(IO, "DEFAULT_CONCURRENCY_LEVEL"));
        assertEquals(640 * 1024, load(IO, "NIOSELECTOR_BUFFER_POOL_SIZE"));
    }

    @Test
    void twoPropertiesPreferFirstThenSecondThenDefault() throws Exception {
        String f = "jeus.test.first", s = "jeus.test.second";
        // getValueFromTwoSystemProperty reads System properties on each call, so no reload is
        // needed. It prefers the first name, then the second, then the default.
        assertEquals("d", JeusBootstrapProperties.getValueFromTwoSystemProperty(f, s, "d"));
        System.setProperty(s, "2");
        try {
            assertEquals("2", JeusBootstrapProperties.getValueFromTwoSystemProperty(f, s, "d"));
            System.setProperty(f, "1");
            assertEquals("1", JeusBootstrapProperties.getValueFromTwoSystemProperty(f, s, "d"));
        } finally {
            System.clearProperty(f);
            System.clearProperty(s);
        }
        assertEquals("t", load(NET, "SSL_TRUST_STORE_PATH", "jeus.ssl.truststore", "t"));
    }

    @Test
    void nonNumericValueFailsClassLoading() {
        String[][] cases = { { NET, "jeus.net.tcpbuffer", "abcK" }, { NET, "jeus.net.ping.period", "ten" },
                { NET, "jeus.net.busywrite", "x" }, { IO, "jeus.io.buffer.concurrency-level", "many" } };
        for (String[] c : cases) {
            // Each value must fail static initialization with a NumberFormatException as its
            // cause. c[1] labels the failing case in the report.
            ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                    () -> load(c[0], null, c[1], c[2]), c[1]);
            assertTrue(e.getCause() instanceof NumberFormatException, c[1]);
        }
    }
}
