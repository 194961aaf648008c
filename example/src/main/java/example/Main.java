/*
 * Fetches each command-line URL with one HTTP/1.1 GET over Netty, one URL at a time, while a
 * TraceContext named after that URL is the main thread's current transaction, then prints every
 * step recorded on each context. All connections share one NIO event loop group. get builds a
 * fresh pipeline for each connection and blocks on a latch that only the channel going inactive
 * releases. Printing waits until the group has shut down, so steps ended from event-loop callbacks
 * are already in the lists.
 */
package example;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

/**
 * GETs each URL with a plain Netty 4.1 client, each in a transaction of its own, then prints the
 * steps that the plug-in recorded. Run it under the agent: see README.md.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        EventLoopGroup group = new NioEventLoopGroup();
        // Kept so each context can still be read after it has been detached.
        List<TraceContext> transactions = new ArrayList<>();
        for (String url : args) {
            // The agent's part: a transaction named after the URL, current on this thread.
            TraceContext ctx = new TraceContext(url);
            transactions.add(ctx);
            TraceContextManager.attach(ctx);
            // A malformed URL makes URI.create throw inside the try, so detach still runs before
            // main fails.
            try {
                get(group, URI.create(url));
            } finally {
                TraceContextManager.detach();
            }
        }
        // Every connect listener has run once the group is down.
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS).sync();
        for (TraceContext ctx : transactions) {
            for (HttpcStepX s : ctx.steps) {
                System.out.println("txid=" + ctx.txid + " driver=" + s.driver + " " + s.host + ":" + s.port
                    + " url=" + s.url + " status=" + s.status + " reason=" + s.reason
                    + " error=" + s.error + " elapsed=" + s.elapsed + "ms");
            }
        }
    }

    private static void get(EventLoopGroup group, URI uri) throws InterruptedException {
        // One count per connection; channelInactive below is its only countDown.
        CountDownLatch done = new CountDownLatch(1);
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
            .handler(new ChannelInitializer<SocketChannel>() {
                protected void initChannel(SocketChannel ch) {
                    // The read timeout comes first and raises ReadTimeoutException after 5 seconds
                    // with nothing read. exceptionCaught turns that into a close, so a silent
                    // server cannot block get forever.
                    ch.pipeline().addLast(new ReadTimeoutHandler(5), new HttpClientCodec(),
                        new SimpleChannelInboundHandler<HttpObject>() {
                            protected void channelRead0(ChannelHandlerContext c, HttpObject msg) {
                                // Closing after the last part of the response ends the exchange,
                                // so the connection is never reused; the close then leads to
                                // channelInactive.
                                if (msg instanceof LastHttpContent) c.close();
                            }

                            public void exceptionCaught(ChannelHandlerContext c, Throwable cause) {
                                c.close();
                            }

                            public void channelInactive(ChannelHandlerContext c) {
                                done.countDown();
                            }
                        });
                }
            });
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        // await, unlike sync, does not throw on a failed connect; the channel it returns is then
        // just not active.
        Channel ch = bootstrap.connect(uri.getHost(), port).await().channel();
        // A channel that never became active is never reported inactive, so waiting on the latch
        // here would block forever.
        if (!ch.isActive()) return;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
        FullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, path);
        // The raw authority keeps an explicit port, for example "h:8080".
        req.headers().set(HttpHeaderNames.HOST, uri.getRawAuthority());
        ch.writeAndFlush(req);
        // Returns after the close caused by the last content, by an error or by the server.
        done.await();
    }
}
