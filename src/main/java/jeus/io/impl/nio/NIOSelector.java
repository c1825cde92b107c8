/*
 * Runs one daemon thread that owns a java.nio Selector and dispatches readiness to three kinds of
 * registrant: NIOStreamHandler attachments, AcceptListener attachments on server sockets, and
 * EventListenerWrapper attachments on other channels. Public methods called on the selector thread
 * act at once; called from any other thread they queue a SelectorTask and wake the selector. Each
 * loop round selects, runs at most one queued task per channel, handles the pending-read keys and
 * then the selected keys, runs the post-processor, and derives the next select timeout from the
 * idle-timeout handlers. Early empty wake-ups and select errors raise a failure count, and
 * reaching the limit moves every valid registration to a new Selector. destroySelector only sets a
 * flag; the thread itself cancels all keys, closes the stream handlers and closes the selector.
 */
package jeus.io.impl.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import jeus.io.CloseReason;
import jeus.io.Selector;
import jeus.io.event.IdleEventProvider;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.PeerClosedDuringHandshakeException;
import jeus.net.log.JeusMessage_Network;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class NIOSelector extends Selector implements Runnable, PipeConstants, EventProvider, IdleEventProvider {
    /**
     * Set to TRUE by run() at the start of the selector thread and back to FALSE when that thread
     * leaves through the destroy path.
     */
    public static final ThreadLocal<Boolean> onSelectorThread = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private static final JeusLogger logger = JeusLogger.getLogger("jeus.io.nio");
    /**
     * Timeout of the first select, in milliseconds; run() keeps a local copy that the idle-timeout
     * handlers replace after every round.
     */
    private final long selectTimeout;
    /**
     * Reassigned by replaceSelector, so code that wants the current selector must read this field
     * each time rather than cache it.
     */
    private java.nio.channels.Selector selector;
    /**
     * Written by destroySelector on any thread and polled by the selector loop both before and
     * after each select.
     */
    private volatile boolean destroyed;
    private final String name; // where selector used for
    /**
     * Filled by any thread; only the selector loop removes entries, taking them with peek and poll
     * so a task for a channel already taken this round stays at the head.
     */
    private final Queue<SelectorTask> taskQueue = new ConcurrentLinkedQueue<>();

    /**
     * Deferred work keyed by its channel; run() puts at most one task per channel into each round,
     * which keeps the order of the tasks for any one channel.
     */
    private abstract class SelectorTask {
        protected AbstractSelectableChannel channel;

        SelectorTask(AbstractSelectableChannel channel) {
            this.channel = channel;
        }

        public AbstractSelectableChannel getChannel() {
            return channel;
        }

        abstract void doTask() throws IOException;
    }

    /**
     * The channel is read from the handler's socket when the task is built. If doTask throws an
     * IOException, run() closes this handler with that exception.
     */
    private abstract class SelectorTaskWithNIOStreamHandler extends SelectorTask {
        protected NIOStreamHandler handler;

        SelectorTaskWithNIOStreamHandler(NIOStreamHandler handler) {
            super(handler.getSocket().getChannel());
            this.handler = handler;
        }

        public NIOStreamHandler getHandler() {
            return handler;
        }
    }

    private class Registration extends SelectorTaskWithNIOStreamHandler {
        Registration(NIOStreamHandler handler) {
            super(handler);
        }

        public void doTask() throws IOException {
            NIOSelector.this.register(handler);
        }
    }

    private class Deregistration extends SelectorTaskWithNIOStreamHandler {
        Deregistration(NIOStreamHandler handler) {
            super(handler);
        }

        public void doTask() throws IOException {
            NIOSelector.this.deregister(handler);
        }
    }

    private class Closing extends SelectorTaskWithNIOStreamHandler {
        Closing(NIOStreamHandler handler) {
            super(handler);
        }

        public void doTask() throws IOException {
            NIOSelector.this.close(handler);
        }
    }

    private class Updating extends SelectorTaskWithNIOStreamHandler {
        Updating(NIOStreamHandler handler) {
            super(handler);
        }

        public void doTask() throws IOException {
            NIOSelector.this.update(handler);
        }
    }

    private class NotifyingPendingRead extends SelectorTaskWithNIOStreamHandler {
        NotifyingPendingRead(NIOStreamHandler handler) {
            super(handler);
        }

        public void doTask() throws IOException {
            keysForPendingRead.add(handler.keyFor(selector));
        }
    }

    /**
     * Always queued, even on the selector thread, so the listener runs during the task phase of a
     * later loop round.
     */
    private class NotifyingCustomEvent extends SelectorTaskWithNIOStreamHandler {
        private int customData;

        NotifyingCustomEvent(NIOStreamHandler handler, int customData) {
            super(handler);
            this.customData = customData;
        }

        public void doTask() throws IOException {
            handler.callCustomEventListener(customData);
        }
    }

    private class StoppingIdleTimeoutProcess extends SelectorTaskWithNIOStreamHandler {
        StoppingIdleTimeoutProcess(NIOStreamHandler handler) {
            super(handler);
        }

        public void doTask() throws IOException {
            idleTimeoutHandler.remove(handler);
        }
    }

    private class UpdatingIdleTimeout extends SelectorTaskWithNIOStreamHandler {
        private long newTimeout;

        UpdatingIdleTimeout(NIOStreamHandler handler, long newTimeout) {
            super(handler);
            this.newTimeout = newTimeout;
        }

        public void doTask() throws IOException {
            idleTimeoutHandler.updateTimeout(handler, newTimeout);
        }
    }

    /**
     * Keys whose handlers still hold data to read; they are handled as read-ready without waiting
     * for readiness, and while any remain the loop uses selectNow. run() replaces the set before
     * handling it, so keys added during handling wait for the next round; the linked set keeps
     * insertion order and drops duplicates.
     */
    private Set<SelectionKey> keysForPendingRead = new LinkedHashSet<SelectionKey>();
    /**
     * Null when keepAliveTimeout is zero or negative; idleTimeoutEnabled() tests exactly this.
     */
    private final IdleTimeoutHandler idleTimeoutHandler; // idle timeout handling adapter
    private final jeus.io.event.IdleTimeoutHandler eventTimeoutHandler; // holders of IdleEventProvider, touched on the selector thread only
    private final long keepAliveTimeout; // idle timeout for single socket

    /**
     * Used twice in run(): as the round count after which idle timeouts are handled, and as a
     * margin in milliseconds subtracted from the select timeout.
     */
    private static final int TICK_ROUND = 100; // select 마다 timeout check 하기 위한 조건, 0 부터 시작하여 100 에 이르면 0으로 리셋된다.

    /**
     * Opens the selector before starting the thread, so the loop never sees a null selector; the
     * thread is a daemon and does not keep the JVM alive.
     */
    public NIOSelector(String name, long selectTimeout, long keepAliveTimeout) throws IOException {
        this.selectTimeout = selectTimeout;
        this.keepAliveTimeout = keepAliveTimeout;
        // Per-socket idle handling exists only with a positive keepAliveTimeout, while the handler
        // for IdleEventProvider holders is always created.
        idleTimeoutHandler = keepAliveTimeout > 0 ? new IdleTimeoutHandler(selectTimeout) : null;
        eventTimeoutHandler = new jeus.io.event.IdleTimeoutHandler(selectTimeout);

        this.name = "selector.thread for listener '" + name + "'";
        selector = java.nio.channels.Selector.open();
        ThreadGroup selectorThreadGroup = new ThreadGroup("SelectorThreadGroup");
        selectorThread = new Thread(selectorThreadGroup, this, this.name);
        selectorThread.setDaemon(true);
        selectorThread.setPriority(Thread.MAX_PRIORITY);
        selectorThread.start();
    }

    private boolean idleTimeoutEnabled() {
        return idleTimeoutHandler != null;
    }

    /**
     * The handler must be an NIOStreamHandler, otherwise the cast throws ClassCastException; it is
     * given the interceptor as its selector before any registration is attempted.
     */
    public void registerHandler(StreamHandler handler) throws IOException {
        handler.setSelector(interceptor);
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        // The flag is set even while the Registration is still queued, so closeHandler accepts the
        // handler at once. Its Closing task is for the same channel and so runs in a later round
        // than the Registration. It is set first, as the selector thread may run the Registration
        // and the handler's first events before this method returns.
        nioStreamHandler.setRegistered(true);
        if (isRunningOnSelectorThread()) {
            register(nioStreamHandler);
        } else {
            // IOException should be occurred on 'selectorThread'
            // 그래서 에러는 이 선택자에 의해서 닫힐것이지만 에러가 생긴걸 심지어 이 생성자를 호출한 nioSocket 에게
            // 알리지도 못한다.
            taskQueue.add(new Registration(nioStreamHandler));
            selector.wakeup();
        }
    }

    // 1. channel.configureBlocking(false);
    // 2. register
    // 3. update idle timeout
    // 4. add pending read set
    private void register(NIOStreamHandler handler) throws IOException {
        // Must run on the selector thread, either directly or through a Registration task.
        SocketChannel nioChannel = handler.getSocket().getChannel();
        nioChannel.configureBlocking(false);
        handler.initializeReadBuffer();
        SelectionKey key = nioChannel.keyFor(selector);
        // A cancelled key stays in the selector until the next selection, and registering the
        // channel again before then would fail; the task is requeued so that a later round, after
        // a select has dropped the key, retries it.
        if (key != null && !key.isValid()) {
            // the old key is cancelled but not yet removed from the selector
            taskQueue.add(new Registration(handler)); // retry next time
            return;
        }
        int interestEvents = handler.getInterestEvents();
        // The interest set is masked by eventFilter, and the handler becomes the attachment that
        // processStreamHandlers dispatches to.
        key = nioChannel.register(selector, interestEvents & eventFilter, handler);

        // An idle timeout of 0 on the handler means use keepAliveTimeout; handlers without a
        // timeout action never enter the idle list.
        if (idleTimeoutEnabled() && handler.getTimeoutAction() != null) {
            handler.setLastCheckedTime(System.currentTimeMillis());
            if (handler.getIdleTimeout() == 0) {
                handler.setIdleTimeout(keepAliveTimeout);
            }
            idleTimeoutHandler.add(handler);
        }

        increaseRegisteredSocketNum();

        // A handler with data already buffered is put in the pending-read set only when OP_READ
        // survives the filter; for example, interest OP_READ|OP_WRITE with a filter lacking
        // OP_READ is not added.
        if (handler.hasPendingRead() && (interestEvents & eventFilter & SelectionKey.OP_READ) != 0) {
            keysForPendingRead.add(key);
        }
    }

    /**
     * Off the selector thread the change takes effect only in the task phase of a later round.
     */
    public void updateHandler(StreamHandler handler) {
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        if (isRunningOnSelectorThread()) {
            update(nioStreamHandler);
        } else {
            taskQueue.add(new Updating(nioStreamHandler));
            selector.wakeup();
        }
    }

    // update interestOps
    // check idle timeout
    private void update(NIOStreamHandler handler) {
        // Nothing happens when the masked interest set is unchanged, when the key is invalid (only
        // logged), or when the key carries a different attachment, which means the channel now
        // belongs to another handler.
        SelectionKey key = handler.keyFor(selector);
        int interestEvents = handler.getInterestEvents();
        if (key != null && key.isValid()) {
            // if interestOps are changed, set new interestOps & check timeout
            if (key.interestOps() != (interestEvents & eventFilter)) {
                if (key.attachment() == handler) {
                    try {
                        if (logger.isLoggable(JeusMessage_Network._201_LEVEL)) {
                            logger.log(JeusMessage_Network._201_LEVEL, JeusMessage_Network._201, getInterestEventsName(interestEvents & eventFilter), handler);
                        }
                        key.interestOps(interestEvents & eventFilter);
                        // The idle check runs only when the interest set actually changed.
                        if (idleTimeoutEnabled() && handler.getTimeoutAction() != null) {
                            idleTimeoutHandler.check(handler, System.currentTimeMillis());
                        }
                    } catch (CancelledKeyException e) {
                        if (logger.isLoggable(JeusMessage_Network._225_LEVEL)) {
                            logger.log(JeusMessage_Network._225_LEVEL, JeusMessage_Network._225, getInterestEventsName(interestEvents & eventFilter), handler);
                        }
                    }
                }
            }
        } else {
            if (logger.isLoggable(JeusMessage_Network._202_LEVEL)) {
                logger.log(JeusMessage_Network._202_LEVEL, JeusMessage_Network._202, getInterestEventsName(interestEvents & eventFilter), handler);
            }
        }
    }

    /**
     * The registered flag is cleared at once even if the cancellation is still queued, so a later
     * closeHandler returns without queuing anything and runWaked ignores the handler.
     */
    public void deregisterHandler(StreamHandler handler) {
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        if (isRunningOnSelectorThread()) {
            deregister(nioStreamHandler);
        } else {
            taskQueue.add(new Deregistration(nioStreamHandler));
            selector.wakeup();
        }
        handler.setRegistered(false);
    }

    // only idleTimeout-enabled handler remove timeout info
    // decrease registered socket count to keep-alive socket maximum count
    private void deregister(NIOStreamHandler handler) {
        // A key owned by another attachment is left alone, so a stale handler cannot cancel the
        // registration of the handler that now owns the channel.
        SelectionKey key = handler.keyFor(selector);
        if (key == null || key.attachment() != handler) {
            return;
        }
        try {
            // A key cancelled already was counted down when it was cancelled, as a closed handler
            // is deregistered again by runWaked or by its Closing task.
            if (key.isValid()) {
                key.cancel();
                decreaseRegisteredSocketNum();
            }
        } finally {
            if (idleTimeoutEnabled() && handler.getTimeoutAction() != null) {
                idleTimeoutHandler.remove(handler);
                handler.setLastCheckedTime(0);
            }
        }
    }

    public void closeHandler(StreamHandler handler) {
        // Handlers never registered, or already deregistered, are ignored, so repeated close calls
        // queue nothing.
        if (!handler.isRegistered()) // not registered or already closed
        {
            return;
        }
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        if (isRunningOnSelectorThread()) {
            close(nioStreamHandler);
        } else {
            taskQueue.add(new Closing(nioStreamHandler));
            selector.wakeup();
        }
    }

    // remove from selector and close the channel
    private void close(NIOStreamHandler handler) {
        // Deregistering first stops further events for the handler; the channel is then closed
        // with a local-close reason and the unsent write buffers are discarded with the same
        // cause.
        deregister(handler);
        handler.getChannel().close(CloseReason.locallyClosed(handler.getCloseCause()));
        // clear the remaining ByteBuffers which entries data
        handler.clearWaitingListToBeWritten(handler.getCloseCause());
        if (logger.isLoggable(JeusMessage_Network._127_LEVEL)) {
            logger.log(JeusMessage_Network._127_LEVEL, JeusMessage_Network._127, handler);
        }
    }

    /**
     * keyFor may return null for a handler not registered with this selector;
     * processStreamHandlers skips such null entries.
     */
    public void notifySelectorAboutPendingRead(StreamHandler handler) {
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        if (isRunningOnSelectorThread()) {
            keysForPendingRead.add(nioStreamHandler.keyFor(selector));
        } else {
            taskQueue.add(new NotifyingPendingRead(nioStreamHandler));
            selector.wakeup();
        }
    }

    public void notifySelectorAboutCustomEvent(NIOStreamHandler handler, int customData) {
        taskQueue.add(new NotifyingCustomEvent(handler, customData));
        selector.wakeup();
    }

    /**
     * The guard matches the condition under which register added the handler to the idle list, so
     * handlers that were never added are not queued for removal.
     */
    public void removeStreamHandlerFromTimeoutCheckList(StreamHandler handler) {
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        if (!idleTimeoutEnabled() || nioStreamHandler.getTimeoutAction() == null) {
            return;
        }
        if (isRunningOnSelectorThread()) {
            idleTimeoutHandler.remove(nioStreamHandler);
        } else {
            taskQueue.add(new StoppingIdleTimeoutProcess(nioStreamHandler));
            selector.wakeup();
        }
    }

    public void updateTimeoutOfStreamHandler(StreamHandler handler, long newTimeout) {
        NIOStreamHandler nioStreamHandler = (NIOStreamHandler) handler;
        if (!idleTimeoutEnabled() || nioStreamHandler.getTimeoutAction() == null) {
            return;
        }
        // A timeout of 0 stands for keepAliveTimeout, the same rule register applies.
        if (newTimeout == 0) {
            newTimeout = keepAliveTimeout;
        }
        if (nioStreamHandler.getTimeoutAction() != null) {
            if (isRunningOnSelectorThread()) {
                idleTimeoutHandler.updateTimeout(handler, newTimeout);
            } else {
                taskQueue.add(new UpdatingIdleTimeout(nioStreamHandler, newTimeout));
                selector.wakeup();
            }
        }
    }

    public void run() {
        onSelectorThread.set(Boolean.TRUE);
        // Counts consecutive failed selects and wake-limit hits; once it reaches
        // SELECT_FAIL_LIMIT, the next iteration replaces the selector before selecting.
        int failCount = 0;
        // Counts consecutive early empty wake-ups; it resets only after a select that brings work
        // or runs out its full timeout.
        long wakeCount = 0;
        long elapsedTimeOfSelect;
        // Local copy that each round replaces with the nearer of the idle-handling and event
        // deadlines.
        long selectTimeout = this.selectTimeout;
        int tickCount = 0; // selects since the last idle timeout handling
        while (true) {
            // Destroy path: each key is cancelled and each StreamHandler attachment is closed with
            // an IOException; accept listeners and event wrappers only lose their keys. The
            // selector is then closed and the thread ends.
            if (destroyed) {
                try {
                    if (logger.isLoggable(JeusMessage_Network._214_LEVEL)) {
                        logger.log(JeusMessage_Network._214_LEVEL, JeusMessage_Network._214, name);
                    }
                    Set<SelectionKey> keys;
                    while (true) {
                        try {
                            keys = selector.keys();
                            break;
                        } catch (NoSuchElementException ex) {
                            // if the keys set is modified while it is being read by another thread, then a
                            // NoSuchElementException may be thrown; retry to get the set of selector keys.
                        }
                    }

                    for (SelectionKey selectionKey : keys) {
                        Object attachment = selectionKey.attachment();
                        selectionKey.cancel();
                        if (attachment != null && attachment instanceof StreamHandler) {
                            ((StreamHandler) attachment).close(new IOException("Selector destroyed"));
                        }
                    }
                    selector.close();
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, e.getMessage(), e);
                    }
                } finally {
                    onSelectorThread.set(Boolean.FALSE);
                }
                return;
            }
            try {
                // If replaceSelector throws, the outer catch logs it and failCount stays at the
                // limit, so the next iteration tries the replacement again.
                if (failCount >= JeusNetProperties.SELECT_FAIL_LIMIT) {
                    selector = replaceSelector();
                }
                long startTime = System.currentTimeMillis();
                int selected;
                Set<SelectionKey> selectedKeys;
                try {
                    // do not block while pending reads or queued tasks remain
                    if (!keysForPendingRead.isEmpty() || taskQueue.peek() != null) {
                        selected = selector.selectNow();
                    } else {
                        selected = selector.select(selectTimeout);
                    }
                    selectedKeys = selector.selectedKeys();

                    // If selectedKeys is empty (select method result) and selector is woken up within selectTimeout,
                    // the above condition indicates that this selector can be problematic.
                    boolean noEvent = selected == 0 && selectedKeys.isEmpty() && keysForPendingRead.isEmpty() && taskQueue.peek() == null;
                    // The elapsed time is measured only for empty selects; a select that brings
                    // work counts as 0 ms.
                    if (noEvent) {
                        elapsedTimeOfSelect = System.currentTimeMillis() - startTime;
                    } else {
                        elapsedTimeOfSelect = 0;
                    }
                    // An empty select that returns more than 10 ms before its timeout is an early
                    // wake-up. With a 1000 ms timeout, a return at 300 ms counts, while a return
                    // at 995 ms is a normal timeout and the round continues.
                    if (noEvent && elapsedTimeOfSelect < selectTimeout - 10) {
                        // Once the limit is reached, every further early wake sleeps and raises
                        // failCount, so after SELECT_FAIL_LIMIT such rounds the selector is
                        // replaced.
                        if (++wakeCount >= JeusNetProperties.SELECT_WAKE_LIMIT) {
                            handleWakeLimit(wakeCount);
                            failCount++;
                        }
                        continue;
                    }
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_Network._215_LEVEL)) {
                        logger.log(JeusMessage_Network._215_LEVEL, JeusMessage_Network._215, name, ioe);
                    }
                    failCount++;
                    continue;
                } catch (NullPointerException npe) {
                    // an NPE thrown from inside select is counted as a select failure
                    if (logger.isLoggable(JeusMessage_Network._208_LEVEL)) {
                        logger.log(JeusMessage_Network._208_LEVEL, JeusMessage_Network._208, name, npe);
                    }
                    failCount++;
                    continue;
                } catch (CancelledKeyException ex) {
                    // in any case that select method gets this exception (very rare),
                    // its data should handled after acquiring next selectedKeys list.
                    if (logger.isLoggable(JeusMessage_Network._209_LEVEL)) {
                        logger.log(JeusMessage_Network._209_LEVEL, JeusMessage_Network._209, name, ex);
                    }
                    failCount++;
                    continue;
                }
                // Reached only after a select that brought work or waited its full timeout, so
                // both counters restart.
                wakeCount = 0;
                failCount = 0;

                // destroySelector wakes the selector, so the flag is checked again here and the
                // teardown happens at the top of the loop.
                if (destroyed) {
                    continue; // try to destruct at next loop
                }

                // take at most one queued task per channel; a further task for the same channel
                // stays in the queue for the next round, which keeps the order of tasks per channel
                Map<AbstractSelectableChannel, SelectorTask> tasksByChannel = new HashMap<AbstractSelectableChannel, SelectorTask>();
                // Scanning stops at the first task whose channel is already taken, so later tasks
                // for other channels wait as well. Queue [A1, B1, A2, C1] runs A1 and B1 this
                // round and leaves A2 and C1.
                SelectorTask task = taskQueue.peek();
                while (task != null) {
                    AbstractSelectableChannel channel = task.getChannel();
                    if (tasksByChannel.containsKey(channel)) { // there is more than one task which is for same channel
                        break;
                    }
                    taskQueue.poll();
                    tasksByChannel.put(channel, task);
                    task = taskQueue.peek();
                }

                // Tasks run in HashMap order, so the queue order holds per channel but not across
                // channels within one round.
                for (SelectorTask channelTask : tasksByChannel.values()) {
                    try {
                        channelTask.doTask();
                    } catch (IOException e) {
                        // A failed handler task closes the handler with the cause; a failed
                        // channel task closes only the channel.
                        if (channelTask instanceof NIOSelector.SelectorTaskWithNIOStreamHandler) {
                            ((SelectorTaskWithNIOStreamHandler) channelTask).getHandler().close(e);
                        } else {
                            channelTask.getChannel().close();
                        }
                    } catch (RuntimeException e) {
                        // the other tasks taken this round still run
                        if (logger.isLoggable(JeusMessage_Network._210_LEVEL)) {
                            logger.log(JeusMessage_Network._210_LEVEL, JeusMessage_Network._210, name, e);
                        }
                    }
                }
                try {
                    // Pending reads go first, and their keys are removed from the selected set, so
                    // a key in both is handled once, as a read; any other readiness it has is
                    // reported again by a later select while it lasts.
                    if (!keysForPendingRead.isEmpty()) {
                        // Swapping in a new set lets runWaked add keys that still have data left
                        // without altering the set being iterated; they are handled next round.
                        Set<SelectionKey> drained = keysForPendingRead;
                        keysForPendingRead = new LinkedHashSet<SelectionKey>();
                        // selectedKeys: query live-view, because read-pending handlers do not remove from selector
                        selectedKeys.removeAll(drained);
                        processStreamHandlers(drained, true /* pending read */);
                    }
                    processStreamHandlers(selectedKeys, false /* selected */);
                    try {
                        // Runs once per round, after all handlers, unless processing threw; its
                        // failures are printed and never stop the loop.
                        if (postProcessor != null) {
                            postProcessor.run();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } finally {
                    // In a finally block, so a failure in processing still yields the next
                    // timeout.
                    if (idleTimeoutEnabled()) {
                        // An event round leaves elapsedTimeOfSelect at 0, so under steady traffic
                        // only the tick count triggers handling: tickCount goes 0 to 100 and
                        // handling happens every 101st round. A 1000 ms select that returns empty
                        // at 950 ms passes the second test (950 >= 900) at once.
                        if (tickCount == TICK_ROUND || elapsedTimeOfSelect >= selectTimeout - TICK_ROUND) {
                            // 1. idle timeout is enabled
                            // 2. idle timeout check tick reaches round count
                            // 3. or, elapsed time to select data is larger than selectTimeout
                            selectTimeout = idleTimeoutHandler.handleAndGetNextTimeout();
                            tickCount = 0;
                        } else {
                            selectTimeout = idleTimeoutHandler.getNextTimeoutWithoutHandling();
                            tickCount++;
                        }
                    }
                    // The event-timeout holders are handled every round; with idle handling
                    // enabled, the next select waits until the nearer of the two deadlines.
                    long nextEventTimeout = eventTimeoutHandler.handleAndGetNextTimeout();
                    selectTimeout = idleTimeoutEnabled() ? Math.min(selectTimeout, nextEventTimeout) : nextEventTimeout;
                }
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_Network._210_LEVEL)) {
                    logger.log(JeusMessage_Network._210_LEVEL, JeusMessage_Network._210, name, t);
                }
            }
        }
    }

    public int getRegisteredSocketNum() {
        return numOfSocket.get();
    }

    // isPending: keys come from the pending-read set and are handled as read-ready
    private void processStreamHandlers(Collection<SelectionKey> selectedKeys, boolean isPending) {
        // For selected keys, the iterator's remove takes the key out of the selector's selected
        // set, without which a later select would report it again; for the drained pending set it
        // only empties that local set.
        Iterator<SelectionKey> selectionKeyIterator = selectedKeys.iterator();
        while (selectionKeyIterator.hasNext()) {
            SelectionKey selectionKey = selectionKeyIterator.next();
            // keysForPendingRead can hold null, because notifySelectorAboutPendingRead and
            // NotifyingPendingRead add keyFor(selector) unchecked.
            if (selectionKey == null) {
                continue;
            }
            Object attachment = selectionKey.attachment();
            if (attachment instanceof NIOStreamHandler) {
                NIOStreamHandler nioStreamHandler = (NIOStreamHandler) attachment;
                int readyOps;
                try {
                    // Pending keys are treated as read-ready without reading readyOps; a cancelled
                    // selected key makes readyOps throw, which drops the handler.
                    readyOps = isPending ? SelectionKey.OP_READ : selectionKey.readyOps();
                } catch (CancelledKeyException ex) {
                    // key was cancelled; drop the handler from this selector
                    deregisterHandler(nioStreamHandler);
                    selectionKeyIterator.remove();
                    continue;
                }
                try {
                    // True means the handler left data unread, so its key goes into the new
                    // pending-read set and is read next round without waiting for readiness.
                    boolean hasRemain = runWaked(nioStreamHandler, readyOps);
                    if (hasRemain) {
                        // data remains to be read; handle it again as a pending read
                        keysForPendingRead.add(selectionKey);
                    }
                } finally {
                    selectionKeyIterator.remove();
                }
            } else {
                try {
                    // Keys that carry no NIOStreamHandler must carry an AcceptListener when
                    // acceptable and an EventListenerWrapper otherwise; the casts rely on this.
                    if (selectionKey.isAcceptable()) {
                        SocketChannel accepted = null;
                        try {
                            ServerSocketChannel serverSocketChannel = (ServerSocketChannel) selectionKey.channel();
                            accepted = serverSocketChannel.accept();
                            AcceptListener listener = (AcceptListener) attachment;
                            listener.onAccept(serverSocketChannel, accepted);
                        } catch (Throwable t) {
                            // A failure in accept or onAccept is logged and closes the accepted
                            // channel. The server channel stays registered.
                            if (logger.isLoggable(JeusMessage_Network._210_LEVEL)) {
                                logger.log(JeusMessage_Network._210_LEVEL, JeusMessage_Network._210, name, t);
                            }
                            if (accepted != null) {
                                try {
                                    accepted.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    } else {
                        AbstractSelectableChannel channel = (AbstractSelectableChannel) selectionKey.channel();
                        EventListenerWrapper wrapper = (EventListenerWrapper) attachment;
                        try {
                            // Connect, read and write readiness are checked in that order on the
                            // same key, so one pass can call several callbacks; access() is called
                            // after each read or write callback.
                            if (selectionKey.isConnectable() && channel instanceof SocketChannel) {
                                ((SocketChannel) channel).finishConnect();
                                wrapper.getEventListener().onConnect(channel);
                            }
                            if (selectionKey.isReadable()) {
                                wrapper.getEventListener().onRead(channel);
                                wrapper.access();
                            }
                            if (selectionKey.isWritable()) {
                                wrapper.getEventListener().onWrite(channel);
                                wrapper.access();
                            }
                        } catch (Throwable t) {
                            // if onConnect/onRead/onWrite throws any exception/error, onError method will be called
                            wrapper.getEventListener().onError(channel, t);
                            // After onError, the channel is deregistered directly through
                            // deregister0, since this runs on the selector thread.
                            try {
                                deregister(channel);
                            } catch (IOException ignore) {
                            }
                        }
                    }
                } finally {
                    selectionKeyIterator.remove();
                }
            }
        }
    }

    /**
     * Logs only when wakeCount is a multiple of SELECT_WAKE_LIMIT (at L, 2L, and so on, for a
     * limit L), but sleeps SELECT_WAKE_SLEEP milliseconds on every call to slow a spinning loop.
     */
    private void handleWakeLimit(long wakeCount) {
        if (logger.isLoggable(JeusMessage_Network._213_LEVEL) && ((wakeCount % JeusNetProperties.SELECT_WAKE_LIMIT) == 0)) {
            logger.log(JeusMessage_Network._213_LEVEL, JeusMessage_Network._213);
        }
        try {
            Thread.sleep(JeusNetProperties.SELECT_WAKE_SLEEP);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Moves each valid registration, with its interest set and attachment, to a freshly opened
     * selector, then swaps the field and closes the old one; invalid keys are dropped, and the
     * registered-socket count is left as it is.
     */
    private java.nio.channels.Selector replaceSelector() throws IOException {
        if (logger.isLoggable(JeusMessage_Network._206_LEVEL)) {
            logger.log(JeusMessage_Network._206_LEVEL, JeusMessage_Network._206, JeusNetProperties.SELECT_FAIL_LIMIT, name);
        }
        // should try to create a new selector and
        // all the active registrations on the underlying native selector must be
        // cancelled
        java.nio.channels.Selector newSelector = java.nio.channels.Selector.open();
        Set<SelectionKey> keys = selector.keys();
        Iterator<SelectionKey> its = keys.iterator();
        try {
            while (its.hasNext()) {
                SelectionKey oldSelectionKey = its.next();
                Object attachment = oldSelectionKey.attachment();
                AbstractSelectableChannel nioChannel = (AbstractSelectableChannel) oldSelectionKey.channel();
                try {
                    // The old key is cancelled before the channel is registered on the new
                    // selector; a channel that has been closed makes register throw
                    // ClosedChannelException.
                    if (oldSelectionKey.isValid()) {
                        int interestOps = oldSelectionKey.interestOps();
                        oldSelectionKey.cancel();
                        nioChannel.register(newSelector, interestOps, attachment);
                    }
                } catch (ClosedChannelException e) {
                    // Closed channels are dropped from the migration: stream handlers are closed,
                    // and other attachments are reported through onError and then deregistered.
                    if (attachment != null) {
                        if (attachment instanceof NIOStreamHandler) {
                            ((NIOStreamHandler) attachment).close(e);
                        } else {
                            ((EventListener) attachment).onError(nioChannel, e);
                            try {
                                deregister(nioChannel);
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A failed migration closes the new selector, so a retry does not leak it.
            try {
                newSelector.close();
            } catch (IOException ignore) {
            }
            throw t;
        }
        // The field is swapped only after every key has been moved, so a failure above leaves the
        // old selector in use.
        java.nio.channels.Selector old = selector;
        selector = newSelector;
        try {
            old.close();
        } catch (Exception ignore) {
        }
        if (logger.isLoggable(JeusMessage_Network._207_LEVEL)) {
            logger.log(JeusMessage_Network._207_LEVEL, JeusMessage_Network._207, name);
        }
        return newSelector;
    }

    /**
     * Returns true only when the handler's waked call reports unread data; closed, unregistered or
     * failing handlers return false.
     */
    private boolean runWaked(NIOStreamHandler streamHandler, int readyOps) {
        try {
            // A handler closed elsewhere still owns a key, so it is deregistered here;
            // deregisterHandler runs at once because this is the selector thread.
            if (streamHandler.isClosed()) {
                deregisterHandler(streamHandler);
                return false;
            }
            if (!streamHandler.isRegistered()) {
                return false;
            }
            // A handler that was deregistered but not closed gets no events, even though its key
            // may still be selected this round.
            return streamHandler.waked(readyOps);
        } catch (IOException ex) {
            if (ex instanceof PeerClosedDuringHandshakeException) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(JeusMessage_Network._211_LEVEL, JeusMessage_Network._211, streamHandler, name, ex);
                } else if (logger.isLoggable(JeusMessage_Network._223_LEVEL)) {
                    logger.log(JeusMessage_Network._223_LEVEL, JeusMessage_Network._223, streamHandler, name, ex.getMessage());
                }
            } else if (logger.isLoggable(JeusMessage_Network._211_LEVEL)) {
                logger.log(JeusMessage_Network._211_LEVEL, JeusMessage_Network._211, streamHandler, name, ex);
            }
            // The handler is deregistered even if close throws, so it leaves the selector in
            // either case.
            try {
                streamHandler.close(ex);
            } finally {
                deregisterHandler(streamHandler);
            }
            return false;
        }
    }

    /**
     * Names only the READ and WRITE bits, so OP_ACCEPT or OP_CONNECT alone gives "NONE";
     * OP_READ|OP_WRITE gives "READ & WRITE".
     */
    private String getInterestEventsName(int interestEvents) {
        StringBuilder builder = new StringBuilder();
        if ((interestEvents & SelectionKey.OP_READ) > 0) {
            builder.append("READ");
        }
        if ((interestEvents & SelectionKey.OP_WRITE) > 0) {
            if (builder.length() > 0) {
                builder.append(" & WRITE");
            } else {
                builder.append("WRITE");
            }
        }
        if (builder.length() == 0) {
            builder.append("NONE");
        }
        return builder.toString();
    }

    public boolean isAlive() {
        return !destroyed;
    }

    /**
     * Reference counted through numOfUsage: from a count of 2, the first call leaves 1 and
     * returns, and the second reaches 0 and starts the teardown.
     */
    public void destroySelector() {
        if (numOfUsage.decrementAndGet() > 0) {
            return;
        }
        destroyed = true;
        try {
            selector.wakeup(); // destruction will be done in 'selectorThread'
        } catch (ClosedSelectorException ignore) {
        }
    }

    public int getSelectorType() {
        return NIOStreamHandler.SELECTOR_TYPE;
    }

    public String toString() {
        return name;
    }

    /**
     * Socket channels registered through the EventProvider methods, keyed by their remote address
     * when it is known at registration time.
     */
    private ConcurrentMap<SocketAddress, SocketChannel> registeredChannelMap = new ConcurrentHashMap<SocketAddress, SocketChannel>();
    /**
     * Non-socket channels other than server sockets, keyed by the id that register returns.
     */
    private ConcurrentMap<Integer, AbstractSelectableChannel> registeredPipeMap = new ConcurrentHashMap<Integer, AbstractSelectableChannel>();
    /**
     * Ids come from incrementAndGet and so start at 1; 0 is returned for socket channels or
     * channels already registered, and -1 is used internally for server sockets.
     */
    private final AtomicInteger counter = new AtomicInteger();

    // ===============================================
    // EventProvider implementation
    // ===============================================

    private class RegistrationChannel extends SelectorTask {
        private Object attachment;
        private int interestOps;
        private int id;

        RegistrationChannel(AbstractSelectableChannel channel, Object attachment, int interestOps, int id) {
            super(channel);
            this.attachment = attachment;
            this.interestOps = interestOps;
            this.id = id;
        }

        public void doTask() throws IOException {
            NIOSelector.this.register0(channel, attachment, this.interestOps, this.id);
        }
    }

    private class DeregistrationChannel extends SelectorTask {
        DeregistrationChannel(AbstractSelectableChannel channel) {
            super(channel);
        }

        public void doTask() throws IOException {
            NIOSelector.this.deregister0(channel);
        }
    }

    private class UpdatingChannel extends SelectorTask {
        private int interestOps;

        UpdatingChannel(AbstractSelectableChannel channel, int interestOps) {
            super(channel);
            this.interestOps = interestOps;
        }

        public void doTask() throws IOException {
            NIOSelector.this.update0(channel, interestOps);
        }
    }

    private class UpdatingChannelIdleTimeout extends SelectorTask {
        private long newIdleTimeout;

        UpdatingChannelIdleTimeout(AbstractSelectableChannel channel, long newIdleTimeout) {
            super(channel);
            this.newIdleTimeout = newIdleTimeout;
        }

        void doTask() throws IOException {
            NIOSelector.this.updateIdleTimeout0(channel, newIdleTimeout);
        }
    }

    private class StoppingChannelIdleTimeoutProcess extends SelectorTask {
        StoppingChannelIdleTimeoutProcess(AbstractSelectableChannel channel) {
            super(channel);
        }

        void doTask() throws IOException {
            NIOSelector.this.stopIdleTimeoutProcess0(channel);
        }
    }

    /**
     * The AcceptListener itself is the attachment, without a wrapper, which sends its keys to the
     * accept branch of processStreamHandlers.
     */
    public void register(ServerSocketChannel serverSocketChannel, AcceptListener listener) throws IOException {
        if (isRunningOnSelectorThread()) {
            register0(serverSocketChannel, listener, SelectionKey.OP_ACCEPT, -1);
        } else {
            taskQueue.add(new RegistrationChannel(serverSocketChannel, listener, SelectionKey.OP_ACCEPT, -1));
            selector.wakeup();
        }
    }

    public void deregister(ServerSocketChannel serverSocketChannel) throws IOException {
        if (isRunningOnSelectorThread()) {
            deregister0(serverSocketChannel);
        } else {
            taskQueue.add(new DeregistrationChannel(serverSocketChannel));
            selector.wakeup();
        }
    }

    public int register(AbstractSelectableChannel channel, EventListener listener, int interestOps) throws IOException {
        return register(channel, listener, interestOps, 0L);
    }

    public int register(AbstractSelectableChannel channel, EventListener listener, int interestOps, long idleTimeout) throws IOException {
        // A new id is drawn only when the channel has no key on this selector at call time and is
        // not a SocketChannel.
        int id = 0;
        if (channel.keyFor(selector) == null) {
            if (!(channel instanceof SocketChannel)) {
                id = counter.incrementAndGet();
            }
        }
        logger.severe("[DEBUG] registering a channel " + channel + ", listener " + listener.getClass() + ", interestOps " + interestOps + ", idleTimeout " + idleTimeout);
        if (!(listener instanceof IdleTimeoutListener)) {
            logger.severe("[DEBUG] given listener " + listener + "does not implement IdleTimeoutListener, idleTimeout would be set to 0.");
        }
        // The idle timeout is kept only for listeners that implement IdleTimeoutListener; any
        // other listener gets 0.
        Object attachment = new EventListenerWrapper(channel, listener, listener instanceof IdleTimeoutListener ? idleTimeout : 0);
        if (isRunningOnSelectorThread()) {
            register0(channel, attachment, interestOps, id);
        } else {
            taskQueue.add(new RegistrationChannel(channel, attachment, interestOps, id));
            selector.wakeup();
        }

        // When the registration was queued, the id is returned before the channel is in
        // registeredPipeMap, so looking it up by id gives null until a later loop round runs the
        // task.
        return id;
    }

    private void register0(AbstractSelectableChannel channel, Object attachment, int interestOps, int id) throws IOException {
        // Registering a channel that already has a key on this selector replaces its interest set
        // and attachment rather than adding a second key.
        channel.register(selector, interestOps, attachment);
        if (channel instanceof SocketChannel) {
            SocketChannel socketChannel = (SocketChannel) channel;
            if (socketChannel.getRemoteAddress() != null) {
                registeredChannelMap.put(socketChannel.getRemoteAddress(), socketChannel);
            }
            // A socket channel's attachment must be an IdleTimeoutHolder, or this cast throws.
            IdleTimeoutHolder holder = (IdleTimeoutHolder) attachment;
            if (idleTimeoutEnabled()) {
                idleTimeoutHandler.add(holder);
            }
        } else {
            if (id != -1) { // -1 marks a server socket channel, which is not kept in the pipe map
                registeredPipeMap.put(id, channel);
            }
        }
    }

    public void deregister(AbstractSelectableChannel channel) throws IOException {
        if (isRunningOnSelectorThread()) {
            deregister0(channel);
        } else {
            taskQueue.add(new DeregistrationChannel(channel));
            selector.wakeup();
        }
    }

    private void deregister0(AbstractSelectableChannel channel) throws IOException {
        // Unregistered channels are ignored; cancelling an already cancelled key has no further
        // effect.
        SelectionKey key = channel.keyFor(selector);
        if (key == null) {
            return;
        }
        key.cancel(); // if already cancelled, do nothing
        if (channel instanceof SocketChannel) {
            SocketChannel socketChannel = (SocketChannel) channel;
            if (socketChannel.getRemoteAddress() != null) {
                registeredChannelMap.remove(socketChannel.getRemoteAddress());
            }
            if (idleTimeoutEnabled()) {
                idleTimeoutHandler.remove((IdleTimeoutHolder) key.attachment());
            }
        } else {
            // Pipe entries are found by a linear scan of the map values, and only the first match
            // is removed.
            Iterator<AbstractSelectableChannel> channels = registeredPipeMap.values().iterator();
            while (channels.hasNext()) {
                AbstractSelectableChannel current = channels.next();
                if (current.equals(channel)) {
                    channels.remove();
                    return;
                }
            }
        }
    }

    public void updateInterestOps(AbstractSelectableChannel channel, int interestOps) throws IOException {
        if (isRunningOnSelectorThread()) {
            update0(channel, interestOps);
        } else {
            taskQueue.add(new UpdatingChannel(channel, interestOps));
            selector.wakeup();
        }
    }

    /**
     * Unregistered channels are ignored; a cancelled key makes interestOps throw
     * CancelledKeyException, which a queued task only logs.
     */
    private void update0(AbstractSelectableChannel channel, int interestOps) throws IOException {
        SelectionKey key = channel.keyFor(selector);
        if (key != null) {
            key.interestOps(interestOps);
        }
    }

    public void updateIdleTimeout(AbstractSelectableChannel channel, long newIdleTimeout) {
        logger.severe("[DEBUG] updating a channel " + channel + ", newIdleTimeout " + newIdleTimeout);
        if (isRunningOnSelectorThread()) {
            updateIdleTimeout0(channel, newIdleTimeout);
        } else {
            taskQueue.add(new UpdatingChannelIdleTimeout(channel, newIdleTimeout));
            selector.wakeup();
        }
    }

    /**
     * Does nothing when the channel is not registered or idle handling is disabled.
     */
    private void updateIdleTimeout0(AbstractSelectableChannel channel, long newIdleTimeout) {
        SelectionKey key = channel.keyFor(selector);
        if (key == null || !idleTimeoutEnabled()) {
            return;
        }
        idleTimeoutHandler.updateTimeout((IdleTimeoutHolder) key.attachment(), newIdleTimeout);
    }

    public void stopIdleTimeoutProcess(AbstractSelectableChannel channel) {
        if (isRunningOnSelectorThread()) {
            stopIdleTimeoutProcess0(channel);
        } else {
            taskQueue.add(new StoppingChannelIdleTimeoutProcess(channel));
            selector.wakeup();
        }
    }

    /**
     * Same guards as updateIdleTimeout0, after which the attachment is taken out of the idle list.
     */
    private void stopIdleTimeoutProcess0(AbstractSelectableChannel channel) {
        SelectionKey key = channel.keyFor(selector);
        if (key == null || !idleTimeoutEnabled()) {
            return;
        }
        idleTimeoutHandler.remove((IdleTimeoutHolder) key.attachment());
    }

    public void registerPostProcessor(Runnable runnable) throws IOException {
        // Replaces any earlier post-processor; the loop reads the volatile field once per round.
        this.postProcessor = runnable;
    }

    public SocketChannel getRegisteredChannel(SocketAddress address) {
        return registeredChannelMap.get(address);
    }

    /**
     * Returns null when no channel is mapped to the address or the mapped channel has no key on
     * the current selector; otherwise it returns the listener inside the wrapper.
     */
    public EventListener getRegisteredAttachment(SocketAddress address) {
        SocketChannel channel = getRegisteredChannel(address);
        if (channel == null) {
            return null;
        }
        SelectionKey key = channel.keyFor(selector);
        if (key == null) {
            return null;
        }
        Object attachment = key.attachment();
        return attachment == null ? null : ((EventListenerWrapper) attachment).getEventListener();
    }

    public AbstractSelectableChannel getRegisteredChannel(int id) {
        return registeredPipeMap.get(id);
    }

    /**
     * Same lookup as the address variant, using the id that register returned.
     */
    public EventListener getRegisteredAttachment(int id) {
        AbstractSelectableChannel channel = getRegisteredChannel(id);
        if (channel == null) {
            return null;
        }
        SelectionKey key = channel.keyFor(selector);
        if (key == null) {
            return null;
        }
        Object attachment = key.attachment();
        return attachment == null ? null : ((EventListenerWrapper) attachment).getEventListener();
    }

    // ===============================================
    // IdleEventProvider implementation
    // ===============================================

    private class EventTimeoutTask extends SelectorTask {
        /**
         * Built with a null channel, so all such tasks share the null key of the per-round map and
         * at most one runs per round, in queue order.
         */
        private final Runnable action;

        EventTimeoutTask(Runnable action) {
            super(null);
            this.action = action;
        }

        void doTask() {
            action.run();
        }
    }

    /**
     * Keeps every access to eventTimeoutHandler on the selector thread, either by running the
     * action now or by queuing it for the task phase.
     */
    private void runOnSelectorThread(Runnable action) {
        if (isRunningOnSelectorThread()) {
            action.run();
        } else {
            taskQueue.add(new EventTimeoutTask(action));
            selector.wakeup();
        }
    }

    public void registerIdleTimeoutHolder(jeus.io.event.IdleTimeoutHolder holder) {
        runOnSelectorThread(() -> eventTimeoutHandler.register(holder));
    }

    public void deregisterIdleTimeoutHolder(jeus.io.event.IdleTimeoutHolder holder) {
        runOnSelectorThread(() -> eventTimeoutHandler.deregister(holder));
    }

    public void updateIdleTimeout(jeus.io.event.IdleTimeoutHolder holder, long newTimeout) {
        runOnSelectorThread(() -> eventTimeoutHandler.updateTimeout(holder, newTimeout));
    }

    /**
     * Volatile because registerPostProcessor may run on any thread while the loop reads it.
     */
    private volatile Runnable postProcessor;
}
