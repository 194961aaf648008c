// Stand-in for the APM agent's entry point (-javaagent:valvadex-agent.jar=<plug-in jar>): loads the
// plug-in, weaves its templates into the classes they name, and reloads the configuration on change.
package valvadex.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class Agent {
    public static void premain(String pluginJarPath, Instrumentation inst) throws Exception {
        // Netty, earlier on the class path, keeps its own classes; the plug-in's load from its jar.
        inst.appendToSystemClassLoaderSearch(new JarFile(pluginJarPath));
        inst.addTransformer(new Weaver(new File(pluginJarPath)));
        Thread watcher = new Thread(Agent::watchConfig, "valvadex-conf-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Calls Configure.reload() when the file's modification time changes, checked once a second. */
    private static void watchConfig() {
        long seen = Configure.file().lastModified();
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            long modified = Configure.file().lastModified();
            if (modified != seen) {
                seen = modified;
                Configure.getInstance().reload();
            }
        }
    }
}
