/*
 * Drives Netty client pipelines and checks the HttpcStepX steps that land in a per-test
 * TraceContext, the trace headers put on requests, and how configuration changes take effect. Most
 * tests use an EmbeddedChannel, whose handlers run on the calling thread. A few use real NIO
 * sockets on loopback to cover event-loop threads and failed connects. The context is attached
 * before each test and detached after it. Tests that change shared static settings (the config
 * file, ConfMTrace fields) restore them in finally blocks, so later tests see the defaults.
 */
package example;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.nettyhttp.AttrKeys;
import valvadex.nettyhttp.NettyHttpcHelper;
import valvadex.nettyhttp.WeaveConf;

/** The jobs and their rules, through Netty with the plug-in woven in by the agent stand-in. */
class NettyHttpTracingTest {
    /**
     * Static and single-threaded, shared by the real-socket tests and shut down once after all of
     * them.
     */
    private static final EventLoopGroup group = new NioEventLoopGroup(1);
    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
     * empty step list.
     */
    private final TraceContext ctx = new TraceContext("http://test/");

    @BeforeEach
    void attach() {
        TraceContextManager.attach(ctx);
    }

    @AfterEach
    void detach() {
        TraceContextManager.detach();
    }

    @AfterAll
    static void shutdown() {
        // Zero quiet period and at most 5 seconds; syncUninterruptibly waits until the group has
        // terminated.
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private static EmbeddedChannel channel() {
        // HttpClientCodec encodes the outbound requests and decodes the inbound bytes into
        // responses.
        return channel(new HttpClientCodec());
    }

    /** A client channel whose peer is 127.0.0.1:9999. */
    private static EmbeddedChannel channel(ChannelHandler... handlers) {
        return new EmbeddedChannel(handlers) {
            @Override
            protected SocketAddress remoteAddress0() {
                return new InetSocketAddress("127.0.0.1", 9999);
            }
        };
    }

    private static FullHttpRequest request(String uri) {
        // EMPTY_BUFFER ignores release, so the encoder releasing the request after a write does
        // not stop the same object from being written again.
        return new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri, Unpooled.EMPTY_BUFFER);
    }

    private static void respond(EmbeddedChannel ch, String statusLine) {
        // For example, "HTTP/1.1 404 Not Found" becomes the status line plus "Content-Length: 0"
        // and a blank line. A zero length lets the decoder finish the response at once without the
        // channel closing.
        ch.writeInbound(Unpooled.copiedBuffer(statusLine + "\r\nContent-Length: 0\r\n\r\n", US_ASCII));
    }

