package io.netty.bootstrap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.nettyhttp.AttrKeys;
import valvadex.nettyhttp.NettyHttpcHelper;

/**
 * Netty 4.x client connect hook. Captures the calling thread's TraceContext
 * and stashes it on the returned ChannelFuture's channel via
 * {@link AttrKeys#VALVADEX_TRACECONTEXT}, so requests later written on that
 * channel from other threads can still be linked to the same transaction.
 */
@Weaving
public abstract class Bootstrap {
    /**
     * Only a failed connect is recorded. The listener is attached only when a context was stashed,
     * so untraced connects never produce a failure step.
     */
    private static final class ValvadexConnectFailureListener implements ChannelFutureListener {
        private final String host;
        private final int port;
        private final TraceContext ctx;

        ValvadexConnectFailureListener(String host, int port, TraceContext ctx) {
            this.host = host;
            this.port = port;
            this.ctx = ctx;
        }

        @Override
        public void operationComplete(ChannelFuture f) {
            try {
                Throwable cause = f.cause();
                // A successful connect leaves cause null, so nothing is recorded.
                if (cause == null) return;
                // No request exists yet at connect time, so the step is recorded against "/".
                NettyHttpcHelper.startError(host, port, "/", ctx, cause);
            } catch (Throwable t) {
                // Errors are logged here and never thrown back into Netty's listener notification.
                NettyHttpcHelper.error("bootstrap operationComplete", t);
            }
        }
    }

    public ChannelFuture connect(SocketAddress remoteAddress) {
        // The context is read on the calling thread before the original connect runs, so it
        // reflects the caller's transaction.
        TraceContext capturedCtx = safeGetLocalContext();
        ChannelFuture future = (ChannelFuture) OriginMethod.call();
        // The original future is returned unchanged whether or not stashing succeeds.
        stashContextOnChannel(capturedCtx, future, "connect(SocketAddress)", remoteAddress);
        return future;
    }

    // No-arg connect() uses the remote address configured on the Bootstrap.
    public ChannelFuture connect() {
        TraceContext capturedCtx = safeGetLocalContext();
        ChannelFuture future = (ChannelFuture) OriginMethod.call();
        // With no remote address, a failed connect is recorded with host "unknown" and port 0.
        stashContextOnChannel(capturedCtx, future, "connect()", null);
        return future;
    }

    /**
     * This never throws. A failure reads as null, which turns stashing into a no-op.
     */
    private static TraceContext safeGetLocalContext() {
        TraceContext result = null;
        try {
            result = TraceContextManager.getLocalContext();
        } catch (Throwable t) {
            NettyHttpcHelper.error("bootstrap getLocalContext", t);
        }
        return result;
    }

    private static void stashContextOnChannel(TraceContext ctx, ChannelFuture future, String via, SocketAddress remote) {
        try {
            // Without a context there is nothing to correlate, and the connect proceeds untraced.
            if (ctx == null || future == null) return;
            Channel ch = future.channel();
            if (ch == null) return;
            // The stash is written before the listener is attached, so it stays in place even if
            // attaching the listener fails.
            ch.attr(AttrKeys.VALVADEX_TRACECONTEXT).set(ctx);
            NettyHttpcHelper.debug("bootstrap " + via + ": stashed txid=" + ctx.txid
                + (remote != null ? " remote=" + remote : ""));
            attachFailureListener(future, ctx, remote);
        } catch (Throwable t) {
            NettyHttpcHelper.error("bootstrap " + via + " post-weave", t);
        }
    }

    /**
     * Records a failed connect (e.g. connection refused, DNS or handshake
     * failure) as an errored HTTP call, since such failures never reach the
     * decoder.
     *
     * Port 0 is used when the remote address isn't an InetSocketAddress.
     */
    private static void attachFailureListener(ChannelFuture future, TraceContext ctx, SocketAddress remote) {
        String h;
        int p;
        if (remote instanceof InetSocketAddress) {
            InetSocketAddress addr = (InetSocketAddress) remote;
            // getHostString returns the given hostname or literal without a reverse DNS lookup.
            h = addr.getHostString();
            p = addr.getPort();
        } else {
            // A non-IP address is recorded by its toString, with port 0.
            h = remote == null ? "" : remote.toString();
            p = 0;
        }
        try {
            // If the future has already completed, Netty notifies the listener right away.
            future.addListener(new ValvadexConnectFailureListener(h, p, ctx));
        } catch (Throwable t) {
            NettyHttpcHelper.error("bootstrap addListener", t);
        }
    }
}
