/*
 * Adds TLS to a non-blocking socket channel by driving an SSLEngine by hand. Encrypted bytes read
 * from the socket gather in inNetBuffer and are unwrapped into the plaintext readBuffer only once
 * a complete TLS record is held; this runs on the executor when called from the selector thread,
 * otherwise inline. Outgoing data is wrapped into outNetBuffer and flushed under outNetBufferLock,
 * which the handshake and close paths share. Any read or write that finds the handshake incomplete
 * runs doHandshake first, which parks the handler's interest ops in originalEventOps while it
 * waits and restores them at FINISHED. An optional ALPN provider picks the application protocol
 * from a server-side preference list.
 */
package jeus.io.impl.nio.handler;

import static javax.net.ssl.SSLEngineResult.HandshakeStatus;
import static javax.net.ssl.SSLEngineResult.Status;
import static jeus.io.log.JeusMessage_IO.*;
import static jeus.util.message.JeusMessageBundles.getMessage;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import jeus.io.CloseReason;
import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferUtils;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.log.DebugTrace;
import jeus.transport.unification.WrappedSSLSocket;
import jeus.util.logging.JeusLogger;

import org.eclipse.jetty.alpn.ALPN;

public class SSLSocketChannel extends JeusSocketChannel {
    private static final JeusLogger secureLogger = JeusLogger.getLogger("jeus.io.nio.secure");
    /**
     * Zero-length source for wrap calls that only need to emit handshake or close_notify records.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
    /**
     * A TLS record header is 5 bytes (content type, two version bytes, two length bytes);
     * getTLSRecordSize needs all of them before it can read the length.
     */
    private static final int HEADER_LENGTH = 5;
    private final SSLEngine sslEngine;
    private List<String> alpnList;
    /**
     * Runs Unwrapper and DelegatedSSLEngineTaskProcessor off the selector thread.
     */
    public final ExecutorService executor;
    /**
     * -1 means no interest set is saved; getOriginalEventAndSet fills it at the first handshake
     * stall and FINISHED restores it and resets it to -1.
     */
    private int originalEventOps = -1;
    private int appBufferSize;
    private int netBufferSize;

    /**
     * Holds ciphertext not yet unwrapped, kept in write mode between calls (position = bytes
     * held); each flip is followed by a compact. Not final because resizeInNetBuffer replaces it.
     */
    private ByteBuffer inNetBuffer;
    /**
     * Kept in read mode: remaining() is wrapped bytes not yet sent to the socket.
     */
    private final ByteBuffer outNetBuffer;
    private final Object outNetBufferLock = new Object();
    /**
     * Set by makeImplicitReadFuture when a read must wait for delegated tasks; marked done at
     * FINISHED and cancelled on handshake errors and on close.
     */
    ReadSync implicitReadFuture;
    /**
     * Set by the ALPN select callback when a protocol from alpnList matches one the client
     * offered.
     */
    private boolean isAlpnApplied;

    public SSLSocketChannel(Socket socket, SSLEngine sslEngine, ExecutorService executor) throws IOException {
        super(socket);
        this.sslEngine = sslEngine;
        this.executor = executor;
        // Both network buffers are sized from the engine's current session packet size.
        updateBufferSizes();
        inNetBuffer = ByteBuffer.allocateDirect(netBufferSize);
        outNetBuffer = ByteBuffer.allocateDirect(netBufferSize);
        // A zero limit makes the read-mode buffer empty, so flushWriteBuffer and the hasRemaining
        // checks see nothing pending to send.
        outNetBuffer.limit(0);
        bufferSize = netBufferSize;
    }

