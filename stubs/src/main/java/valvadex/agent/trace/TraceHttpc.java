// Stand-in for the APM agent's TraceHttpc: gives a transaction its mtid, for mtrace_rate percent of calls.
package valvadex.agent.trace;

import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.conf.ConfMTrace;

public class TraceHttpc {
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid == 0L && ThreadLocalRandom.current().nextInt(100) < ConfMTrace.mtrace_rate) {
            ctx.mtid = TraceContext.newId();
        }
    }
}
