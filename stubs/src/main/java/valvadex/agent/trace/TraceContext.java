// Stand-in for the APM agent's TraceContext: one transaction, named by its service (URL).
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.conf.ConfMTrace;
import valvadex.lang.step.HttpcStepX;

public class TraceContext {
    /** This agent process's id. */
    private static final String POID = Long.toString(newId());

    public final String serviceName;
    public final long txid = newId();
    public volatile long mtid;
    /** Non-zero while an HTTP call of this transaction is open. */
    public volatile int active_httpc_hash;
    /** The ended steps, in the order they ended. */
    public final List<HttpcStepX> steps = new CopyOnWriteArrayList<>();

    public TraceContext(String serviceName) {
        this.serviceName = serviceName;
    }

    /** A random non-zero id. */
    public static long newId() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0L);
        return id;
    }

    public static String transferPOID() {
        return POID;
    }

    public String transferSPEC_URL1() {
        return ConfMTrace.mtrace_spec + "," + serviceName.hashCode();
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    /** W3C traceparent, or null while the transaction has no mtid. */
    public String trasferMTID_TRACEPARENT(long stepId) {
        return mtid == 0L ? null : String.format("00-%032x-%016x-01", mtid, stepId);
    }
}
