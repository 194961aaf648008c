// Stand-in for the APM agent's TraceContextManager: the thread's current TraceContext.
package valvadex.agent.trace;

import java.util.LinkedList;

public class TraceContextManager {
    /** The last element is current; detach() puts back the one that attach() replaced. */
    private static final ThreadLocal<LinkedList<TraceContext>> attached = ThreadLocal.withInitial(LinkedList::new);

    public static TraceContext getLocalContext() {
        return attached.get().peekLast();
    }

    public static void attach(TraceContext ctx) {
        attached.get().addLast(ctx);
    }

    public static void detach() {
        attached.get().pollLast();
    }
}
