// Stand-in for the APM agent's TxHttpC: opens and ends HTTP call steps of a transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public class TxHttpC {
    /**
     * Opens a call on the thread's current transaction; null when there is none or it already has
     * an open call. A true markActive keeps the transaction busy until the call ends.
     */
    public static HttpcContext startHttpCall(HttpCallSpec spec, boolean markActive) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null || ctx.active_httpc_hash != 0) return null;
        HttpcContext call = new HttpcContext(ctx, new HttpcStepX(spec.host, spec.port, spec.url));
        if (markActive) ctx.active_httpc_hash = call.hashCode();
        return call;
    }

    /** Ends the call on any thread and appends its step to its own transaction. */
    public static void endHttpc(Object stat, int status, String reason, Throwable thr) {
        HttpcContext call = (HttpcContext) stat;
        HttpcStepX step = call.step;
        step.status = status;
        step.reason = reason;
        step.error = thr;
        step.elapsed = System.currentTimeMillis() - call.startTime;
        call.ctx.steps.add(step);
        if (call.ctx.active_httpc_hash == call.hashCode()) call.ctx.active_httpc_hash = 0;
    }
}
