/*
 * Hooks the decoder's channelInactive so that a call still pending on the channel is ended before
 * Netty's own handling runs. It takes the call handle from the channel attribute shared with the
 * encoder, decoder and exceptionCaught hooks, ends it, clears the stashed trace context, and then
 * always runs the original method.
 */
package io.netty.handler.codec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.nettyhttp.AttrKeys;
import valvadex.nettyhttp.NettyHttpcHelper;

/**
 * Client-side safety net that fires when the channel becomes inactive: an
 * HTTP call still pending at that point is ended with an IOException.
 */
@Weaving
public abstract class ByteToMessageDecoder {
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        try {
            Channel ch = ctx != null ? ctx.channel() : null;
            if (ch != null) {
                // getAndSet(null) lets only one hook end a given call: whichever clears the shared
                // attribute first gets the handle, and the others see null.
                Object stat = ch.attr(AttrKeys.VALVADEX_HTTPC).getAndSet(null);
                if (stat != null) {
                    NettyHttpcHelper.end(stat, 0, null,
                        new IOException("channel inactive \u2014 peer closed before response"));
                    // Clearing the stash means a later request on this channel falls back to the
                    // current thread's context.
                    ch.attr(AttrKeys.VALVADEX_TRACECONTEXT).set(null);
                    NettyHttpcHelper.debug("decode channelInactive: cleanup-end");
                }
            }
        } catch (Throwable t) {
            NettyHttpcHelper.error("decode channelInactive", t);
        }
        // Sits outside the try, so instrumentation failures never stop Netty's inactive handling,
        // while its own exceptions still propagate.
        OriginMethod.call();
    }
}
