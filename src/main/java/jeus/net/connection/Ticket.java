package jeus.net.connection;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import jeus.net.SocketID;
import jeus.net.SocketStream;
import jeus.net.log.JeusMessage_Network;
import jeus.net.util.CompletionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;
import jeus.util.properties.JeusNetProperties;

public class Ticket {
    /**
     * JEUS logger
     */
    private static final JeusLogger logger = JeusLogger.getLogger(Ticket.class);

    private AtomicBoolean locked = new AtomicBoolean();
    private volatile boolean accepting; // locked by acquireForAccepting, which queues no receipt
    private Queue<Receipt> waitingList = new ConcurrentLinkedQueue<Receipt>();
    private CompletionHandler<SocketStream> completionHandler;
    private ScheduleTask timeoutTask;

    private SocketID remoteSocketID;

    Ticket(SocketID remoteSocketID) {
        this.remoteSocketID = remoteSocketID;
    }

    void startAsyncMode(CompletionHandler<SocketStream> completionHandler, ScheduleTask timeoutTask) {
        this.completionHandler = completionHandler;
        this.timeoutTask = timeoutTask;
    }

    CompletionHandler<SocketStream> endAsyncMode() {
        try {
            if (timeoutTask != null)
                timeoutTask.cancel();
            return completionHandler;
        } finally {
            timeoutTask = null;
            completionHandler = null;
        }
    }

    boolean isOnAsyncMode() {
        return (completionHandler != null && timeoutTask != null);
    }

    /**
     * Acquires a ticket to accept a connection from remote side.
     *
     * @return true if a ticket is successfully acquired. Returns false otherwise,
     *         this means local side had already tried to make a connection and trying to connect.
     */
    boolean acquireForAccepting() {
        if (logger.isLoggable(JeusMessage_Network._1101_LEVEL)) {
            logger.log(JeusMessage_Network._1101_LEVEL, JeusMessage_Network._1101, this, waitingList.size());
        }

        // get a lock for accepting
        if (locked.compareAndSet(false, true)) {
            accepting = true;
            return true;
        } else
            return false;
    }

    /**
     * Acquire ticket with listener
     *
     * @param listener TicketListener
     */
    public void acquire(TicketListener listener) {
        if (logger.isLoggable(JeusMessage_Network._1100_LEVEL)) {
            logger.log(JeusMessage_Network._1100_LEVEL, JeusMessage_Network._1100, this, waitingList.size());
        }

        Receipt receipt = (listener != null) ? new Receipt(listener) : new Receipt(Thread.currentThread());

        waitingList.add(receipt);

        if (receipt.isSyncMode()) {
            // lock!!
            while (!(waitingList.peek() == receipt && locked.compareAndSet(false, true))) {
                LockSupport.park(); // blocking
            }
        } else {
            if (waitingList.peek() == receipt && locked.compareAndSet(false, true)) {
                receipt.getListener().onAcquire(this);
            }
        }
    }

    public void release() {
        // the holder's receipt heads the queue, unless it locked by acquireForAccepting: then a
        // stand-in that nobody waits on
        Receipt receipt = accepting ? new Receipt((TicketListener) null) : waitingList.poll();
        accepting = false;

        if (logger.isLoggable(JeusMessage_Network._1102_LEVEL)) {
            logger.log(JeusMessage_Network._1102_LEVEL, JeusMessage_Network._1102, this, waitingList.size());
        }

        // nobody waiting for the ticket
        if (receipt == null) {
            locked.set(false);
            return;
        }

        // unpark a locked thread if exist
        if (receipt.isSyncMode()) {
            Thread t = receipt.getThread();
            if (LockSupport.getBlocker(t) == this) {
                LockSupport.unpark(t);
                return;
            }
        }

        // get next in queue
        receipt = waitingList.peek();

        // if nobody is next, free the lock; then take it back for a waiter that queued meanwhile
        // and failed to lock, unless someone else holds it now
        while (receipt == null) {
            locked.set(false);
            if (waitingList.peek() == null || !locked.compareAndSet(false, true))
                return;
            receipt = waitingList.peek();
        }

        // unpark waiting thread
        if (receipt.isSyncMode()) {
            locked.set(false);  // clear locked flag
            LockSupport.unpark(receipt.getThread());   // let next thread lock.
        } else {
            receipt.getListener().onAcquire(this); // bring next runnable to the thread pool.
        }
    }

    /**
     * <pre>
     * Blocks current thread for a while if the ticket is locked.
     * If ticket is not locked, then return immediately.
     *
     * This method is just effect for giving a time to wait a connection from remote.
     * for example
     *  - A try to connect to D from acquiring ticket K for D.
     *  - D try to connect to A from acquiring ticket L for A.
     * </pre>
     */
    void waitForIncomingConnection() {
        if (!locked.get()) {
            return;
        }

        LockSupport.parkNanos(this, TimeUnit.NANOSECONDS.convert(JeusNetProperties.CROSS_CONNECT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS));
    }

    @Override
    public String toString() {
        return "Ticket[" + remoteSocketID + ']';
    }

    // Information for Next Receiver of the Ticket
    private class Receipt {
        private Thread thread;
        private TicketListener listener;

        Receipt(Thread thread) {
            this.thread = thread;
        }

        Receipt(TicketListener listener) {
            this.listener = listener;
        }

        public TicketListener getListener() {
            return listener;
        }

        public Thread getThread() {
            return thread;
        }

        boolean isSyncMode() {
            return (thread != null);
        }
    }
}
