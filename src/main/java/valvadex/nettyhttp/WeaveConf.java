/*
 * Holds the plugin's switches as static fields read by the helper. The static initializer loads
 * them from the agent configuration, logs them once, and registers a callback so later
 * configuration changes reload them.
 */
package valvadex.nettyhttp;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

/**
 * Plugin configuration holder, reloaded whenever the agent configuration changes.
 *
 * debug_netty_http_enabled defaults to false, so debug logs stay off unless
 * troubleshooting.
 */
public class WeaveConf {
    public static final String TAG = "NettyHttp";
    public static String weaving_plugin_title = "weaving@netty-http-4.1";
    public static boolean trace_netty_http_enabled = true;
    public static boolean debug_netty_http_enabled = false;

    private static boolean booted = false;

    static {
        // Runs before the banner, so the log shows configured values rather than the field
        // initializers.
        config();
        if (!booted) {
            booted = true;
            Logger.println(TAG, "loaded " + weaving_plugin_title
                + ": trace_netty_http_enabled=" + trace_netty_http_enabled
                + " debug_netty_http_enabled=" + debug_netty_http_enabled);
        }
        // On each configuration change the callback re-runs config().
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() { config(); }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();
        // A missing key falls back to the default given here: tracing on, debug logging off.
        trace_netty_http_enabled = conf.getBoolean("trace_netty_http_enabled", true);
        debug_netty_http_enabled = conf.getBoolean("debug_netty_http_enabled", false);
    }
}
