// Stand-in for the Godot engine's plugin API (the engine is native and not served): a signal that
// a plugin declares, by name and argument types.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] types;

    public SignalInfo(String name, Class<?>... types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }
}
