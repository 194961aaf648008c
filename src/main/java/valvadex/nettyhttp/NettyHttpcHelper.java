package valvadex.nettyhttp;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;

/**
 * Shared static helper used by the Netty 4.x @Weaving classes.
 */
public class NettyHttpcHelper {
    private static final String TAG = "NettyHttp";
    private static final int ERROR_INTERVAL_SEC = 10;

    /**
     * hostPortFromChannel always fills this with a non-null host ("" when unknown) and a non-null
     * uri ("/" when missing).
     */
    public static final class HttpcTarget {
        public final String host;
        public final int port;
        public final String uri;
        public HttpcTarget(String host, int port, String uri) {
            this.host = host; this.port = port; this.uri = uri;
        }
    }

    /**
     * The flag is re-read on every call and reloaded on configuration change, so debug output can
     * be toggled at runtime.
     */
    public static void debug(String msg) {
        if (WeaveConf.debug_netty_http_enabled) {
            Logger.println(TAG, msg);
        }
    }

    public static void error(String msg, Throwable t) {
        Logger.println(TAG, ERROR_INTERVAL_SEC, msg, t);
    }

    /**
     * Any parse failure, including null, empty, non-numeric or out-of-int-range text, returns the
     * fallback.
     */
    public static int parseIntSafe(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (Throwable t) { return fallback; }
    }

    /**
     * Extracts (host, port, uri) from a Netty HttpRequest + Channel.
     *
     * Host and port come from the channel's remote address, overridden by the
     * Host header when present; the URI comes from req.uri().
     */
    public static HttpcTarget hostPortFromChannel(Channel ch, HttpRequest req) {
        String host = "";
        int port = 0;
        if (ch != null) {
            SocketAddress sa = ch.remoteAddress();
            if (sa instanceof InetSocketAddress) {
                InetSocketAddress addr = (InetSocketAddress) sa;
                // For an unresolved address getAddress is null and the host stays "", so start()
                // skips the call unless a Host header supplies a host.
                host = addr.getAddress() != null ? addr.getHostString() : "";
                port = addr.getPort();
            }
        }
        // Host header takes precedence when present.
        try {
            String hostHeader = req.headers().get(HttpHeaderNames.HOST);
            if (hostHeader != null && hostHeader.length() > 0) {
                // Last colon after any IPv6 closing bracket separates the port.
                int colon = hostHeader.lastIndexOf(':');
                // "example.com:8080" gives host example.com and port 8080. "[::1]:8443" gives host
                // "[::1]" and port 8443. "[::1]" alone has its last colon before the bracket, so
                // it is used whole and the channel's port is kept.
                if (colon > 0 && colon > hostHeader.lastIndexOf(']')) {
                    host = hostHeader.substring(0, colon);
                    // A non-numeric port keeps the port taken from the channel.
                    port = parseIntSafe(hostHeader.substring(colon + 1), port);
                } else {
                    host = hostHeader;
                }
            }
        } catch (Throwable ignore) {}

        String uri = req.uri();
        return new HttpcTarget(host == null ? "" : host, port, uri == null ? "/" : uri);
    }

    /**
     * Starts an HTTPC step without a channel. No synthetic context is created.
     *
     * @return the HttpcContext (opaque), or null if the call is not traced (e.g.
     *         no local trace context or unknown host).
     */
    public static Object start(String host, int port, String url, HttpHeaders headers, String driver) {
        // With no channel, only the current thread's context can be used.
        return start(host, port, url, headers, driver, null);
    }

