// Stand-in for the APM agent's HttpCallSpec: the target of an outbound HTTP call.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public final String host;
    public final int port;
    public final String url;

    public HttpCallSpec(String host, int port, String url) {
        this.host = host;
        this.port = port;
        this.url = url;
    }
}
