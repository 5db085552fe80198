/*
 * Applies the app's main theme before the Godot activity's own onCreate runs.
 */
package com.syvora.game;

import android.os.Bundle;

import org.godotengine.godot.GodotActivity;

public class GodotApp extends GodotActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.GodotAppMainTheme);
        super.onCreate(savedInstanceState);
    }
}
