package io.netty.channel;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.nettyhttp.AttrKeys;
import valvadex.nettyhttp.NettyHttpcHelper;

/**
 * Client-side safety net: when the pipeline fires exceptionCaught while an
 * HTTP call is still pending on the channel, the call is ended with the
 * exception. The original handler always runs afterwards.
 */
@Weaving
public abstract class ChannelInboundHandlerAdapter {
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            Channel ch = ctx != null ? ctx.channel() : null;
            if (ch != null) {
                // getAndSet(null) claims the pending call atomically, so only one of the decoder,
                // channelInactive or exceptionCaught paths ends it.
                Object stat = ch.attr(AttrKeys.VALVADEX_HTTPC).getAndSet(null);
                if (stat != null) {
                    NettyHttpcHelper.end(stat, 0, null, cause);
                    // Clearing the stash makes the next request on this channel fall back to its
                    // thread's context.
                    ch.attr(AttrKeys.VALVADEX_TRACECONTEXT).set(null);
                    NettyHttpcHelper.debug("inbound exceptionCaught: cleanup-end thr=" + cause);
                }
            }
        } catch (Throwable t) {
            NettyHttpcHelper.error("inbound exceptionCaught", t);
        }
        // This call sits outside the try, so the original handler always runs and its exceptions
        // propagate unchanged.
        OriginMethod.call();
    }
}
