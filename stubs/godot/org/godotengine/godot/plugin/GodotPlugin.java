// Stands in for the Godot engine: the base of a plugin, made by Godot with its instance.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    protected Activity getActivity() { return godot.getActivity(); }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

    /**
     * Hands the signal on only when the plugin declared it with these argument types; the engine
     * refuses any other.
     */
    protected void emitSignal(String name, Object... args) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.name.equals(name) || signal.paramTypes.length != args.length) continue;
            boolean match = true;
            for (int i = 0; i < args.length; i++) {
                match &= signal.paramTypes[i].isInstance(args[i]);
            }
            if (match) {
                godot.onSignal(getPluginName(), name, args);
                return;
            }
        }
        throw new IllegalArgumentException("Undeclared signal " + name);
    }
}
