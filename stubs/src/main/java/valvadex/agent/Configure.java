// Stand-in for the APM agent's Configure: a properties file named by -Dvalvadex.config
// (default valvadex.conf in the working directory); no file means every default.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static final Configure instance = new Configure();
    private volatile Properties props = read();

    public static Configure getInstance() {
        return instance;
    }

    public static File file() {
        return new File(System.getProperty("valvadex.config", "valvadex.conf"));
    }

    private static Properties read() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                Logger.println("Configure", "cannot read " + f + ": " + e);
            }
        }
        return p;
    }

    /** Re-reads the file, then runs every ConfObserver. */
    public synchronized void reload() {
        props = read();
        ConfObserver.run();
    }

    public String getValue(String key, String def) {
        String v = props.getProperty(key);
        return v == null ? def : v.trim();
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(getValue(key, "" + def));
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getValue(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