    /**
     * Channel-aware variant. Resolves the trace context for the outbound call
     * using the precedence rule:
     *
     *   stashed (channel attr)  > local (current thread)  > skip
     *
     * The channel attribute is written by the Bootstrap.connect() hook and holds
     * the trace that was active on the connecting thread, so calls issued from
     * other threads still correlate with it.
     *
     * Limitation: if two calls overlap on the same channel, the second one's
     * context replaces the first's stash.
     */
    public static Object start(String host, int port, String url, HttpHeaders headers, String driver, Channel channel) {
        // Disabling the flag stops new steps, but calls already pending are still ended.
        if (!WeaveConf.trace_netty_http_enabled) return null;
        if (host == null || host.length() == 0) {
            // No meaningful endpoint — skip.
            debug("start: skip unknown host driver=" + driver + " url=" + url);
            return null;
        }

        // Resolve trace context with stash > local > skip precedence.
        TraceContext localCtx = TraceContextManager.getLocalContext();
        TraceContext stashCtx = null;
        if (channel != null) {
            Object stash = channel.attr(AttrKeys.VALVADEX_TRACECONTEXT).get();
            // The instanceof check treats both an empty slot and an unexpected value as having no
            // stash.
            if (stash instanceof TraceContext) stashCtx = (TraceContext) stash;
        }

        TraceContext ctx = null;
        boolean attached = false;
        boolean recovered = false;
        if (stashCtx != null) {
            // Attach the stashed context to this thread for the duration of the
            // start call; it is detached again in the finally block.
            ctx = stashCtx;
            // Attaching only when the contexts differ means the detach in finally never removes a
            // context the caller already had.
            if (ctx != localCtx) {
                TraceContextManager.attach(ctx);
                attached = true;
            }
            recovered = true;
        } else if (localCtx != null) {
            ctx = localCtx;
        } else {
            // No context to inherit; don't invent one.
            debug("start: no-trace driver=" + driver + " " + host + ":" + port + url);
            return null;
        }
        try {
            HttpcContext httpcCtx = TxHttpC.startHttpCall(new HttpCallSpec(host, port, url), true);
            // A null result means the transaction declined the step, which the log labels
            // closed-or-nested.
            if (httpcCtx == null) {
                debug("start: skip driver=" + driver + " " + host + ":" + port + url
                    + " ctx.txid=" + ctx.txid + " ctx.active=" + ctx.active_httpc_hash
                    + " (closed-or-nested)");
                return null;
            }
            HttpcStepX step = httpcCtx.step;
            step.driver = driver;

            // Injection comes after the step exists, because the caller and traceparent values are
            // derived from step.stepId.
            injectMtrace(headers, ctx, step);

            debug("start: driver=" + driver + " " + host + ":" + port + url
                + " txid=" + ctx.txid + " mtid=" + ctx.mtid
                + (recovered ? " recovered" : ""));
            return httpcCtx;
        } finally {
            // This detach sits in finally, so an exception in startHttpCall cannot leave the
            // stashed context attached to the current thread.
            if (attached) TraceContextManager.detach();
        }
    }

    /**
     * Closes an HTTPC step started by {@link #start}. Does nothing for a null handle.
     *
     * @param stat HttpcContext returned by start() (opaque), or null if not traced.
     */
    public static void end(Object stat, int status, String reason, Throwable thr) {
        if (stat == null) return;
        try {
            // End failures are logged and swallowed, because the callers are Netty handlers whose
            // own work must continue.
            TxHttpC.endHttpc(stat, status, reason, thr);
            debug("end: status=" + status + " reason=" + reason
                + (thr != null ? " thr=" + thr : ""));
        } catch (Throwable t) {
            error("end", t);
        }
    }

    /**
     * Records an HTTP call that failed before any request was decoded — e.g. a
     * connect failure reported through the Bootstrap's ChannelFuture — by
     * starting and immediately ending a step with the error.
     */
    public static void startError(String host, int port, String url, TraceContext ctx, Throwable thr) {
        if (!WeaveConf.trace_netty_http_enabled) return;
        // A null ctx leaves no transaction to attribute the step to, and a null thr leaves nothing
        // to record.
        if (ctx == null || thr == null) return;
        // Unlike start(), a missing host here is recorded as "unknown" rather than skipped, so
        // connect failures are never dropped.
        if (host == null || host.length() == 0) host = "unknown";

        boolean attached = false;
        try {
            TraceContext localCtx = TraceContextManager.getLocalContext();
            // The same attach rule as start() applies: attach only when the context isn't already
            // current, and detach only what was attached here.
            if (localCtx != ctx) {
                TraceContextManager.attach(ctx);
                attached = true;
            }
            HttpcContext httpcCtx = TxHttpC.startHttpCall(
                new HttpCallSpec(host, port, url == null ? "/" : url), true);
            if (httpcCtx == null) {
                debug("startError: skip-closed-or-nested " + host + ":" + port + url + " thr=" + thr);
                return;
            }
            HttpcStepX step = httpcCtx.step;
            step.driver = "Netty";
            // Status 0 with a null reason means no response was ever received.
            TxHttpC.endHttpc(httpcCtx, 0, null, thr);
            debug("startError: emitted " + host + ":" + port + url + " thr=" + thr);
        } catch (Throwable t) {
            error("startError", t);
        } finally {
            if (attached) TraceContextManager.detach();
        }
    }

    /**
     * Each header is written only when its flag is on and its value is non-null. Any failure is
     * logged and the request is still sent.
     */
    private static void injectMtrace(HttpHeaders headers, TraceContext ctx, HttpcStepX step) {
        try {
            if (!ConfMTrace.mtrace_enabled) return;
            if (headers == null) return;

            TraceHttpc.setRatedMtraceKey(ctx);

            setOrAdd(headers, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                setOrAdd(headers, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }
            // The caller header is sent only when the transaction has a non-zero mtid.
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
                setOrAdd(headers, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(step.stepId));
            }
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
                if (traceparent != null) {
                    setOrAdd(headers, ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                }
            }
        } catch (Throwable t) {
            error("inject", t);
        }
    }

    /**
     * set replaces every existing value, so re-encoding a request carries one value per key
     * instead of duplicates.
     */
    private static void setOrAdd(HttpHeaders headers, String key, String value) {
        if (value == null) return;
        if (headers.contains(key)) {
            headers.set(key, value);
        } else {
            headers.add(key, value);
        }
    }
}
