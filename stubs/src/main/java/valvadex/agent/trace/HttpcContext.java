// Stand-in for the APM agent's HttpcContext: one open HTTP call.
package valvadex.agent.trace;

import valvadex.lang.step.HttpcStepX;

public class HttpcContext {
    public final TraceContext ctx;
    public final HttpcStepX step;
    public final long startTime = System.currentTimeMillis();

    public HttpcContext(TraceContext ctx, HttpcStepX step) {
        this.ctx = ctx;
        this.step = step;
    }
}
