/*
 * These tests check the bookkeeping rules of three pieces. ConnectionManagerEntry keeps one stream
 * or pending future per peer ID. Connection holds a future until its stream is ready. Ticket hands
 * a peer to blocking threads, callback listeners and an acceptor one at a time. Each test builds
 * its own objects from streams cut from the shared Loopback, and close() shuts that Loopback after
 * every test.
 */
package jeus.net.connection;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.net.Loopback;
import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.asynchronous.FutureSocketStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegistryRulesTest {
    /**
     * These are the lookup keys. They equal the peer names passed to stream(), so a stream made
     * with stream("me", "x") is found under X.
     */
    private static final SocketID X = new SocketID("x");
    private static final SocketID ME = new SocketID("me");
    /**
     * JUnit creates a new test instance per test method by default, so every test gets a fresh
     * Loopback.
     */
    private final Loopback net = new Loopback();

    RegistryRulesTest() throws Exception {
    }

    @AfterEach
    void close() throws Exception {
        net.close();
    }

    /** a stream from endpoint `local` to the peer `peer`, not registered with a selector */
    private SocketStream stream(String local, String peer) throws Exception {
        // Only the first end of a fresh connected pair is used, and the other end stays with the
        // Loopback.
        return Loopback.stream(Loopback.endpoint(local), peer, net.pair()[0], null, 0, 0);
    }

    /**
     * Closing is observed only through the stream's handler.
     */
    private static boolean closed(SocketStream s) {
        return s.getStreamHandler().isClosed();
    }

    @Test
    void entryAddAndRemoveStreams() throws Exception {
        ConnectionManagerEntry entry = new ConnectionManagerEntry();
        // Both streams go to the same peer x, so adding the newer one closes the older and
        // replaces it under X.
        SocketStream older = stream("me", "x"), newer = stream("me", "x");
        entry.add(older);
        entry.add(newer);
        assertTrue(closed(older));
        assertSame(newer, entry.getSocketStream(X, false));

        // Both streams are keyed under ME. The stream whose local end is also "me" stays
        // registered and open after the other is added.
        SocketStream self = stream("me", "me"), other = stream("other", "me");
        entry.add(self);
        entry.add(other);
        assertSame(self, entry.getSocketStream(ME, false));
        assertFalse(closed(self));

        // remove answers false for a stream that is not the one registered. Removing self empties
        // the ME slot and leaves newer as the only stream.
        assertFalse(entry.remove(other));
        assertTrue(entry.remove(self));
        assertNull(entry.getConnection(ME));
        assertSame(newer, entry.getSocketStreams().iterator().next());
    }

    @Test
    void entryPendingFuturesAndDestroy() throws Exception {
        ConnectionManagerEntry entry = new ConnectionManagerEntry();
        // The callables return null, and these futures are never run.
        FutureSocketStream pending = new FutureSocketStream(() -> null);
        FutureSocketStream another = new FutureSocketStream(() -> null);
        // A pending future is recorded as a connection under ME but is not counted among the live
        // streams.
        entry.add(pending, ME);
        assertTrue(entry.getSocketStreams().isEmpty());
        // Removing a different future under the same ID leaves the registered one in place.
        entry.remove(another, ME);
        assertSame(pending, entry.getConnection(ME).getFutureSocketStream());
        entry.remove(pending, ME);
        assertNull(entry.getConnection(ME));

        SocketStream live = stream("me", "x");
        entry.add(live);
        entry.add(pending, ME);
        // destroy closes live streams, cancels pending futures and clears every connection.
        entry.destroy();
        assertTrue(closed(live));
        assertTrue(pending.isCancelled());
        assertNull(entry.getConnection(ME));
    }

    @Test
    void connectionWaitsForAndSwapsItsFuture() throws Exception {
        SocketStream s = stream("me", "x");
        // The 200 ms sleep ensures the non-blocking read sees no stream before the future's thread
        // finishes.
        FutureSocketStream future = new FutureSocketStream(() -> {
            Thread.sleep(200);
            return s;
        });
        Connection connection = new Connection(future);
        assertNull(connection.getSocketStream(false));
        new Thread(future).start();
        // With true, the call blocks until the future completes on the other thread.
        assertSame(s, connection.getSocketStream(true));
        // doneFuture drops the future, and the finished stream stays readable without waiting.
        connection.doneFuture();
        assertNull(connection.getFutureSocketStream());
        assertSame(s, connection.getSocketStream(false));
    }

    @Test
    void ticketOrder() throws Exception {
        Ticket ticket = new Ticket(X);
        // A null listener makes acquire block and take the ticket for the calling thread. While
        // the ticket is held, accepting cannot take it.
        ticket.acquire(null);
        assertFalse(ticket.acquireForAccepting());

        CountDownLatch second = new CountDownLatch(1);
        // The waiter blocks in acquire. The latch staying closed for 200 ms shows it has not yet
        // been given the ticket.
        Thread waiter = new Thread(() -> {
            ticket.acquire(null);
            second.countDown();
            ticket.release();
        });
        waiter.start();
        assertFalse(second.await(200, MILLISECONDS));

        BlockingQueue<Integer> acquired = new LinkedBlockingQueue<>();
        // Listener requests queue behind the blocked waiter and are not called while the ticket is
        // held.
        ticket.acquire(t -> acquired.add(1));
        ticket.acquire(t -> acquired.add(2));
        assertTrue(acquired.isEmpty());

        ticket.release(); // to the waiter, who passes it on to the first listener
        assertTrue(second.await(2, SECONDS));
        // Grants follow request order: the waiter first, then listener 1, and listener 2 only
        // after the next release.
        assertEquals(Integer.valueOf(1), acquired.poll(2, SECONDS));
        assertTrue(acquired.isEmpty());
        ticket.release();
        assertEquals(Integer.valueOf(2), acquired.poll(2, SECONDS));
        // A listener grant leaves the ticket held until release, so accepting fails until the
        // final release frees it.
        assertFalse(ticket.acquireForAccepting());
        ticket.release();
        assertTrue(ticket.acquireForAccepting());
    }

    @Test
    void ticketTakenForAcceptingPassesToWaiters() throws Exception {
        Ticket ticket = new Ticket(X);
        // Accepting takes a free ticket. The blocking acquire then waits, is still alive after 200
        // ms, and finishes once release passes the ticket on. The thread is a daemon so a stuck
        // waiter cannot keep the JVM running.
        assertTrue(ticket.acquireForAccepting());
        Thread waiter = new Thread(() -> ticket.acquire(null));
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(200);
        assertTrue(waiter.isAlive());
        ticket.release();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
        // The waiter exited without releasing, so the ticket is still held.
        assertFalse(ticket.acquireForAccepting());

        Ticket other = new Ticket(X);
        assertTrue(other.acquireForAccepting());
        BlockingQueue<Ticket> acquired = new LinkedBlockingQueue<>();
        // A listener request made while accepting holds the ticket is deferred. The untimed poll
        // expects the listener to have run by the time release() returns.
        other.acquire(acquired::add);
        assertTrue(acquired.isEmpty());
        other.release();
        assertSame(other, acquired.poll());
    }
}
