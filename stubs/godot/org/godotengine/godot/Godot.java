// Stands in for the Godot engine: loads the plugins that the app's manifest names, runs a game's
// calls on them by name and hands their signals to a listener.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class Godot {
    private static final String PLUGIN_KEY = "org.godotengine.plugin.v2.";

    /** What the game's side receives: a signal of a plugin with its arguments. */
    public interface SignalListener {
        void onSignal(String plugin, String signal, Object[] args);
    }

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new HashMap<>();
    private SignalListener listener;

    /** Makes each plugin of the manifest's meta-data with this instance. */
    public Godot(Activity activity) throws Exception {
        this.activity = activity;
        Bundle meta = activity.getPackageManager().getApplicationInfo(
            activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if (meta == null) return;
        for (String key : meta.keySet()) {
            if (!key.startsWith(PLUGIN_KEY)) continue;
            GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                .getConstructor(Godot.class).newInstance(this);
            plugins.put(key.substring(PLUGIN_KEY.length()), plugin);
        }
    }

    public Activity getActivity() { return activity; }

    public void setSignalListener(SignalListener listener) { this.listener = listener; }

    /** Calls a plugin's @UsedByGodot method as a game script does, and returns its result. */
    public Object call(String plugin, String method, Object... args) throws Exception {
        GodotPlugin target = plugins.get(plugin);
        if (target == null) throw new IllegalArgumentException("No plugin " + plugin);
        // Methods run at once on the caller's thread with the Java arguments as given, whereas the
        // engine converts script values and runs plugin calls on its render thread.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
                    && candidate.isAnnotationPresent(UsedByGodot.class)) {
                try { return candidate.invoke(target, args); }
                catch (InvocationTargetException error) {
                    if (error.getCause() instanceof Exception) throw (Exception) error.getCause();
                    throw error;
                }
            }
        }
        throw new IllegalArgumentException("No method " + plugin + "." + method);
    }

    /** Reached through GodotPlugin.emitSignal once the signal is checked. */
    public void onSignal(String plugin, String signal, Object[] args) {
        if (listener != null) listener.onSignal(plugin, signal, args);
    }
}
