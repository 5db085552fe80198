// Stand-in for the Godot engine's plugin API (the engine is native and not served): a signal that
// a plugin declares; only its name is kept.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;

    /**
     * The parameter types are dropped here, whereas Godot's SignalInfo keeps them.
     */
    public SignalInfo(String name, Class<?>... types) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
