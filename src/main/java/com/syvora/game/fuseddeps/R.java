package com.syvora.game.fuseddeps;

public final class R {
	private R() {}

	public static final class string {
		private string() {}

		public static int godot_project_name_string = 0x7f0b000f;
	}

	public static final class style {
		private style() {}

		public static int GodotAppMainTheme = 0x7f0c0007;
		public static int GodotAppSplashTheme = 0x7f0c0008;
	}
}
