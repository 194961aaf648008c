package io.netty.handler.codec.http;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.nettyhttp.AttrKeys;
import valvadex.nettyhttp.NettyHttpcHelper;

/**
 * Client-side outbound request: starts an HTTP call when a request (not a
 * response) is encoded and stores it on the channel so the decoder can end it.
 */
@Weaving
public abstract class HttpObjectEncoder {
    /**
     * Tracing runs before the original encode, so trace headers injected in start() are written
     * with the request.
     */
    protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
        try {
            doEncode(ctx, msg);
        } catch (Throwable t) {
            NettyHttpcHelper.error("encode", t);
        }
        // This call sits outside the try, so encoder exceptions propagate unchanged.
        OriginMethod.call();
    }

    private static void doEncode(ChannelHandlerContext ctx, Object msg) {
        // Only requests start a call. A message that is both a request and a response is treated
        // as a response.
        if (!(msg instanceof HttpRequest) || (msg instanceof HttpResponse)) return;
        Channel ch = ctx != null ? ctx.channel() : null;

        // A call is already pending on this channel (not yet ended by the
        // decoder) — don't start a second one.
        if (ch != null && ch.attr(AttrKeys.VALVADEX_HTTPC).get() != null) {
            NettyHttpcHelper.debug("encode: idempotent-skip");
            return;
        }

        HttpRequest req = (HttpRequest) msg;
        NettyHttpcHelper.HttpcTarget tgt = NettyHttpcHelper.hostPortFromChannel(ch, req);
        // A null return means the request is untraced, so nothing is stored and the decoder finds
        // no handle.
        Object stat = NettyHttpcHelper.start(tgt.host, tgt.port, tgt.uri, req.headers(), "Netty", ch);
        // Only a non-null handle is stored, so after an untraced request the next request on the
        // channel is evaluated again.
        if (ch != null && stat != null) {
            ch.attr(AttrKeys.VALVADEX_HTTPC).set(stat);
        }
    }
}
