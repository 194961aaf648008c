// Stand-in for the APM agent's HttpcStepX: the record of one HTTP call.
package valvadex.lang.step;

import valvadex.agent.trace.TraceContext;

public class HttpcStepX {
    public final long stepId = TraceContext.newId();
    public String driver;
    public final String host;
    public final int port;
    public final String url;
    public int status;
    public String reason;
    public Throwable error;
    public long elapsed;

    public HttpcStepX(String host, int port, String url) {
        this.host = host;
        this.port = port;
        this.url = url;
    }
}
