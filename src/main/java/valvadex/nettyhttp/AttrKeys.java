package valvadex.nettyhttp;

import io.netty.util.AttributeKey;

/**
 * Per-channel carriers for the pending HTTP call and for the TraceContext
 * that was active on the calling thread when Bootstrap.connect() was invoked.
 *
 * The call handle is kept on the channel rather than on a handler field so
 * the encoder and decoder can share it.
 */
public class AttrKeys {
    /**
     * valueOf returns the same key for the same name, so every woven class shares one slot per
     * channel. The name must stay unique.
     */
    public static final AttributeKey<Object> VALVADEX_HTTPC =
        AttributeKey.valueOf("VALVADEX_HTTPC_NETTY");

    /**
     * This slot holds a TraceContext but is typed Object, so readers check it with instanceof.
     */
    public static final AttributeKey<Object> VALVADEX_TRACECONTEXT =
        AttributeKey.valueOf("VALVADEX_TRACECONTEXT_NETTY");
}
