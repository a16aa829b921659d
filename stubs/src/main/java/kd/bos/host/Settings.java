/*
 * Part of the host stand-in: the system and bill parameters. They are read from settings.properties
 * on the class path (src/main/resources); a JVM system property of the same name overrides a value.
 * The host's other properties files on the class path are read through load as well.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Settings {
    private static final Properties FILE = load("settings.properties");

    private Settings() {
    }

    /** The properties of a file on the class path; none when there is no such file. */
    public static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /** The value of a parameter, or the default when neither the file nor a system property sets it. */
    public static String get(String key, String defaultValue) {
        return System.getProperty(key, FILE.getProperty(key, defaultValue));
    }

    /** The parameters whose names start with the prefix, by the rest of their names. */
    public static Map<String, String> startingWith(String prefix) {
        Map<String, String> values = new TreeMap<>();
        for (Properties p : new Properties[] {FILE, System.getProperties()}) {
            p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix))
                    .forEach(k -> values.put(k.substring(prefix.length()), p.getProperty(k)));
        }
        return values;
    }
}
