/*
 * Wraps another StreamContentHandlerCreator and forwards reader, writer and buffer creation to it
 * unchanged. The only added behaviour is in createTimeoutAction, which falls back to a ping-based
 * TimeoutActionForPing when the delegate supplies none.
 */
package jeus.net;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;

class StreamContentHandlerCreatorPingDecorator implements StreamContentHandlerCreator {
    private StreamContentHandlerCreator delegate;
    /**
     * Ping settings are used only to build the fallback timeout action; the forwarding methods
     * ignore them.
     */
    private long pingPeriod;
    private long pingTimeout;

    StreamContentHandlerCreatorPingDecorator(StreamContentHandlerCreator delegate, long pingPeriod, long pingTimeout) {
        this.delegate = delegate;
        this.pingPeriod = pingPeriod;
        this.pingTimeout = pingTimeout;
    }

    @Override
    public StreamContentReader createContentReader(StreamHandler streamHandler, int selectorType) throws IOException {
        return delegate.createContentReader(streamHandler, selectorType);
    }

    @Override
    public StreamContentWriter createContentWriter(StreamHandler streamHandler, int selectorType) {
        return delegate.createContentWriter(streamHandler, selectorType);
    }

    @Override
    public ByteBuffer createByteBuffer(int size) {
        return delegate.createByteBuffer(size);
    }

    @Override
    public Buffer createBuffer(int size) {
        return delegate.createBuffer(size);
    }

    @Override
    public TimeoutAction createTimeoutAction() {
        // A non-null action from the delegate always wins. Only a null result leads to a new
        // TimeoutActionForPing, built on every such call, so callers never share its pingSent
        // state.
        TimeoutAction timeoutAction = delegate.createTimeoutAction();

        return timeoutAction != null ? timeoutAction : new TimeoutActionForPing(pingPeriod, pingTimeout);
    }
}
