// Stand-in for the Godot engine's plugin API (the engine is native and not served): marks a
// plugin method that the game's scripts call.
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UsedByGodot {
}
