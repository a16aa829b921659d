/*
 * Stand-in for the host platform's extension-plug-in proxy: extensions registered for an
 * extension point replace the default. No extension is registered here, so the default serves.
 */
package kd.bos.extplugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the registered extensions, or of the default when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return Collections.singletonList(call.apply(defaultPlugin));
    }
}