    /**
     * Same as the three-argument constructor, plus an ALPN provider registered against this
     * engine.
     */
    public SSLSocketChannel(Socket socket, SSLEngine sslEngine, List<String> alpnList, ExecutorService executor) throws IOException {
        this(socket, sslEngine, executor);

        this.alpnList = alpnList;

        ALPN.put(sslEngine, new ALPN.ServerProvider() {
            @Override
            public void unsupported() {
                // Dropping the registration keeps the provider from staying attached to the engine
                // when the client offers no ALPN.
                ALPN.remove(sslEngine);
            }

            @Override
            public String select(List<String> protocols) {
                // The registration is dropped before choosing, whether or not a protocol matches.
                ALPN.remove(sslEngine);

                if (alpnList != null && !alpnList.isEmpty()) {
                    // Server preference order wins: with alpnList [h2, http/1.1] and the client
                    // offering [http/1.1, h2], h2 is returned. If none match, null is returned and
                    // isAlpnApplied stays false.
                    for (String alpnProtocol : alpnList) {
                        if (protocols.contains(alpnProtocol)) {
                            isAlpnApplied = true;
                            return alpnProtocol;
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Re-read after underflow or overflow because the session's sizes can grow during and after
     * the handshake.
     */
    private void updateBufferSizes() {
        netBufferSize = sslEngine.getSession().getPacketBufferSize();
        appBufferSize = sslEngine.getSession().getApplicationBufferSize();
    }

    @Override
    public void initializeReadBuffer() {
        // Plaintext buffer is created lazily at the session's application buffer size.
        if (readBuffer == null) {
            readBuffer = Buffer.allocate(appBufferSize);
        }
    }

    @Override
    public void compactReadBuffer() {
        if (readBuffer != null) {
            readBuffer.compact();
        }
    }

    /**
     * Called when the socket is readable: reads what is available, advances the handshake if
     * needed, and unwraps only once a whole record is held. An exception is not thrown to the
     * caller; it closes the handler instead.
     */
    @Override
    public void fillReadBuffer(NIOStreamHandler nioStreamHandler) throws IOException {
        int read;
        try {
            read = channel.read(inNetBuffer);
            // -1 means the peer closed its side; the handler is closed with an EOFException.
            if (read == -1) {
                nioStreamHandler.close(new EOFException());
                return;
            }
            if (secureLogger.isLoggable(_111_LEVEL)) {
                secureLogger.log(_111_LEVEL, _111, read);
            }
            if (!isHandShakeCompleted()) {
                // A negative result means the handshake is still waiting for data, a writable
                // socket or delegated tasks, and it has already rearranged the interest ops.
                HandshakeResult handshakeResult = doHandshake(null, null, 0, nioStreamHandler);
                if (handshakeResult.getResult() < 0) {
                    return;
                }
            }
            if (inNetBuffer.position() > 0) {
                inNetBuffer.flip();
                // With, say, 3 bytes held the length field is not yet readable; compact returns to
                // write mode so the next read appends.
                if (inNetBuffer.remaining() < HEADER_LENGTH) {
                    inNetBuffer.compact();
                    return;
                }
                // Header length bytes 0x01,0x00 give 256 + 5 = 261 bytes; with 200 held, the code
                // waits for more.
                int recordSize = getTLSRecordSize(inNetBuffer);
                if (inNetBuffer.remaining() < recordSize) {
                    inNetBuffer.compact();
                    return;
                }
                Runnable unwrapper = new Unwrapper(nioStreamHandler);
                // On the selector thread OP_READ is removed before handing off, so the selector
                // does not fire again while Unwrapper uses the buffers; Unwrapper re-adds it when
                // done. inNetBuffer is handed over in read mode, still flipped.
                if (nioStreamHandler.isRunningOnSelectorThread()) {
                    nioStreamHandler.removeEventOp(SelectionKey.OP_READ);
                    executor.execute(unwrapper);
                } else {
                    unwrapper.run();
                }
            } else if (readBuffer.position() > 0) {
                nioStreamHandler.onReadEvent();
            }
        } catch (Exception e) {
            nioStreamHandler.close(e);
        }
    }

    @Override
    public boolean flushWriteBuffer() throws IOException {
        // Stops when the socket accepts zero bytes (send buffer full); the rest stays in
        // outNetBuffer for a later call.
        while (outNetBuffer.hasRemaining()) {
            int write = channel.write(outNetBuffer);
            if (write == 0) {
                break;
            }
        }
        //returns whether all the buffer is flushed or not.
        return !outNetBuffer.hasRemaining();
    }

    /**
     * Grows inNetBuffer to the session packet size, keeping the bytes already held.
     */
    private void resizeInNetBuffer(){
        inNetBuffer = expandBuffer(inNetBuffer, netBufferSize);
    }

    /**
     * Expects originalBuffer in write mode: flip plus put copies the held bytes, and the result is
     * in write mode positioned after them. size must be at least the held byte count or put
     * overflows.
     */
    private ByteBuffer expandBuffer(ByteBuffer originalBuffer, int size){
        ByteBuffer buffer = originalBuffer.isDirect() ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
        originalBuffer.flip();
        buffer.put(originalBuffer);
        return buffer;
    }

    /**
     * Loops over the engine's handshake status until it must wait or finishes. Returns -1 while
     * waiting; at FINISHED returns the interest ops it restored, or 0 if none were saved.
     * Unexpected statuses throw SSLException after cancelling implicitReadFuture.
     */
    @Override
    public HandshakeResult doHandshake(final ByteBuffer[] buffers, final Object[] objectBuffers,
                                       int eventForImplicitHandshake, NIOStreamHandler nioStreamHandler) throws IOException {
        SSLEngineResult.Status status;
        SSLEngineResult result;
        HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
        if (secureLogger.isLoggable(_100_LEVEL)) {
            secureLogger.log(_100_LEVEL, _100, nioStreamHandler.getInterestEvents(), this.toString(), new DebugTrace());
        }
        while (true) {
            switch (hsStatus) {
                case NEED_UNWRAP:
                    if (secureLogger.isLoggable(_103_LEVEL)) {
                        secureLogger.log(_103_LEVEL, _103, this.toString());
                    }
                    // Flip to read the ciphertext; both branches compact back to write mode.
                    inNetBuffer.flip();
                    if (inNetBuffer.hasRemaining()) {
                        // Output goes to a temporary buffer that is then dropped; only the
                        // engine's state change is used here.
                        result = sslEngine.unwrap(inNetBuffer, ByteBuffer.allocate(appBufferSize));
                        inNetBuffer.compact();
                        if (secureLogger.isLoggable(_112_LEVEL)) {
                            secureLogger.log(_112_LEVEL, _112, result.getStatus(), result.getHandshakeStatus(), result.bytesConsumed(), result.bytesProduced());
                        }
                    } else {
                        // Nothing buffered: save the interest ops, listen only for OP_READ, and
                        // return -1 until the next read event.
                        inNetBuffer.compact();
                        this.getOriginalEventAndSet(eventForImplicitHandshake, SelectionKey.OP_READ, nioStreamHandler);
                        if (secureLogger.isLoggable(_104_LEVEL)) {
                            secureLogger.log(_104_LEVEL, _104, this.toString(), this.originalEventOps);
                        }
                        return new HandshakeResult(-1);
                    }
                    hsStatus = result.getHandshakeStatus();
                    status = result.getStatus();
                    switch (status) {
                        case OK:
                            break;
                        case BUFFER_UNDERFLOW:
                            // A partial record: grow inNetBuffer if the session needs larger
                            // packets, then wait for more bytes as in the empty case.
                            netBufferSize = sslEngine.getSession().getPacketBufferSize();
                            if(netBufferSize > inNetBuffer.capacity()){
                                resizeInNetBuffer();
                            }
                            this.getOriginalEventAndSet(eventForImplicitHandshake, SelectionKey.OP_READ, nioStreamHandler);
                            if (secureLogger.isLoggable(_104_LEVEL)) {
                                secureLogger.log(_104_LEVEL, _104, this.toString(), this.originalEventOps);
                            }
                            return new HandshakeResult(-1);
                        case BUFFER_OVERFLOW:
                            // Refreshing appBufferSize makes the next pass allocate a larger
                            // temporary buffer for the retried unwrap.
                            appBufferSize = sslEngine.getSession().getApplicationBufferSize();
                            break;
                        default:
                            IOException cause = new SSLException(getMessage(_3, new Object[]{status}));
                            if (implicitReadFuture != null) {
                                implicitReadFuture.cancel(cause);
                            }
                            throw cause;
                    }
                    break;
                case NEED_WRAP:
                    if (secureLogger.isLoggable(_103_LEVEL)) {
                        secureLogger.log(_103_LEVEL, _103, this.toString());
                    }
                    // This lock is shared with writeToChannel and close, which also fill
                    // outNetBuffer. Bytes of an earlier wrap still unsent leave first.
                    synchronized (outNetBufferLock) {
                        // clear() below would drop unsent bytes, so they are flushed first; if the
                        // socket cannot take them all, the handshake waits.
                        if (outNetBuffer.hasRemaining() && !flushWriteBuffer()) {
                            return new HandshakeResult(-1);
                        }
                        outNetBuffer.clear();
                        result = sslEngine.wrap(EMPTY_BUFFER, outNetBuffer);
                        outNetBuffer.flip();
                    }
                    if (secureLogger.isLoggable(_114_LEVEL)) {
                        secureLogger.log(_114_LEVEL, _114, result.getStatus(), result.getHandshakeStatus(), result.bytesConsumed(), result.bytesProduced());
                    }
                    hsStatus = result.getHandshakeStatus();
                    status = result.getStatus();
                    switch (status) {
                        case OK:
                            // If the socket takes only part of the record, the rest stays in
                            // outNetBuffer and -1 is returned.
                            if (!flushWriteBuffer()) {
                                return new HandshakeResult(-1);
                            }
                            break;
                        default:
                            IOException cause = new SSLException(getMessage(_4, new Object[]{status}));
                            if (implicitReadFuture != null) {
                                implicitReadFuture.cancel(cause);
                            }
                            throw cause;
                    }
                    break;
                case NEED_TASK:
                    if (secureLogger.isLoggable(_103_LEVEL)) {
                        secureLogger.log(_103_LEVEL, _103, this.toString());
                    }
                    // null means the tasks were handed to the executor; only a read-triggered
                    // handshake passes its ReadSync back so the reader can wait on it.
                    hsStatus = doTasks(objectBuffers, buffers, eventForImplicitHandshake, nioStreamHandler);
                    if(hsStatus == null){
                        ReadSync sync = null;
                        if (eventForImplicitHandshake == SelectionKey.OP_READ) {
                            sync = implicitReadFuture;
                        }
                        return new HandshakeResult(-1, sync);
                    }
                    break;
                case FINISHED: {
                    // A saved value of -1 is reported as 0, meaning there is nothing to restore.
                    int originalEventOps = this.originalEventOps;
                    if (secureLogger.isLoggable(_105_LEVEL)) {
                        secureLogger.log(_105_LEVEL, _105, new Object[]{this.toString(), nioStreamHandler, originalEventOps, inNetBuffer, readBuffer});
                    }
                    if (originalEventOps >= 0) {
                        nioStreamHandler.setEventOp(originalEventOps);
                        // Resetting to -1 lets a later stall save the interest set afresh.
                        this.originalEventOps = -1;
                    } else {
                        originalEventOps = 0;
                    }
                    if (socket instanceof WrappedSSLSocket) {
                        ((WrappedSSLSocket) socket).handshakeComplete();
                    }
                    // Transport synchronous closing can be possible
                    // when handshake is done but the context is under waiting for
                    // completing handshake. Moreover if handshake is already done while
                    // read request waiting for handshake, also read request should be notified.
                    ReadSync future = implicitReadFuture;
                    if (future != null) {
                        future.done();
                        // Clearing the field makes makeImplicitReadFuture create a new ReadSync
                        // for any later wait.
                        implicitReadFuture = null;
                    }
                    return new HandshakeResult(originalEventOps);
                }
                default:
                    // Any status not handled above, NOT_HANDSHAKING included, ends with
                    // SSLException.
                    throw new SSLException(getMessage(_5, new Object[]{sslEngine.getHandshakeStatus()}));
            }
        }
    }

    /**
     * Reuses the pending ReadSync, so concurrent waiters share one; a new one is built from the
     * socket's SO_TIMEOUT.
     */
    ReadSync makeImplicitReadFuture() throws SocketException {
        ReadSync sync = implicitReadFuture;
        if (sync == null) {
            sync = new ReadSync(channel.socket().getSoTimeout());
            implicitReadFuture = sync;
        }
        return sync;
    }

    /**
     * Saves the handler's interest ops only while none are saved, then sets the interest to event.
     * Example: interest OP_READ (1) and a write-triggered handshake (OP_WRITE, 4) save 5; FINISHED
     * restores 5 so the pending write resumes.
     */
    private void getOriginalEventAndSet(int eventForImplicitHandshake, int event, NIOStreamHandler nioStreamHandler)
            throws IOException {
        if (eventForImplicitHandshake == SelectionKey.OP_READ) {
            // If read interest is added while handshaking for read,
            // read will occur multiple selectors unnecessarily.
            eventForImplicitHandshake = 0;
        }
        int originalEventOps = this.originalEventOps;
        if (originalEventOps < 0) {
            originalEventOps = nioStreamHandler.getInterestEvents();
            if (eventForImplicitHandshake > 0) {
                originalEventOps |= eventForImplicitHandshake;
            }
            this.originalEventOps = originalEventOps;
        }
        nioStreamHandler.setEventOp(event);
    }

    @Override
    public boolean isHandShakeCompleted() {
        HandshakeStatus status = sslEngine.getHandshakeStatus();
        // NOT_HANDSHAKING covers both a finished handshake and one that never started.
        return HandshakeStatus.FINISHED == status || HandshakeStatus.NOT_HANDSHAKING == status;
    }

    @Override
    public boolean hasRemainingToWrite(Object[] objects) {
        // Wrapped bytes still in outNetBuffer count as unsent data.
        return super.hasRemainingToWrite(objects) || outNetBuffer.hasRemaining();
    }

    @Override
    public int readFromChannel(ByteBuffer userBuffer, NIOStreamHandler nioStreamHandler)
            throws IOException {
        return readFromChannel(new ByteBuffer[]{userBuffer}, nioStreamHandler);
    }

    /**
     * Returns the plaintext bytes copied, 0 when none are available or the handshake is pending,
     * and -1 at EOF or close_notify. Plaintext already in readBuffer is drained first, then whole
     * records are read and unwrapped.
     */
    @Override
    public int readFromChannel(ByteBuffer[] userBuffers, NIOStreamHandler nioStreamHandler)
            throws IOException {
        if (userBuffers == null) {
            throw new NullPointerException();
        }
        if(!BufferUtils.hasRemaining(userBuffers)){
            return 0;
        }
        if (!isHandShakeCompleted()) {
            HandshakeResult handshakeResult = doHandshake(userBuffers, null, SelectionKey.OP_READ, nioStreamHandler);
            // The selector thread must not block, so it returns 0; other threads block on the
            // ReadSync, which FINISHED marks done, and give up with 0 if the handshake is still
            // not complete.
            if (handshakeResult.getResult() < 0 && handshakeResult.getSync() != null) {
                // wait handshake complete if it's not running on selector thread
                if(nioStreamHandler.isRunningOnSelectorThread()){
                    return 0;
                }
                handshakeResult.getSync().waitDone();
                if (!isHandShakeCompleted()) {
                    return 0;
                }
            }
        }
        int totalByteRead = 0;
        int byteRead;

        // Plaintext left from earlier unwraps goes first; if it fills the user buffers, no socket
        // read is needed.
        byteRead = copyBufferFromReadIntermediateToUser(userBuffers);
        totalByteRead += byteRead;
        if(!BufferUtils.hasRemaining(userBuffers)){
            return totalByteRead;
        }


        SSLEngineResult result;
        if (secureLogger.isLoggable(_110_LEVEL)) {
            secureLogger.log(_110_LEVEL, _110, inNetBuffer, readBuffer, this.toString());
        }
        // Repeats while the last unwrap did not underflow, ciphertext remains, and the user
        // buffers still have room.
        do {

            // A full inNetBuffer skips the read but still tries to unwrap what it holds.
            if (inNetBuffer.hasRemaining()) {
                int read = channel.read(inNetBuffer);
                if (secureLogger.isLoggable(_111_LEVEL)) {
                    secureLogger.log(_111_LEVEL, _111, read);
                }
                if (read == -1) {  // -1 means EOF
                    return -1;
                }
            }
            inNetBuffer.flip();
            // clear() returns an emptied buffer to write mode.
            if (!inNetBuffer.hasRemaining()) { // all data unwrapped or not arrived yet
                inNetBuffer.clear();
                break;
            } else {
                // A partial header or record stays in inNetBuffer for the next call.
                if (inNetBuffer.remaining() < HEADER_LENGTH) {
                    inNetBuffer.compact();
                    break;
                }
                int dataSize = getTLSRecordSize(inNetBuffer);
                if (inNetBuffer.remaining() < dataSize) {
                    inNetBuffer.compact();
                    break;
                }
            }
            result = BufferUtils.unwrap(inNetBuffer, readBuffer, sslEngine);
            if (secureLogger.isLoggable(_112_LEVEL)) {
                secureLogger.log(_112_LEVEL, _112, result.getStatus(), result.getHandshakeStatus(),
                        result.bytesConsumed(), result.bytesProduced());
            }
            // Copying after each unwrap frees readBuffer for the next record.
            byteRead = copyBufferFromReadIntermediateToUser(userBuffers);
            totalByteRead += byteRead;
            inNetBuffer.compact();
            switch (result.getStatus()) {
                case OK:
                    break;
                case BUFFER_UNDERFLOW:
                    // The partial record is kept by compact; the larger buffer lets the rest
                    // arrive.
                    updateBufferSizes();
                    if(netBufferSize > inNetBuffer.capacity()){
                        resizeInNetBuffer();
                    }
                    break;
                case BUFFER_OVERFLOW:
                    // readBuffer is replaced with one of the new application size, and the same
                    // record is retried on the next pass.
                    updateBufferSizes();
                    readBuffer = Buffer.reallocate(readBuffer, appBufferSize);
                    break;
                case CLOSED:
                    return -1;
                default:
                    throw new SSLException(getMessage(_6, new Object[]{result.getStatus()}));
            }
        } while (!result.getStatus().equals(Status.BUFFER_UNDERFLOW) && inNetBuffer.position() > 0 && BufferUtils.hasRemaining(userBuffers));

        return totalByteRead;
    }

    // record length is held in bytes 3 and 4 of the TLS record header
    private int getTLSRecordSize(ByteBuffer buffer) {
        int len1 = buffer.get(3) & 0xff;
        int len2 = buffer.get(4) & 0xff;
        // Length bytes 0x40,0x00 give 16384 + 5 = 16389 bytes for the whole record.
        return (len1 << 8) + len2 + HEADER_LENGTH;
    }

    /**
     * Unwraps records held in inNetBuffer (received in read mode) into readBuffer, hands the
     * plaintext to the handler, then re-enables OP_READ. It runs on the executor from
     * fillReadBuffer or inline on the caller's thread.
     */
    private class Unwrapper implements Runnable{
        /**
         * Limits the buffer-overflow retry to one per Unwrapper.
         */
        private boolean bufferExtended = false;
        private NIOStreamHandler handler;
        Unwrapper(NIOStreamHandler nioStreamHandler){
            handler = nioStreamHandler;
        }
        @Override
        public void run() {
            try{
                SSLEngineResult result;
                do {
                    result = BufferUtils.unwrap(inNetBuffer, readBuffer, sslEngine);
                    // Back to write mode after each unwrap; the flip at the end of the pass
                    // restores read mode for the loop test.
                    inNetBuffer.compact();
                    if (secureLogger.isLoggable(_112_LEVEL)) {
                        secureLogger.log(_112_LEVEL, _112, result.getStatus(), result.getHandshakeStatus(),
                                result.bytesConsumed(), result.bytesProduced());
                    }
                    switch (result.getStatus()) {
                        case OK:
                            break;
                        case BUFFER_UNDERFLOW:
                            updateBufferSizes();
                            if(netBufferSize > inNetBuffer.capacity()){
                                resizeInNetBuffer();
                            }
                            break;
                        case BUFFER_OVERFLOW:
                            // After refreshing sizes, run starts over with inNetBuffer flipped
                            // back to read mode; a second overflow in the same Unwrapper throws
                            // SSLException.
                            if(!bufferExtended){
                                bufferExtended = true;
                                updateBufferSizes();
                                Buffer.reallocate(readBuffer, appBufferSize);
                                inNetBuffer.flip();
                                run();
                                return;
                            } else {
                                throw new SSLException("Unexpected buffer overflow");
                            }
                        case CLOSED:
                            // The peer sent close_notify: the handler closes, which closes this channel.
                            handler.close(new EOFException());
                            return;
                    }
                    inNetBuffer.flip();
                } while (!handler.isClosed() && !result.getStatus().equals(Status.BUFFER_UNDERFLOW) &&
                        inNetBuffer.hasRemaining() && readBuffer.hasRemaining());
                // Leaves inNetBuffer in write mode for the next socket read.
                inNetBuffer.compact();
                boolean msgExists = handler.onReadEvent();
                // In this case it returns without re-adding OP_READ.
                if(msgExists && handler.restrictSequentialProcess()){
                    return;
                }
                // A handler that is not registered but still holds plaintext is told about it
                // here, since no selector event will report it.
                if (!handler.isRegistered() && !handler.isClosed() && !isClosed() && readBuffer.position() > 0) {
                    handler.notifySelectorAboutPendingRead();
                }
                // Re-adds the OP_READ that fillReadBuffer removed before handing off.
                if (handler.isRegistered()) {
                    handler.addEventOp(SelectionKey.OP_READ);
                }
            }catch(IOException e){
                // Only IOException is caught here; it closes the handler.
                handler.close(e);
            }
        }
    }

    @Override
    public int writeToChannel(ByteBuffer mainBuffer, Object[] attachments, NIOStreamHandler nioStreamHandler)
            throws IOException {
        // The long byte count is narrowed to int for the single-buffer form.
        return (int) writeToChannel(new ByteBuffer[]{mainBuffer}, attachments, nioStreamHandler);
    }

    //returns amount of bytes consumed from srcs
    @Override
    public long writeToChannel(ByteBuffer[] srcs, Object[] attachments, NIOStreamHandler nioStreamHandler) throws IOException {
        // Writing after close fails with IOException rather than silently consuming data.
        if (closed) {
            throw new IOException("closed");
        }
        if (!isHandShakeCompleted()) {
            // A write-triggered handshake reports 0 bytes consumed while it waits; on the selector
            // thread doTasks queues the data with the handler.
            HandshakeResult handshakeResult = doHandshake(srcs, attachments, SelectionKey.OP_WRITE, nioStreamHandler);
            if (handshakeResult.getResult() < 0) {
                return 0;
            }
        }
        int bytesConsumed = 0;
        synchronized (outNetBufferLock) {
            // Earlier wrapped bytes must leave first; if they cannot, nothing new is wrapped and 0
            // is returned.
            if(outNetBuffer.hasRemaining() && !flushWriteBuffer()){
                return 0;
            }
            // With no sources this call only flushes.
            if (srcs == null || srcs.length == 0) {
                return 0;
            }
            outNetBuffer.clear();
            // bytesConsumed can be less than the bytes offered; the caller must resend the rest.
            SSLEngineResult result = sslEngine.wrap(srcs, outNetBuffer);

            outNetBuffer.flip();
            if (secureLogger.isLoggable(_114_LEVEL)) {
                secureLogger.log(_114_LEVEL, _114, result.getStatus(), result.getHandshakeStatus(),
                        result.bytesConsumed(), result.bytesProduced());
            }
            bytesConsumed = result.bytesConsumed();
            switch (result.getStatus()) {
                case OK:
                    if (outNetBuffer.hasRemaining()) {
                        flushWriteBuffer(); //if all the buffer is not flushed, does not matter
                    }
                    break;
                default:
                    // Any status other than OK, such as BUFFER_OVERFLOW or CLOSED, ends with
                    // SSLException.
                    throw new SSLException(getMessage(_7, new Object[]{result.getStatus()}));
            }
        }
        return bytesConsumed;
    }

    @Override
    public boolean hasIntermediateReadData() {
        // True when the channel is open and holds ciphertext, or when plaintext is held in
        // readBuffer.
        return !closed && inNetBuffer.position() > 0 || (readBuffer != null && readBuffer.position() > 0);
    }

    /**
     * On the selector thread it queues the write data or creates the read future, parks interest
     * ops with interest 0, hands the tasks to the executor and returns null. Otherwise it runs the
     * tasks inline and returns the engine's new status.
     */
    private HandshakeStatus doTasks(Object[] objectBuffers, ByteBuffer[] userbuffers, int eventForImplicitHandshake, NIOStreamHandler nioStreamHandler)
            throws IOException {
        Runnable runnable;
        boolean onSelectorThread = NIOSelector.onSelectorThread.get();
        if (onSelectorThread) {
            if (eventForImplicitHandshake == SelectionKey.OP_WRITE) {
                nioStreamHandler.addToWaitingListToBeWritten(objectBuffers, userbuffers);
            } else if (eventForImplicitHandshake == SelectionKey.OP_READ) {
                makeImplicitReadFuture();
            }
            // Interest 0 silences the selector for this channel while the tasks run elsewhere.
            this.getOriginalEventAndSet(eventForImplicitHandshake, 0, nioStreamHandler);
            executor.execute(new DelegatedSSLEngineTaskProcessor(this, nioStreamHandler));
            return null;
        } else {
            while ((runnable = sslEngine.getDelegatedTask()) != null) {
                runnable.run();
            }
            return sslEngine.getHandshakeStatus();
        }
    }

    /**
     * For a close without a cause, tries to send close_notify under the write lock. Any Throwable
     * there is ignored so implicitReadFuture is cancelled and super.close always runs.
     */
    @Override
    public void close(CloseReason reason) {
        if(closed){
            // can be called multiple times
            return;
        }
        try{
            // we shut down whole connection in any case
            synchronized (outNetBufferLock) {
                if (reason.getCause() == null){
                    // (here only local graceful close fine)
                    sslEngine.closeOutbound();

                    // If earlier wrapped bytes cannot be sent, close_notify is skipped and only
                    // logged.
                    if (outNetBuffer.hasRemaining() && !flushWriteBuffer()) {
                        if (secureLogger.isLoggable(_108_LEVEL)) {
                            secureLogger.log(_108_LEVEL, _108, this.toString());
                        }
                    } else {
                        outNetBuffer.clear();
                        SSLEngineResult result = sslEngine.wrap(EMPTY_BUFFER, outNetBuffer);
                        Status status = result.getStatus();
                        // After closeOutbound, wrap is expected to report CLOSED; the close_notify
                        // flush is best effort and its result is ignored.
                        if (status == Status.CLOSED) {
                            outNetBuffer.flip();
                            if (outNetBuffer.hasRemaining()) {
                                flushWriteBuffer();
                            }
                        } else {
                            if (secureLogger.isLoggable(_109_LEVEL)) {
                                secureLogger.log(_109_LEVEL, _109, status, this.toString());
                            }
                        }
                    }
                }
            }
        }catch (Throwable ignore){
            // ignored
        }
        if (implicitReadFuture != null) {
            // Releases a reader still waiting on the handshake.
            implicitReadFuture.cancel(null);
        }
        super.close(reason);
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    public ExecutorService getAssociatedExecutor() {
        return executor;
    }

    @Override
    public boolean isAlpnApplied() {
        return isAlpnApplied;
    }


    @Override
    public String toString(){
        // Adds the engine's handshake status, which the log messages above rely on.
        return super.toString() + ", status=" + sslEngine.getHandshakeStatus();
    }

    public SSLEngine getSSLEngine() {
        return sslEngine;
    }
}
