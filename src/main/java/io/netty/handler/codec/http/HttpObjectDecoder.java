/*
 * Wraps the HTTP decoder's decode so the channel's pending call is ended once the original method
 * returns or throws. A thrown error ends the call with status 0 and that error. Otherwise the
 * first HttpResponse in out ends it with its status. Both paths take the handle with
 * getAndSet(null) and clear the stashed trace context.
 */
package io.netty.handler.codec.http;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.nettyhttp.AttrKeys;
import valvadex.nettyhttp.NettyHttpcHelper;

/**
 * Ends the pending HTTP call on the channel once a response has been decoded,
 * or when the decoder throws.
 */
@Weaving
public abstract class HttpObjectDecoder {
    protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        Throwable decoderError = null;
        try {
            OriginMethod.call();
        } catch (Throwable t) {
            decoderError = t;
            // Rethrown unchanged so Netty still sees the decoder failure; the finally block
            // reports it first.
            throw t;
        } finally {
            emitEndIfResponseSeen(ctx, out, decoderError);
        }
    }

    /**
     * Swallows anything thrown while ending, so it cannot replace the decoder's exception from
     * inside the finally block.
     */
    private static void emitEndIfResponseSeen(ChannelHandlerContext ctx, List<Object> out, Throwable decoderError) {
        try {
            doEmitEnd(ctx, out, decoderError);
        } catch (Throwable t) {
            NettyHttpcHelper.error("decode end", t);
        }
    }

    private static void doEmitEnd(ChannelHandlerContext ctx, List<Object> out, Throwable decoderError) {
        Channel ch = ctx != null ? ctx.channel() : null;
        if (ch == null) return;

        // (1) decoder error path
        if (decoderError != null) {
            emitErrorEnd(ch, decoderError);
            return;
        }
        // A decode that added nothing, such as one holding only part of the response bytes, leaves
        // the call pending for a later decode.
        if (out == null || out.isEmpty()) return;

        // (2) normal HTTP response arrived on out[]
        for (int i = 0; i < out.size(); i++) {
            Object msg = out.get(i);
            if (msg instanceof HttpResponse) {
                // Only the first response ends the call; for out = [response 200 OK, content],
                // this calls end(stat, 200, "OK", null).
                emitResponseEnd(ch, (HttpResponse) msg);
                return;
            }
        }
    }

    private static void emitErrorEnd(Channel ch, Throwable decoderError) {
        Object stat = ch.attr(AttrKeys.VALVADEX_HTTPC).getAndSet(null);
        if (stat == null) return;
        // Status 0 with a null reason marks a call that got no usable response.
        NettyHttpcHelper.end(stat, 0, null, decoderError);
        ch.attr(AttrKeys.VALVADEX_TRACECONTEXT).set(null);
    }

    private static void emitResponseEnd(Channel ch, HttpResponse resp) {
        Object stat = ch.attr(AttrKeys.VALVADEX_HTTPC).getAndSet(null);
        if (stat == null) return;  // request was skipped (not sampled) or already closed
        NettyHttpcHelper.end(stat, resp.status().code(), resp.status().reasonPhrase(), null);
        ch.attr(AttrKeys.VALVADEX_TRACECONTEXT).set(null);
    }
}
