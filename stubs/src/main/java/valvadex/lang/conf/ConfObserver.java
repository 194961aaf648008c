// Stand-in for the APM agent's ConfObserver: named observers run on each Configure.reload().
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new LinkedHashMap<>();

    /** Adding a name again replaces its observer. */
    public static synchronized void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    public static synchronized void run() {
        for (Map.Entry<String, Runnable> e : observers.entrySet()) {
            try {
                e.getValue().run();
            } catch (Throwable t) {
                Logger.println("ConfObserver", e.getKey() + ": " + t);
            }
        }
    }
}
