/*
 * Part of the host stand-in: the system and bill parameters. They are read from settings.properties
 * on the class path (src/main/resources); a JVM system property of the same name overrides a value.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {
    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("settings.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Settings() {
    }

    /** The value of a parameter, or the default when neither the file nor a system property sets it. */
    public static String get(String key, String defaultValue) {
        return System.getProperty(key, FILE.getProperty(key, defaultValue));
    }
}
