// Stand-in for the APM agent's Logger: lines on standard output.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    private static final Map<String, Long> lastPrinted = new ConcurrentHashMap<>();

    public static void println(String tag, String msg) {
        System.out.println("[" + tag + "] " + msg);
    }

    /** Prints msg and t at most once per intervalSec for the same tag and msg. */
    public static void println(String tag, int intervalSec, String msg, Throwable t) {
        String key = tag + "\n" + msg;
        long now = System.currentTimeMillis();
        Long last = lastPrinted.get(key);
        if (last != null && now - last < intervalSec * 1000L) return;
        lastPrinted.put(key, now);
        println(tag, msg + ": " + t);
    }
}
