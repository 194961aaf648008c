// Stand-in for the APM agent's ConfMTrace: trace-header settings read from Configure, key = field name.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfMTrace {
    public static boolean mtrace_enabled;
    public static boolean stat_mtrace_enabled;
    public static boolean mtid_mtrace_enabled;
    public static boolean mtrace_traceparent_enabled;
    public static int mtrace_rate;
    public static String mtrace_spec;
    public static String _trace_mtrace_poid_key;
    public static String _trace_mtrace_spec_key1;
    public static String _trace_mtrace_caller_key;
    public static String _trace_mtrace_traceparent_key;

    static {
        load();
        ConfObserver.add("ConfMTrace", ConfMTrace::load);
    }

    private static void load() {
        Configure conf = Configure.getInstance();
        mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
        stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
        mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
        mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
        mtrace_rate = conf.getInt("mtrace_rate", 100);
        mtrace_spec = conf.getValue("mtrace_spec", "v1");
        _trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-valvadex-poid");
        _trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-valvadex-spec1");
        _trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-valvadex-caller");
        _trace_mtrace_traceparent_key = conf.getValue("_trace_mtrace_traceparent_key", "traceparent");
    }
}