    private HttpcStepX onlyStep() {
        // Exactly one step, so a stray second call fails the test instead of hiding behind the
        // first.
        assertEquals(1, ctx.steps.size(), "steps");
        return ctx.steps.get(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds, checking before each sleep. It is used for
        // results produced on other threads, such as configuration reloads and event-loop
        // callbacks.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    @Test
    void configurationFileChangesArePickedUpWhileRunning() throws Exception {
        // Paths.get throws NullPointerException when the valvadex.config property is not set.
        Path conf = Paths.get(System.getProperty("valvadex.config"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        EmbeddedChannel ch = channel();
        try {
            // Writing replaces the whole file, so only keys in the new content differ from their
            // defaults.
            Files.write(conf, "debug_netty_http_enabled=true\n".getBytes(US_ASCII));
            await(() -> WeaveConf.debug_netty_http_enabled);
            // Captures standard output only around the write, where the start line is printed;
            // autoflush keeps the stream current.
            System.setOut(new PrintStream(printed, true));
            ch.writeOutbound(request("/debugged"));
            // Restored before the response so later output is not captured; finally restores it
            // again if an assertion fails first.
            System.setOut(stdout);
            respond(ch, "HTTP/1.1 200 OK");
            assertTrue(printed.toString().contains("[NettyHttp] start: driver=Netty 127.0.0.1:9999/debugged"), printed.toString());

            // Overwriting drops the debug key, so only tracing is switched off.
            Files.write(conf, "trace_netty_http_enabled=false\n".getBytes(US_ASCII));
            await(() -> !WeaveConf.trace_netty_http_enabled);
            ch.writeOutbound(request("/untraced"));
            respond(ch, "HTTP/1.1 200 OK");
            // The untraced request added no step; the only step left is the earlier debugged call.
            assertEquals("/debugged", onlyStep().url);
        } finally {
            System.setOut(stdout);
            Files.deleteIfExists(conf);
            // Deleting the file brings back the defaults. Waiting for them keeps later tests from
            // running with tracing off or debug on.
            await(() -> WeaveConf.trace_netty_http_enabled && !WeaveConf.debug_netty_http_enabled);
        }
    }

    @Test
    void requestIsTracedUntilItsResponseIsDecoded() {
        EmbeddedChannel ch = channel();
        ch.writeOutbound(request("/a?q=1"));
        // Nothing is recorded on write; the step ends only when the response is decoded.
        assertTrue(ctx.steps.isEmpty());
        respond(ch, "HTTP/1.1 404 Not Found");
        HttpcStepX step = onlyStep();
        // A 404 still counts as a completed call: its status and reason are recorded and the error
        // stays null.
        assertEquals("Netty 127.0.0.1:9999 /a?q=1 404 Not Found null",
            step.driver + " " + step.host + ":" + step.port + " " + step.url + " " + step.status + " " + step.reason + " " + step.error);
    }

    @Test
    void traceHeadersCarryOneValuePerKeyAndFollowTheirFlag() {
        EmbeddedChannel ch = channel();
        FullHttpRequest req = request("/a");
        // The same request goes out twice. Adding header values instead of setting them would show
        // up as two values per key below.
        for (int i = 0; i < 2; i++) {
            ch.writeOutbound(req);
            respond(ch, "HTTP/1.1 200 OK");
        }
        // The headers now on req are the ones from the second write, so the expected values use
        // the second step's id.
        long stepId = ctx.steps.get(1).stepId;
        assertEquals(Collections.singletonList(TraceContext.transferPOID()), req.headers().getAll("x-valvadex-poid"));
        assertEquals(Collections.singletonList(ctx.transferSPEC_URL1()), req.headers().getAll("x-valvadex-spec1"));
        assertEquals(Collections.singletonList(ctx.transferMTID_CALLERTX(stepId)), req.headers().getAll("x-valvadex-caller"));
        assertEquals(Collections.singletonList(ctx.trasferMTID_TRACEPARENT(stepId)), req.headers().getAll("traceparent"));

        int rate = ConfMTrace.mtrace_rate;
        // A zero rate on a freshly attached context: the caller and traceparent headers are left
        // out, and only poid and spec1 remain.
        ConfMTrace.mtrace_rate = 0;
        TraceContextManager.attach(new TraceContext("http://unsampled/"));
        try {
            FullHttpRequest noMtid = request("/b");
            ch.writeOutbound(noMtid);
            respond(ch, "HTTP/1.1 200 OK");
            // DefaultHttpHeaders keeps insertion order, so this also checks poid is set before
            // spec1.
            assertEquals("[x-valvadex-poid, x-valvadex-spec1]", noMtid.headers().names().toString());
            // With tracing headers disabled, the request gets no headers at all.
            ConfMTrace.mtrace_enabled = false;
            FullHttpRequest plain = request("/c");
            ch.writeOutbound(plain);
            assertTrue(plain.headers().isEmpty(), plain.headers().toString());
        } finally {
            TraceContextManager.detach();
            ConfMTrace.mtrace_rate = rate;
            // Restored to true, its default in ConfMTrace.
            ConfMTrace.mtrace_enabled = true;
        }
    }

    @Test
    void requestWrittenOnTheEventLoopJoinsTheConnectingTransaction() throws Exception {
        // Port 0 picks a free ephemeral port on loopback; the backlog is 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    // One read is enough for this small request; a complete response follows and
                    // the socket then closes.
                    peer.getInputStream().read(new byte[4096]);
                    peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(US_ASCII));
                } catch (IOException ignored) {
                    // the test fails on its own wait
                }
            }).start();
            Channel ch = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new HttpClientCodec())
                .connect("127.0.0.1", server.getLocalPort()).sync().channel();
            // Written from the test thread, so Netty hands the write to the event loop thread. The
            // step must still end up in the connecting thread's ctx.
            ch.writeAndFlush(request("/loop"));
            // Waits for the step and also for the channel's trace-context attribute to be cleared
            // once the call ends.
            await(() -> ctx.steps.size() == 1 && ch.attr(AttrKeys.VALVADEX_TRACECONTEXT).get() == null);
            assertEquals(200, onlyStep().status);
            ch.close();
        }
    }

    @Test
    void failedConnectIsAnErroredStepOfTheConnectingTransaction() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Binding and closing leaves a port on which the connects below are refused.
            closedPort = s.getLocalPort();
        }
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new HttpClientCodec());
        // The future is not checked; the failure shows only as a step.
        bootstrap.connect("127.0.0.1", closedPort);
        await(() -> ctx.steps.size() == 1);
        HttpcStepX step = onlyStep();
        // A refused connect gives the requested host and port, url "/", status 0 and a
        // ConnectException as the error.
        assertEquals("127.0.0.1:" + closedPort + " / 0", step.host + ":" + step.port + " " + step.url + " " + step.status);
        assertInstanceOf(ConnectException.class, step.error);

        // When the address comes from the bootstrap rather than from connect's arguments, the step
        // has "unknown" and port 0.
        bootstrap.remoteAddress("127.0.0.1", closedPort).connect();
        await(() -> ctx.steps.size() == 2);
        assertEquals("unknown:0", ctx.steps.get(1).host + ":" + ctx.steps.get(1).port);

        TraceContextManager.detach();
        // With no transaction attached, the connect leaves no trace context on the channel.
        Channel untraced = bootstrap.connect("127.0.0.1", closedPort).await().channel();
        assertNull(untraced.attr(AttrKeys.VALVADEX_TRACECONTEXT).get());
    }

    @Test
    void peerClosingBeforeAnsweringEndsTheCall() {
        EmbeddedChannel ch = channel();
        ch.writeOutbound(request("/a"));
        // Closing with the request still unanswered ends its call with an IOException.
        ch.close();
        IOException error = assertInstanceOf(IOException.class, onlyStep().error);
        assertTrue(error.getMessage().startsWith("channel inactive"), error.getMessage());
    }

    @Test
    void exceptionInThePipelineEndsTheCallAndGoesOn() {
        EmbeddedChannel ch = channel();
        ch.writeOutbound(request("/a"));
        // checkException rethrowing shows the exception still reached the end of the pipeline
        // after the call was ended with that same instance.
        ch.pipeline().fireExceptionCaught(ReadTimeoutException.INSTANCE);
        assertThrows(ReadTimeoutException.class, ch::checkException);
        assertSame(ReadTimeoutException.INSTANCE, onlyStep().error);
    }

    @Test
    void decoderErrorEndsTheCallAndStillReachesThePipeline() {
        Error broken = new Error("decoder broke");
        EmbeddedChannel ch = channel(new HttpRequestEncoder(), new HttpResponseDecoder() {
            @Override
            protected HttpMessage createMessage(String[] initialLine) {
                throw broken;
            }

            // Passing the error on without super leaves the decode hook the only one to end the call.
            @Override
            public void exceptionCaught(ChannelHandlerContext c, Throwable cause) {
                c.fireExceptionCaught(cause);
            }
        });
        ch.writeOutbound(request("/a"));
        // The decoder's Error comes out of writeInbound unwrapped, and the step holds that same
        // instance.
        assertSame(broken, assertThrows(Error.class, () -> respond(ch, "HTTP/1.1 200 OK")));
        assertSame(broken, onlyStep().error);
    }

    @Test
    void helperRecordsACallWithoutAChannel() {
        // Builds a step from plain arguments, with no channel: start takes host, port, url,
        // headers and driver, and end takes status, reason and error.
        NettyHttpcHelper.end(NettyHttpcHelper.start("h", 80, "/x", new DefaultHttpHeaders(), "Custom"), 201, "Created", null);
        HttpcStepX step = onlyStep();
        assertEquals("Custom h:80 /x 201 Created", step.driver + " " + step.host + ":" + step.port + " " + step.url + " " + step.status + " " + step.reason);
        // An empty host opens no call.
        assertNull(NettyHttpcHelper.start("", 80, "/x", null, "Custom"));
        TraceContextManager.detach();
        // No attached transaction opens no call either.
        assertNull(NettyHttpcHelper.start("h", 80, "/x", null, "Custom"));
    }

    @Test
    void untracedOrPendingRequestsStartNoStep() {
        EmbeddedChannel ch = channel();
        TraceContextManager.detach();
        ch.writeOutbound(request("/untraced"));
        // No transaction at write time leaves no call attribute on the channel.
        assertNull(ch.attr(AttrKeys.VALVADEX_HTTPC).get());

        TraceContextManager.attach(ctx);
        ch.writeOutbound(request("/first"));
        TraceContext other = new TraceContext("http://other/");
        TraceContextManager.attach(other);
        try {
            // /first is still open on this channel, so this write under another transaction starts
            // nothing.
            ch.writeOutbound(request("/second"));
        } finally {
            TraceContextManager.detach();
        }
        respond(ch, "HTTP/1.1 200 OK");
        assertEquals("/first", onlyStep().url);
        // other never had a call marked open.
        assertEquals(0, other.active_httpc_hash);
    }

    @Test
    void hostHeaderFormsOverrideTheChannelAddress() {
        Channel ch = channel();
        // Each pair is a Host header and the expected host:port. A port missing from the header,
        // or one that is not a number, falls back to the channel's port 9999.
        String[][] cases = {{"h:8080", "h:8080"}, {"[::1]:8443", "[::1]:8443"}, {"[::1]", "[::1]:9999"}, {"h:port", "h:9999"}};
        for (String[] c : cases) {
            FullHttpRequest req = request("/");
            req.headers().set(HttpHeaderNames.HOST, c[0]);
            NettyHttpcHelper.HttpcTarget target = NettyHttpcHelper.hostPortFromChannel(ch, req);
            // The header value is the failure message, naming the failing case.
            assertEquals(c[1], target.host + ":" + target.port, c[0]);
        }
    }
}
