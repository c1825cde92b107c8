/*
 * Holds the network layer's constant pairs: an int id whose value is the number in its name, and a
 * java.util.logging Level in the matching _LEVEL field. Nothing here is computed, and the class
 * only carries values for callers to read. The ids rise in ascending order, with gaps between some
 * of them.
 */
package jeus.net.log;

import java.util.logging.Level;

/**
 * Message ids of the network layer and the level each is logged at. The texts live in a message
 * catalog that is not part of this code.
 */
public final class JeusMessage_Network {
    /**
     * Private, so no instance is ever made; every member is static.
     */
    private JeusMessage_Network() {
    }

    /**
     * Each int is a compile-time constant, so callers compile its value into their own code and
     * must be rebuilt if it changes; the Level fields are object references, read at run time.
     */
    public static final int _2 = 2;
    public static final Level _2_LEVEL = Level.FINE;
    public static final int _4 = 4;
    public static final Level _4_LEVEL = Level.FINE;
    public static final int _5 = 5;
    public static final Level _5_LEVEL = Level.FINE;
    public static final int _6 = 6;
    public static final Level _6_LEVEL = Level.WARNING;
    public static final int _7 = 7;
    public static final Level _7_LEVEL = Level.WARNING;
    public static final int _8 = 8;
    public static final Level _8_LEVEL = Level.WARNING;
    public static final int _9 = 9;
    /**
     * _9 is the one SEVERE entry; the others are WARNING, INFO, FINE, FINER or FINEST.
     */
    public static final Level _9_LEVEL = Level.SEVERE;
    public static final int _127 = 127;
    public static final Level _127_LEVEL = Level.FINE;
    public static final int _201 = 201;
    public static final Level _201_LEVEL = Level.FINEST;
    public static final int _202 = 202;
    public static final Level _202_LEVEL = Level.FINEST;
    public static final int _206 = 206;
    public static final Level _206_LEVEL = Level.WARNING;
    public static final int _207 = 207;
    public static final Level _207_LEVEL = Level.INFO;
    public static final int _208 = 208;
    public static final Level _208_LEVEL = Level.WARNING;
    public static final int _209 = 209;
    public static final Level _209_LEVEL = Level.WARNING;
    public static final int _210 = 210;
    public static final Level _210_LEVEL = Level.WARNING;
    public static final int _211 = 211;
    public static final Level _211_LEVEL = Level.FINE;
    public static final int _213 = 213;
    public static final Level _213_LEVEL = Level.WARNING;
    public static final int _214 = 214;
    public static final Level _214_LEVEL = Level.FINE;
    public static final int _215 = 215;
    public static final Level _215_LEVEL = Level.WARNING;
    public static final int _218 = 218;
    /**
     * With a logger at the usual INFO threshold, FINE, FINER and FINEST entries such as this one
     * are dropped; only the WARNING, SEVERE and INFO ids appear.
     */
    public static final Level _218_LEVEL = Level.FINEST;
    public static final int _219 = 219;
    public static final Level _219_LEVEL = Level.FINER;
    public static final int _221 = 221;
    public static final Level _221_LEVEL = Level.FINEST;
    public static final int _223 = 223;
    public static final Level _223_LEVEL = Level.INFO;
    public static final int _224 = 224;
    public static final Level _224_LEVEL = Level.FINEST;
    public static final int _225 = 225;
    public static final Level _225_LEVEL = Level.FINE;
    public static final int _306 = 306;
    public static final Level _306_LEVEL = Level.FINEST;
    public static final int _309 = 309;
    public static final Level _309_LEVEL = Level.FINEST;
    public static final int _312 = 312;
    public static final Level _312_LEVEL = Level.FINEST;
    public static final int _400 = 400;
    public static final Level _400_LEVEL = Level.FINE;
    public static final int _401 = 401;
    public static final Level _401_LEVEL = Level.FINE;
    public static final int _402 = 402;
    public static final Level _402_LEVEL = Level.FINE;
    public static final int _403 = 403;
    public static final Level _403_LEVEL = Level.FINE;
    public static final int _404 = 404;
    public static final Level _404_LEVEL = Level.FINE;
    public static final int _613 = 613;
    public static final Level _613_LEVEL = Level.FINE;
    public static final int _614 = 614;
    public static final Level _614_LEVEL = Level.FINE;
    /**
     * Ids from 1000 up follow the same pattern: a new id adds its int and its _LEVEL side by side,
     * in ascending order.
     */
    public static final int _1000 = 1000;
    public static final Level _1000_LEVEL = Level.WARNING;
    public static final int _1001 = 1001;
    public static final Level _1001_LEVEL = Level.FINE;
    public static final int _1100 = 1100;
    public static final Level _1100_LEVEL = Level.FINEST;
    public static final int _1101 = 1101;
    public static final Level _1101_LEVEL = Level.FINEST;
    public static final int _1102 = 1102;
    public static final Level _1102_LEVEL = Level.FINEST;
}
