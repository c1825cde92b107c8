package jeus.net;

/**
 * Constants of the packets this library exchanges.
 */
public final class SockPassConstants {
    /**
     * Leading bytes of every UDP transport packet ("JEUSUDP"). The packet flag follows at index 7.
     */
    public static final byte[] MAGIC = { 'J', 'E', 'U', 'S', 'U', 'D', 'P' };

    private SockPassConstants() {
    }
}
